package com.norlevex.ncl;

/**
 * A base structure for completion of request events.
 */
public class NclEventCompletion extends NclEvent {

	/**
	 * Handle of completed operation to correspond with ::ncl_completion
	 * eventReceiver.
	 */
	public int handle;


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Four bytes, little-endian, least significant first. Subclasses add no fields, so
			// every completion event occupies exactly these 4 bytes.
			byteArray[index + 0] = (byte)(this.handle >> (0 * 8) & 0xFF);
			byteArray[index + 1] = (byte)(this.handle >> (1 * 8) & 0xFF);
			byteArray[index + 2] = (byte)(this.handle >> (2 * 8) & 0xFF);
			byteArray[index + 3] = (byte)(this.handle >> (3 * 8) & 0xFF);
		} else {
			this.handle = 0;
			// Masking with 0xFF stops signed Java bytes from spreading ones into the higher bytes.
			this.handle += (byteArray[index + 0] & 0xFF) << (0 * 8);
			this.handle += (byteArray[index + 1] & 0xFF) << (1 * 8);
			this.handle += (byteArray[index + 2] & 0xFF) << (2 * 8);
			this.handle += (byteArray[index + 3] & 0xFF) << (3 * 8);
		}
		index += 4;

		return index;
	}
}
