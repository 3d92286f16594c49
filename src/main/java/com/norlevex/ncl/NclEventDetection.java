/*
 * Packs or unpacks a detection record in a byte buffer: serialize writes the fields when direction
 * is 1 and reads them for any other value, returning the index just past the record so the next
 * field can follow. The record is 11 bytes: handle and rssi as four little-endian bytes each, then
 * connectable, maySign and authenticated as one byte each.
 */
package com.norlevex.ncl;

public class NclEventDetection extends NclEvent {

	public int handle;

	public int rssi;

	public boolean connectable;

	public boolean maySign;

	public boolean authenticated;


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			byteArray[index + 0] = (byte)(this.handle >> (0 * 8) & 0xFF);
			byteArray[index + 1] = (byte)(this.handle >> (1 * 8) & 0xFF);
			byteArray[index + 2] = (byte)(this.handle >> (2 * 8) & 0xFF);
			byteArray[index + 3] = (byte)(this.handle >> (3 * 8) & 0xFF);
		} else {
			// Zeroing first matters because the bytes are added in; the shifted bytes fill
			// disjoint bits, and the shift by 24 restores the sign of a negative value.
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
			// Only a byte of exactly 1 reads as true; any other value, such as 2, reads as false.
			this.connectable = (byteArray[index] == 1);
		}
		index++;

		// Marshall the may_sign
		if (direction == 1) {
			byteArray[index] = (byte)(this.maySign ? 1 : 0);
		} else {
			this.maySign = (byteArray[index] == 1);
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

}
