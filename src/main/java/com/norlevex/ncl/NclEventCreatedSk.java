package com.norlevex.ncl;

/**
 * The ncl_event_created_sk event is generated after an SK created by
 * ::ncl_create_sk has been fully commissioned and is ready for use.
 */
public class NclEventCreatedSk extends NclEvent {

	/**
	 * Copied from the handle parameter of ::ncl_create_sk.
	 */
	public int handle;

	/**
	 * SK to be used in future requests.
	 */
	private NclSk sk = new NclSk();

	/**
	 * ID associated with the key.
	 */
	private NclId id = new NclId();


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Wire layout is handle, id, sk; direction 1 writes, any other value reads.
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

		// Serialize the id
		if (direction == 0) {
			// The id comes before the sk on the wire even though sk is declared first; swapping
			// these two blocks would misplace both values.
			this.id = new NclId();
		}
		index = this.id.serialize(direction, byteArray, index);

		// Serialize the sk
		if (direction == 0) {
			// Fresh objects on read leave anything returned earlier by getSk or getId untouched.
			this.sk = new NclSk();
		}
		index = this.sk.serialize(direction, byteArray, index);

		return index;
	}

	// Getters and Setters

	/**
	 * SK to be used in future requests.
	 */
	public NclSk getSk() {
		return this.sk;
	}
	/**
	 * SK to be used in future requests.
	 */
	public void setSk(NclSk val) {
		this.sk = val;
	}

	/**
	 * ID associated with the key.
	 */
	public NclId getId() {
		return this.id;
	}
	/**
	 * ID associated with the key.
	 */
	public void setId(NclId val) {
		this.id = val;
	}
}
