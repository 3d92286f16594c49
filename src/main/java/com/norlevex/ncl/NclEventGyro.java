/*
 * Event carrying an int handle and three short readings x, y and z; serialize lays them out as
 * little-endian fields of 4 + 2 + 2 + 2 = 10 bytes.
 */
package com.norlevex.ncl;

public class NclEventGyro extends NclEvent {
		
	public int handle;

	public short x;

	public short y;

	public short z;

		/**
		 * Direction 1 encodes into data, any other value decodes; the returned offset is 10 past
		 * the one given.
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
				data[offset + 0] = (byte)((x >> 0) & 0xff);
				data[offset + 1] = (byte)((x >> 8) & 0xff);
			} else {
				x = 0;
				// The compound += narrows back to short, so the sign survives: low byte fe and
				// high byte ff give 0xfffe, which is -2.
				x += (data[offset + 0] & 0xff) << 0;
				x += (data[offset + 1] & 0xff) << 8;
			}
			offset += 2;


			if ( direction == 1 ) {
				data[offset + 0] = (byte)((y >> 0) & 0xff);
				data[offset + 1] = (byte)((y >> 8) & 0xff);
			} else {
				y = 0;
				y += (data[offset + 0] & 0xff) << 0;
				y += (data[offset + 1] & 0xff) << 8;
			}
			offset += 2;


			if ( direction == 1 ) {
				data[offset + 0] = (byte)((z >> 0) & 0xff);
				data[offset + 1] = (byte)((z >> 8) & 0xff);
			} else {
				z = 0;
				z += (data[offset + 0] & 0xff) << 0;
				z += (data[offset + 1] & 0xff) << 8;
			}
			offset += 2;


			return offset;
		}

		

		 
}
