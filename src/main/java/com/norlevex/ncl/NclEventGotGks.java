/*
 * Event payload of a little-endian int handle and one gks byte, encoded or decoded in place by
 * serialize.
 */
package com.norlevex.ncl;

public class NclEventGotGks extends NclEvent {
		
	public int handle;

	public byte gks;

		/**
		 * Direction 1 writes the fields into data, any other value reads them back; returns the
		 * offset just past the 5 bytes used.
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
				data[offset] = gks;
			} else {
				gks = data[offset];
			}
			offset += 1;
			return offset;
		}

		

		 
}
