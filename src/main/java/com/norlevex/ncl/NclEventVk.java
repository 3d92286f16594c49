/*
 * Event carrying an int handle plus nested NclId and NclVk objects; serialize moves the handle as
 * 4 little-endian bytes, then id, then vk, each starting where the previous one ended.
 */
package com.norlevex.ncl;

public class NclEventVk extends NclEvent {
		
	public int handle;

	private NclVk vk = new NclVk();

	private NclId id = new NclId();

		public NclVk getVk() {
			return vk;
		}
		public void setVk(NclVk value) {
			vk = value;
		}

		public NclId getId() {
			return id;
		}
		public void setId(NclId value) {
			id = value;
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


			// Encoding and decoding both take id before vk, so the buffer layout is id then vk,
			// and changing the order here changes that layout; direction 0 replaces each object
			// before reading.
			if ( direction == 0 ) {
				id = new NclId();
			}

			offset = id.serialize(direction, data, offset);

			if ( direction == 0 ) {
				vk = new NclVk();
			}

			offset = vk.serialize(direction, data, offset);
			return offset;
		}

		

		 
}
