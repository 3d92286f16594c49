package com.norlevex.ncl;

/**
 * The ncl_event_biotemplate_key event is generated after obtaining the key that
 * can be used to create a fused key from the live biometric information and a
 * biometric template received from a request sent by ::ncl_biotemplate_key.
 * A fused key is created by concatenating an id key and an SK obtained from
 * a wallet key to which the Nymi Band is delegated.
 */
public class NclEventBiotemplateKey extends NclEvent {

	/**
	 * Copied from the handle parameters of ::ncl_biotemplate_key
	 */
	public int handle;

	/**
	 * A derived SK to be used with an id key to create a
	 * fused key.
	 */
	private NclSk key = new NclSk();


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Direction 1 writes into byteArray; any other value reads. The handle goes out
			// little-endian, least significant byte first: 0x01020304 becomes 04 03 02 01.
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

		// Serialize the key
		if (direction == 0) {
			// Reading swaps in a fresh NclSk, so an object handed out earlier by getKey is not
			// overwritten.
			this.key = new NclSk();
		}
		// The key must be non-null when writing.
		index = this.key.serialize(direction, byteArray, index);

		return index;
	}

	// Getters and Setters

	/**
	 * A derived SK to be used with an id key to create a
	 * fused key.
	 */
	public NclSk getKey() {
		return this.key;
	}
	/**
	 * A derived SK to be used with an id key to create a
	 * fused key.
	 */
	public void setKey(NclSk val) {
		this.key = val;
	}
}
