package com.norlevex.ncl;

/**
 * Provides a Nymi Band firmware version with optional build information.
 */
public class NclEventFirmwareVersion extends NclEvent {

	/**
	 * Handle copied from ::ncl_get_firmware_version request.
	 */
	public int handle;

	/**
	 * Nymi Band's firmware version.
	 */
	private NclFirmwareVersion version = new NclFirmwareVersion();


	// Serialization

	@Override
	public int serialize(int direction, byte[] byteArray, int index) {
		// Marshall the handle
		if (direction == 1) {
			// Four-byte little-endian handle, then the version in NclFirmwareVersion's own layout.
			// Direction 1 writes; any other value reads.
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

		// Serialize the version
		if (direction == 0) {
			// Fresh object on read; an instance returned earlier by getVersion is left unchanged.
			this.version = new NclFirmwareVersion();
		}
		// The version must be non-null when writing.
		index = this.version.serialize(direction, byteArray, index);

		return index;
	}

	// Getters and Setters

	/**
	 * Nymi Band's firmware version.
	 */
	public NclFirmwareVersion getVersion() {
		return this.version;
	}
	/**
	 * Nymi Band's firmware version.
	 */
	public void setVersion(NclFirmwareVersion val) {
		this.version = val;
	}
}
