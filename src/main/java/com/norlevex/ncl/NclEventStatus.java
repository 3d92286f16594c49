/*
 * Event pairing an int handle with an NclStatus stored as a single byte; serialize uses 5 bytes.
 */
package com.norlevex.ncl;

public class NclEventStatus extends NclEvent {
		
	public int handle;

	public NclStatus status;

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
				// status must be non-null when encoding, because status.i() is called on it.
				data[offset] = (byte)(status.i());
			} else {
				// Decoding picks the constant by its position in NclStatus.values(), using the
				// byte as an array index.
				status = NclStatus.values()[data[offset]];
			}
			offset += 1;
			return offset;
		}

		

		 
}
