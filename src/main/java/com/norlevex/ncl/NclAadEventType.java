/*
 * Enumerates AAD event kinds, each with a fixed number that i() returns; the numbers equal the
 * declaration positions and match the type bytes Ncl uses for AAD payloads.
 */
package com.norlevex.ncl;

public enum NclAadEventType {
	NCL_EVENT_ANY_AAD(0),
	NCL_EVENT_AUTHENTICATION(1),
	NCL_EVENT_UPDATE_FIRMWARE_PROGRESS(2),
	NCL_EVENT_UPDATED_FIRMWARE(3),
	NCL_EVENT_NEAS(4),
	NCL_EVENT_NEA(5),
	NCL_EVENT_REVOCATION(6),
	NCL_EVENT_BIOTEMPLATE_KEY(7),
	NCL_EVENT_STATUS(8),
	NCL_EVENT_SYNCH(9),
	NCL_EVENT_FIND_AAD(10),
	NCL_EVENT_SET_LOG(11),
	NCL_EVENT_PROGRESS(12),
	NCL_EVENT_UPLOADED(13),
	NCL_EVENT_DOWNLOADED(14),
	NCL_EVENT_CANCELED(15),
	NCL_EVENT_SET_AUTHENTICATION_MODE(16);

	private int value;

	public int i() {
		return this.value;
	}

	private NclAadEventType(int value) {
		this.value = value;
	}
}
