package com.norlevex.ncl;

/**
 * Provides information for a connected Nymi Band found by ::ncl_find.
 */
public class NclEventFind extends NclEvent {

	/**
	 * Copied from the handle parameter of ::ncl_find for
	 * disambiguation among multiple connected Nymi Bands.
	 */
	public int handle;

	/**
	 * Received Signal Strength Indication.
	 */
	public int rssi;

	/**
	 * Indicates whether connection to this watch is permitted.
	 */
	public boolean connectable;

	/**
	 * The Nymi Band that resolved the provision_id.
	 */
	private NclId provisionId = new NclId();

	/**
	 * The signal communicating with the Nymi Band is stronger than any other
	 * resolver; if there is only one Nymi Band, this will report true.
	 */
	public boolean strong;

	/**
	 * Indicate that the watch in question is the active, authenticated band.
	 */
	public boolean authenticated;


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Wire layout: handle, rssi, connectable, provisionId, strong, authenticated. The
			// flags are one byte each; handle and rssi are little-endian ints.
			byteArray[index + 0] = (byte)(this.handle >> (0 * 8) & 0xFF);
			byteArray[index + 1] = (byte)(this.handle >> (1 * 8) & 0xFF);
			byteArray[index + 2] = (byte)(this.handle >> (2 * 8) & 0xFF);
			byteArray[index + 3] = (byte)(this.handle >> (3 * 8) & 0xFF);
		} else {
			this.handle = 0;
			this.handle += (byteArray[index + 0] & 0xFF) << (0 * 8);
			this.handle += (byteArray[index + 1] & 0xFF) << (1 * 8);
			this.handle += (byteArray[index + 2] & 0xFF) << (2 * 8);
			this.handle += (byteArray[index + 3] & 0xFF) << (3 * 8);
		}
		index += 4;

		// Marshall the rssi
		if (direction == 1) {
			byteArray[index + 0] = (byte)(this.rssi >> (0 * 8) & 0xFF);
			byteArray[index + 1] = (byte)(this.rssi >> (1 * 8) & 0xFF);
			byteArray[index + 2] = (byte)(this.rssi >> (2 * 8) & 0xFF);
			byteArray[index + 3] = (byte)(this.rssi >> (3 * 8) & 0xFF);
		} else {
			// Byte 3 shifted by 24 brings back the sign, so negative signal strengths survive: -70
			// arrives as BA FF FF FF.
			this.rssi = 0;
			this.rssi += (byteArray[index + 0] & 0xFF) << (0 * 8);
			this.rssi += (byteArray[index + 1] & 0xFF) << (1 * 8);
			this.rssi += (byteArray[index + 2] & 0xFF) << (2 * 8);
			this.rssi += (byteArray[index + 3] & 0xFF) << (3 * 8);
		}
		index += 4;

		// Marshall the connectable
		if (direction == 1) {
			byteArray[index] = (byte)(this.connectable ? 1 : 0);
		} else {
			// True only for the byte 1; any other value reads as false.
			this.connectable = (byteArray[index] == 1);
		}
		index++;

		// Serialize the provision_id
		if (direction == 0) {
			// Replaced on read, so an NclId taken earlier from getProvisionId stays as it was.
			this.provisionId = new NclId();
		}
		// The id's length is set by NclId; the two trailing flags follow wherever it ends.
		index = this.provisionId.serialize(direction, byteArray, index);

		// Marshall the strong
		if (direction == 1) {
			byteArray[index] = (byte)(this.strong ? 1 : 0);
		} else {
			this.strong = (byteArray[index] == 1);
		}
		index++;

		// Marshall the authenticated
		if (direction == 1) {
			byteArray[index] = (byte)(this.authenticated ? 1 : 0);
		} else {
			this.authenticated = (byteArray[index] == 1);
		}
		index++;

		return index;
	}

	// Getters and Setters

	/**
	 * The Nymi Band that resolved the provisionId.
	 */
	public NclId getProvisionId() {
		// Returns the live object, not a copy.
		return this.provisionId;
	}
	/**
	 * The Nymi Band that resolved the provisionId.
	 */
	public void setProvisionId(NclId val) {
		this.provisionId = val;
	}
}
