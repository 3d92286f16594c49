/*
 * Event with an int handle and a long value, each stored by serialize as 4 little-endian bytes, 8
 * bytes in all.
 */
package com.norlevex.ncl;

public class NclEventGotTotp extends NclEvent {
		
	public int handle;

	public long value;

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


			// Only the low 32 bits of value are written; higher bits are dropped when encoding.
			if ( direction == 1 ) {
				data[offset + 0] = (byte)((value >> 0) & 0xff);
				data[offset + 1] = (byte)((value >> 8) & 0xff);
				data[offset + 2] = (byte)((value >> 16) & 0xff);
				data[offset + 3] = (byte)((value >> 24) & 0xff);
			} else {
				value = 0;
				value += (data[offset + 0] & 0xff) << 0;
				value += (data[offset + 1] & 0xff) << 8;
				value += (data[offset + 2] & 0xff) << 16;
				// Masking with 0xffL does this shift in long arithmetic, keeping the result
				// non-negative: bytes 00 00 00 80 decode to 2147483648.
				value += (data[offset + 3] & 0xffL) << 24;
			}
			offset += 4;


			return offset;
		}

		

		 
}
