/*
 * Event of two ints, handle and neas, each stored by serialize as 4 little-endian bytes for an
 * 8-byte payload.
 */
package com.norlevex.ncl;

public class NclEventNeas extends NclEvent {
		
	public int handle;

	public int neas;

		/**
		 * Direction 1 writes into data; any other value overwrites both fields from data. The
		 * buffer needs 8 bytes from offset, or an ArrayIndexOutOfBoundsException is thrown.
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
				data[offset + 0] = (byte)((neas >> 0) & 0xff);
				data[offset + 1] = (byte)((neas >> 8) & 0xff);
				data[offset + 2] = (byte)((neas >> 16) & 0xff);
				data[offset + 3] = (byte)((neas >> 24) & 0xff);
			} else {
				// Reset to 0 before the shifted bytes are summed: bytes 01 00 00 00 give 1.
				neas = 0;
				neas += (data[offset + 0] & 0xff) << 0;
				neas += (data[offset + 1] & 0xff) << 8;
				neas += (data[offset + 2] & 0xff) << 16;
				neas += (data[offset + 3] & 0xff) << 24;
			}
			offset += 4;


			return offset;
		}

		

		 
}
