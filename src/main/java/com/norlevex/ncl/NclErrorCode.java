/*
 * Enumerates NCL error codes 0 to 17 in declaration order, so each value equals its ordinal, which
 * Ncl.getErrorCode relies on when indexing values().
 */
package com.norlevex.ncl;

public enum NclErrorCode {
	NCL_ERROR_NULL(0),
	NCL_ERROR_NOT_INITED(1),
	NCL_ERROR_NCL_FAILED(2),
	NCL_ERROR_ECODAEMON_MISSING(3),
	NCL_ERROR_SERIAL_FAILED(4),
	NCL_ERROR_INVALID_HANDLE(5),
	NCL_ERROR_MISMATCH(6),
	NCL_ERROR_WRONG_STATE(7),
	NCL_ERROR_BUSY(8),
	NCL_ERROR_BAD_VALUE(9),
	NCL_ERROR_BAD_PARTNER_KEY(10),
	NCL_ERROR_OUT_OF_MEMORY(11),
	NCL_ERROR_LOW_BATTERY(12),
	NCL_ERROR_NYMI_DEVICE_FAILED(13),
	NCL_ERROR_ANDROID_CONNECTION(14),
	NCL_ERROR_TIMEOUT(15),
	NCL_ERROR_CONNECTING_FAILED(16),
	NCL_ERROR_WRONG_PLATFORM(17);

	private int value;

	public int i() {
		return this.value;
	}

	private NclErrorCode(int value) {
		this.value = value;
	}
}
