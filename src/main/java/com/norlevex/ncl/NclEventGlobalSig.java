package com.norlevex.ncl;

/**
 * The ncl_event_global_sig event is generated in response to a synchronous global
 * sign request and may also be generated asynchronously when a sign command
 * is triggered by a gesture on the Nymi Band.
 */
public class NclEventGlobalSig extends NclEvent {

	/**
	 * Copied from the handle parameter (if any) of ::ncl_global_sign.
	 */
	public int handle;

	/**
	 * Signature to be matched against vk_id.
	 */
	private NclSig sig = new NclSig();

	/**
	 * Id associated with verification key that can be used to verify the
	 * signature.
	 */
	private NclId vkId = new NclId();


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Wire layout: handle, sig, vkId, in that order; direction 1 writes, any other value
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

		// Serialize the sig
		if (direction == 0) {
			// Reading installs new objects, so one fetched earlier by getSig or getVkId is not
			// overwritten.
			this.sig = new NclSig();
		}
		// The sig's length comes from NclSig; vkId starts wherever it ends.
		index = this.sig.serialize(direction, byteArray, index);

		// Serialize the vk_id
		if (direction == 0) {
			this.vkId = new NclId();
		}
		// Both sig and vkId must be non-null when writing, or the call throws
		// NullPointerException.
		index = this.vkId.serialize(direction, byteArray, index);

		return index;
	}

	// Getters and Setters

	/**
	 * Signature to be matched against vk_id.
	 */
	public NclSig getSig() {
		return this.sig;
	}
	/**
	 * Signature to be matched against vk_id.
	 */
	public void setSig(NclSig val) {
		this.sig = val;
	}

	/**
	 * Id associated with verification key that can be used to verify the
	 * signature.
	 */
	public NclId getVkId() {
		return this.vkId;
	}
	/**
	 * Id associated with verification key that can be used to verify the
	 * signature.
	 */
	public void setVkId(NclId val) {
		this.vkId = val;
	}
}
