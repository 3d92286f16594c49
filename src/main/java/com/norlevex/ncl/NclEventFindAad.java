package com.norlevex.ncl;

/**
 * Provides information for a connected Nymi Band found by ::ncl_find, plus an
 * additional field that indicates that the watch in question is authenticated
 * using the Nymi Band Application Framework SDK (NymiBand_AAD).
 */
public class NclEventFindAad extends NclEvent {

	/**
	 * Same as Find event.
	 */
	private NclEventFind find = new NclEventFind();

	/**
	 * Indicate that the watch in question is authenticated using the Nymi Band
	 * Application Framework SDK (NymiBand_AAD).
	 */
	public boolean authenticated;


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Serialize the find
		if (direction == 0) {
			// Reading builds a new NclEventFind rather than filling the one getFind may have
			// returned.
			this.find = new NclEventFind();
		}
		// The full Find layout comes first, including its own authenticated flag; this class's
		// authenticated byte follows it, so the two flags are separate values.
		index = this.find.serialize(direction, byteArray, index);

		// Marshall the authenticated
		if (direction == 1) {
			byteArray[index] = (byte)(this.authenticated ? 1 : 0);
		} else {
			this.authenticated = (byteArray[index] == 1);
		}
		index++;

		return index;
	}

	// Getters and Setters

	/**
	 * Same as Find event.
	 */
	public NclEventFind getFind() {
		return this.find;
	}
	/**
	 * Same as Find event.
	 */
	public void setFind(NclEventFind val) {
		this.find = val;
	}
}
