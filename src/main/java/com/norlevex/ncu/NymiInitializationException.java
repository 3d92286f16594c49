package com.norlevex.ncu;

/**
 * Thrown when Bluetooth or the NCL can't be brought up for a session.
 */
public class NymiInitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NymiInitializationException(String message) {
		super(message);
	}
}
