/*
 * Uses the same packed layout as a detection record but shorter: serialize writes handle then rssi
 * as four little-endian bytes each when direction is 1, otherwise reads them, and returns index +
 * 8.
 */
package com.norlevex.ncl;

public class NclEventDiscovery extends NclEvent {

	public int handle;

	public int rssi;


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
			// Reading resets rssi to 0 first because the bytes are added in; for example C4 FF FF
			// FF sums to 0xFFFFFFC4, which is -60 once the top byte fills bit 31.
			this.rssi = 0;
			this.rssi += (byteArray[index + 0] & 0xFF) << (0 * 8);
			this.rssi += (byteArray[index + 1] & 0xFF) << (1 * 8);
			this.rssi += (byteArray[index + 2] & 0xFF) << (2 * 8);
			this.rssi += (byteArray[index + 3] & 0xFF) << (3 * 8);
		}
		index += 4;

		return index;
	}

}
