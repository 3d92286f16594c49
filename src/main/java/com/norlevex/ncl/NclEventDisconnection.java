package com.norlevex.ncl;

/**
 * The ncl_event_disconnection event is generated when a connected Nymi Band
 * is subsequently disconnected. The event may be generated in response to a
 * ::ncl_disconnect request, in the absence of such a request, or in response
 * to calling ::ncl_delete_gk.
 */
public class NclEventDisconnection extends NclEvent {

	/**
	 * Handle of the disconnected device. If disconnection is in response to a
	 * ::ncl_disconnect request, then handle is copied from the disconnect
	 * request. Otherwise, handle is a unique handle assigned by the NCL when the
	 * device disconnected.
	 */
	public int handle;


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// The handle is the whole payload: four bytes, least significant first. Direction 1
			// writes; any other value reads.
			byteArray[index + 0] = (byte)(this.handle >> (0 * 8) & 0xFF);
			byteArray[index + 1] = (byte)(this.handle >> (1 * 8) & 0xFF);
			byteArray[index + 2] = (byte)(this.handle >> (2 * 8) & 0xFF);
			byteArray[index + 3] = (byte)(this.handle >> (3 * 8) & 0xFF);
		} else {
			// Reset before accumulating, since the four shifted bytes are added rather than
			// assigned.
			this.handle = 0;
			this.handle += (byteArray[index + 0] & 0xFF) << (0 * 8);
			this.handle += (byteArray[index + 1] & 0xFF) << (1 * 8);
			this.handle += (byteArray[index + 2] & 0xFF) << (2 * 8);
			this.handle += (byteArray[index + 3] & 0xFF) << (3 * 8);
		}
		index += 4;

		// Index now points four bytes past the start.
		return index;
	}

}
