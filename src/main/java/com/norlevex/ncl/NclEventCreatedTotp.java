package com.norlevex.ncl;

/**
 * The ncl_event_created_totp event is generated after a TOTP key has been
 * created and is ready for use.
 */
public class NclEventCreatedTotp extends NclEvent {

	/**
	 * Copied from the handle parameter of the corresponding request.
	 */
	public int handle;

	/**
	 * ID associated with the key.
	 */
	private NclId id = new NclId();


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Four-byte little-endian handle, then the id; direction 1 writes, any other value
			// reads.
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
			// A new NclId on read keeps an object previously returned by getId from being changed.
			this.id = new NclId();
		}
		// The returned index points just past the id, ready for any following field.
		index = this.id.serialize(direction, byteArray, index);

		return index;
	}

	// Getters and Setters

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
