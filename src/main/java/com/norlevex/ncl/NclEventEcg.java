package com.norlevex.ncl;

/**
 * Contains an exemplary five atomic ECG samples.
 */
public class NclEventEcg extends NclEvent {

	/**
	 * Connection handle of associated ::ncl_event_connection.
	 */
	public int handle;

	/**
	 * ECG samples.
	 */
	private int[] samples = new int[5];


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Wire layout is the handle followed by exactly five little-endian ints, 24 bytes in
			// all.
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

		// Allocate the samples array
		if (direction == 0) {
			// Reading always allocates five entries, so the loop below never runs past the array.
			this.samples = new int[5];
		}

		// Marshall the samples array
		for (int i = 0; i < 5; i++) {
			if (direction == 1) {
				byteArray[index + 0] = (byte)(this.samples[i] >> (0 * 8) & 0xFF);
				byteArray[index + 1] = (byte)(this.samples[i] >> (1 * 8) & 0xFF);
				byteArray[index + 2] = (byte)(this.samples[i] >> (2 * 8) & 0xFF);
				byteArray[index + 3] = (byte)(this.samples[i] >> (3 * 8) & 0xFF);
			} else {
				this.samples[i] = 0;
				this.samples[i] += (byteArray[index + 0] & 0xFF) << (0 * 8);
				this.samples[i] += (byteArray[index + 1] & 0xFF) << (1 * 8);
				this.samples[i] += (byteArray[index + 2] & 0xFF) << (2 * 8);
				this.samples[i] += (byteArray[index + 3] & 0xFF) << (3 * 8);
			}

			index += 4;
		}

		return index;
	}

	// Getters and Setters

	/**
	 * ECG samples.
	 * @param i index.
	 * @return The i'th element of the samples array.
	 */
	public int getSamples(int i) {
		// Indexes outside 0 to 4 throw ArrayIndexOutOfBoundsException.
		return this.samples[i];
	}
	/**
	 * ECG samples.
	 * @param i index.
	 * @param val Value of the i'th element of the samples array.
	 */
	public void setSamples(int i, int val) {
		this.samples[i] = val;
	}
	/**
	 * ECG samples.
	 * @return The number of elements in the samples array.
	 */
	public int lengthSamples() {
		// Must stay equal to the array size and the loop bound in serialize.
		return 5;
	}
}
