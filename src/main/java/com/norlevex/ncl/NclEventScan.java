/*
 * Event of two boolean flags and an int finding; serialize stores each flag as one byte and
 * finding as 4 little-endian bytes, 6 bytes in all.
 */
package com.norlevex.ncl;

public class NclEventScan extends NclEvent {
		
	public boolean discovering;

	public boolean detecting;

	public int finding;

		/**
		 * Returns offset + 6, with the flags first and finding last.
		 */
		public int serialize(int direction, byte[] data, int offset) {

			if ( direction == 1 ) {
				data[offset] = (byte)(discovering ? 1 : 0);
			} else {
				// Only the exact byte 1 decodes as true; 0, 2 or any other value gives false.
				discovering = data[offset] == 1;
				
			}
			offset += 1;

			if ( direction == 1 ) {
				data[offset] = (byte)(detecting ? 1 : 0);
			} else {
				detecting = data[offset] == 1;
				
			}
			offset += 1;

			if ( direction == 1 ) {
				data[offset + 0] = (byte)((finding >> 0) & 0xff);
				data[offset + 1] = (byte)((finding >> 8) & 0xff);
				data[offset + 2] = (byte)((finding >> 16) & 0xff);
				data[offset + 3] = (byte)((finding >> 24) & 0xff);
			} else {
				finding = 0;
				finding += (data[offset + 0] & 0xff) << 0;
				finding += (data[offset + 1] & 0xff) << 8;
				finding += (data[offset + 2] & 0xff) << 16;
				finding += (data[offset + 3] & 0xff) << 24;
			}
			offset += 4;


			return offset;
		}

		

		 
}
