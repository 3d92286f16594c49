/*
 * Event with an int handle and a float progress fraction packed into one byte as a percentage; 5
 * bytes in total.
 */
package com.norlevex.ncl;

public class NclEventProgress extends NclEvent {
		
	public int handle;

	public float progress;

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
				// The float is scaled to percent and truncated toward zero: 0.257 gives 25.7,
				// stored as 25.
				data[offset] = (byte)(100 * progress);
			} else {
				progress = 0.01f * data[offset];
			}
			offset += 1;
			return offset;
		}

		

		 
}
