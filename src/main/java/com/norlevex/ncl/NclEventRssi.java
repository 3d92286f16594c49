/*
 * Event made of an int handle and an int rssi, each encoded by serialize as 4 little-endian bytes,
 * 8 bytes in total.
 */
package com.norlevex.ncl;

public class NclEventRssi extends NclEvent {
		
	public int handle;

	public int rssi;

		/**
		 * Returns offset + 8; direction 1 encodes, every other value decodes.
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
				// Negative readings keep their two's-complement bytes: rssi -60 is written as c4
				// ff ff ff and decodes back to -60.
				data[offset + 0] = (byte)((rssi >> 0) & 0xff);
				data[offset + 1] = (byte)((rssi >> 8) & 0xff);
				data[offset + 2] = (byte)((rssi >> 16) & 0xff);
				data[offset + 3] = (byte)((rssi >> 24) & 0xff);
			} else {
				rssi = 0;
				rssi += (data[offset + 0] & 0xff) << 0;
				rssi += (data[offset + 1] & 0xff) << 8;
				rssi += (data[offset + 2] & 0xff) << 16;
				rssi += (data[offset + 3] & 0xff) << 24;
			}
			offset += 4;


			return offset;
		}

		

		 
}
