package com.norlevex.ncl;

/**
 * Signals failure of a previous, asynchronous, command request.
 */
public class NclEventError extends NclEvent {

	/**
	 * Copied from nclEventCompletion::handle parameter of the corresponding
	 * request.
	 */
	public int handle;

	/**
	 * Describes failed request.
	 */
	public NclErrorCode code;

	/**
	 * Extra data related to the error code. Please see NclErrorCode for a
	 * description of extraData and size.
	 */
	private byte[] extraData = new byte[256];

	/**
	 * Extra data related to the error code. Please see NclErrorCode for a
	 * description of extraData and size.
	 */
	public byte size;


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the code
		if (direction == 1) {
			// The code byte comes before the handle on the wire, unlike the field order. Writing
			// requires code to be non-null.
			byteArray[index] = (byte)this.code.i();
		} else {
			// The byte is an index into values(); a byte at or above the number of constants, or
			// above 127 and thus negative, throws ArrayIndexOutOfBoundsException.
			this.code = NclErrorCode.values()[byteArray[index]];
		}
		index++;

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

		// Allocate the extra_data array
		if (direction == 0) {
			this.extraData = new byte[256];
		}

		// Marshall the extra_data array
		for (int i = 0; i < 256; i++) {
			if (direction == 1) {
				byteArray[index] = this.extraData[i];
			} else {
				this.extraData[i] = byteArray[index];
			}
			index++;
		}

		// Marshall the size
		if (direction == 1) {
			byteArray[index] = this.size;
		} else {
			// Size is a signed Java byte; counts above 127 read as negative.
			this.size = byteArray[index];
		}
		index++;

		return index;
	}

	// Getters and Setters

	/**
	 * Extra data related to the error code. Please see NclErrorCode for a
	 * description of extra_data and size.
	 * @param i index.
	 * @return The i'th element of the extra_data array.
	 */
	public byte getExtraData(int i) {
		return this.extraData[i];
	}
	/**
	 * Extra data related to the error code. Please see NclErrorCode for a
	 * description of extra_data and size.
	 * @param i index.
	 * @param val Value of the i'th element of the extra_data array.
	 */
	public void setExtraData(int i, byte val) {
		this.extraData[i] = val;
	}
	/**
	 * Extra data related to the error code. Please see NclErrorCode for a
	 * description of extra_data and size.
	 * @return The number of elements in the extra_data array.
	 */
	public int lengthExtraData() {
		return 256;
	}
}
