package com.norlevex.ncl;

/**
 * The ncl_event_got_gk_delegate_details event is generated in response to a
 * ::ncl_get_gk_delegate_details request and is used to report an id and name
 * associated with an GK.
 */
public class NclEventGotGkDelegateDetails extends NclEvent {

	/**
	 * Copied from the handle parameter of ::ncl_get_gk_delegate_details.
	 */
	public int handle;

	/**
	 * Id associated with the GK.
	 */
	private NclId id = new NclId();

	/**
	 * Name associated with the GK.
	 */
	private NclName name = new NclName();


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Wire layout: handle, id, name; direction 1 writes, any other value reads.
			// Little-endian handle: 0x000000FF is sent as FF 00 00 00.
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
			this.id = new NclId();
		}
		index = this.id.serialize(direction, byteArray, index);

		// Serialize the name
		if (direction == 0) {
			// A fresh NclName on read keeps a name object returned earlier by getName unchanged.
			this.name = new NclName();
		}
		// The returned index is past the name; setting id or name to null makes writing throw.
		index = this.name.serialize(direction, byteArray, index);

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

	/**
	 * Name associated with the GK.
	 */
	public NclName getName() {
		return this.name;
	}
	/**
	 * Name associated with the GK.
	 */
	public void setName(NclName val) {
		this.name = val;
	}
}
