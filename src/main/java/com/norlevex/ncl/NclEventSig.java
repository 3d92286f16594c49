/*
 * Event with an int handle and a nested NclSig; serialize writes or reads the handle as 4
 * little-endian bytes, then continues with NclSig at the next offset.
 */
package com.norlevex.ncl;

public class NclEventSig extends NclEvent {
		
	public int handle;

	private NclSig sig = new NclSig();

		public NclSig getSig() {
			return sig;
		}
		public void setSig(NclSig value) {
			sig = value;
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


			// When decoding with direction 0, sig is replaced by a new NclSig before its bytes are
			// read.
			if ( direction == 0 ) {
				sig = new NclSig();
			}

			offset = sig.serialize(direction, data, offset);
			return offset;
		}

		

		 
}
