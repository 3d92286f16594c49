/*
 * Event with an int handle and a nested NclNea; serialize moves the 4-byte little-endian handle,
 * then lets NclNea continue at the next offset.
 */
package com.norlevex.ncl;

public class NclEventNea extends NclEvent {
		
	public int handle;

	private NclNea nea = new NclNea();

		public NclNea getNea() {
			return nea;
		}
		public void setNea(NclNea value) {
			nea = value;
		}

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


			// A fresh NclNea is created only when direction is exactly 0, so direction 0 decoding
			// does not write into an object passed to setNea.
			if ( direction == 0 ) {
				nea = new NclNea();
			}

			offset = nea.serialize(direction, data, offset);
			return offset;
		}

		

		 
}
