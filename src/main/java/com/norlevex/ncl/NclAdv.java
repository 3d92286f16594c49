/*
 * Holds a fixed 16-byte advertisement buffer with indexed access, decimal and hex text forms, and
 * a serialize method that copies exactly 16 bytes to or from a caller's buffer.
 */
package com.norlevex.ncl;

import java.util.Arrays;

/**
 * Advertisement data. Index this as a byte array to get its data.
 */
public class NclAdv {
	/**
	 * 16 bytes long.
	 */
	private byte[] advData = new byte[16];

	public byte get(int index) {
        return advData[index];
	}

	public void set(int index, byte value) {
		advData[index] = value;
	}

	public int length() {
		return advData.length;
	}

	public String toString() {
		return Arrays.toString(advData);
	}

	public String toHexString() {
		String s = new String();
		for (int c = 0; c < advData.length; c++) {
			s += String.format("%02x ", advData[c] & 0xFF);
		}

		return s;
	}

	/**
	 * Mode 1 writes into buf; mode 0 reallocates then reads, other modes read into the current
	 * array; returns offset plus 16.
	 */
	public int serialize(int mode, byte[] buf, int offset) {
		if (mode == 0) {
			advData = new byte[16];
		}

		for (int i = 0; i < 16; i++) {
			if (mode == 1) {
				buf[offset++] = advData[i];
			} else {
                advData[i] = buf[offset++];
			}
		}

		return offset;
	}
}
