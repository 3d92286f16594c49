/*
 * Event with an int handle, a boolean sendingBle flag and an int index; serialize lays them out as
 * 4 + 1 + 4 = 9 bytes, with the ints little-endian.
 */
package com.norlevex.ncl;

public class NclEventUpdateFirmwareProgress extends NclEvent {
		
	public int handle;

	public boolean sendingBle;

	public int index;

		/**
		 * Direction 1 encodes into data, any other value decodes; the returned offset is 9 past
		 * the start.
		 */
		public int serialize(int direction, byte[] data, int offset) {
			if ( direction == 1 ) {
				data[offset + 0] = (byte)((handle >> 0) & 0xff);
				data[offset + 1] = (byte)((handle >> 8) & 0xff);
				data[offset + 2] = (byte)((handle >> 16) & 0xff);
				data[offset + 3] = (byte)((handle >> 24) & 0xff);
			} else {
				handle = 0;
				handle += (data[offset + 0] & 0xff) << 0;
				handle += (data[offset + 1] & 0xff) << 8;
				handle += (data[offset + 2] & 0xff) << 16;
				handle += (data[offset + 3] & 0xff) << 24;
			}
			offset += 4;


			if ( direction == 1 ) {
				data[offset] = (byte)(sendingBle ? 1 : 0);
			} else {
				// Only the byte 1 reads as true; every other byte value yields false.
				sendingBle = data[offset] == 1;
				
			}
			offset += 1;

			if ( direction == 1 ) {
				data[offset + 0] = (byte)((index >> 0) & 0xff);
				data[offset + 1] = (byte)((index >> 8) & 0xff);
				data[offset + 2] = (byte)((index >> 16) & 0xff);
				data[offset + 3] = (byte)((index >> 24) & 0xff);
			} else {
				index = 0;
				// Little-endian: bytes 10 27 00 00 decode to 0x2710, which is 10000.
				index += (data[offset + 0] & 0xff) << 0;
				index += (data[offset + 1] & 0xff) << 8;
				index += (data[offset + 2] & 0xff) << 16;
				index += (data[offset + 3] & 0xff) << 24;
			}
			offset += 4;


			return offset;
		}

		

		 
}
