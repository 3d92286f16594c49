package com.norlevex.ncl;

/**
 * Carries one gesture code after a four-byte handle, five bytes in all.
 */
public class NclEventGesture extends NclEvent {

	public int handle;

	private NclGesture[] gestures = new NclGesture[1];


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

		// Allocate the gestures array
		if (direction == 0) {
			// The array starts with a null element, so writing needs setGestures(0, ...) first.
			this.gestures = new NclGesture[1];
		}

		// Marshall the gestures array
		for (int i = 0; i < 1; i++) {
			if (direction == 1) {
				byteArray[index] = (byte)this.gestures[i].i();
			} else {
				// Read by position in values(), while writing uses getCode; a byte outside the
				// constant range throws ArrayIndexOutOfBoundsException.
				this.gestures[i] = NclGesture.values()[byteArray[index]];
			}
			index++;
		}

		return index;
	}

	// Getters and Setters

	/**
	 * @param i index.
	 * @return The i'th element of the gestures array.
	 */
	public NclGesture getGestures(int i) {
		return this.gestures[i];
	}
	/**
	 * @param i index.
	 * @param val Value of the i'th element of the gestures array.
	 */
	public void setGestures(int i, NclGesture val) {
		this.gestures[i] = val;
	}
	/**
	 * @return The number of elements in the gestures array.
	 */
	public int lengthGestures() {
		return 1;
	}
}
