/*
 * Event with an int handle and a nested NclPrg value; serialize encodes the handle as 4
 * little-endian bytes, then delegates to NclPrg at the following offset.
 */
package com.norlevex.ncl;

public class NclEventPrg extends NclEvent {
		
	public int handle;

	private NclPrg value = new NclPrg();

		public NclPrg getValue() {
			return value;
		}
		public void setValue(NclPrg value) {
			this.value = value;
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


			// Decoding with direction 0 swaps in a new NclPrg, discarding any object set through
			// setValue before the call.
			if ( direction == 0 ) {
				value = new NclPrg();
			}

			offset = value.serialize(direction, data, offset);
			return offset;
		}

		

		 
}
