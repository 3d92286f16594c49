package com.norlevex.ncl;

/**
 * The ncl_event_got_gk_details event is generated in response to a
 * ::ncl_get_gk_details request and is used to report an id and type associated
 * with an GK.
 */
public class NclEventGotGkDetails extends NclEvent {

	/**
	 * Copied from the handle parameter of ::ncl_get_gk_details.
	 */
	public int handle;

	/**
	 * Id associated with the GK.
	 */
	private NclId id = new NclId();

	/**
	 * Type associated with the GK.
	 */
	public NclGenericKeyType type;

	/**
	 * Number of delegations of the GK.
	 */
	public byte delegates;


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

		// Marshall the type
		if (direction == 1) {
			// The type is written before the id, though declared after it; writing needs a
			// non-null type.
			byteArray[index] = (byte)this.type.i();
		} else {
			// The byte selects by position in values(); outside the constant range it throws
			// ArrayIndexOutOfBoundsException.
			this.type = NclGenericKeyType.values()[byteArray[index]];
		}
		index++;

		// Serialize the id
		if (direction == 0) {
			// Fresh object on read; an id returned earlier by getId is not touched.
			this.id = new NclId();
		}
		index = this.id.serialize(direction, byteArray, index);

		// Marshall the delegates
		if (direction == 1) {
			byteArray[index] = this.delegates;
		} else {
			// A signed Java byte, so counts above 127 read as negative.
			this.delegates = byteArray[index];
		}
		index++;

		return index;
	}

	// Getters and Setters

	/**
	 * Id associated with the GK.
	 */
	public NclId getId() {
		return this.id;
	}
	/**
	 * Id associated with the GK.
	 */
	public void setId(NclId val) {
		this.id = val;
	}
}
