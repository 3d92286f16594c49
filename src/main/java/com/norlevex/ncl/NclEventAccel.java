/*
 * Carries one accelerometer sample: a 4-byte handle and three 2-byte axis values, little-endian in
 * that order. serialize writes them when mode is 1, reads them for any other mode, and returns
 * offset plus 10.
 */
package com.norlevex.ncl;

/**
 * An accelerometer data frame.
 */
public class NclEventAccel extends NclEvent {
	public int handle;
	public short x;
	public short y;
	public short z;

	@Override
	public int serialize(int mode, byte[] buf, int offset) {
		if (mode == 1) {
			buf[offset + 0] = (byte)((handle >> 0) & 0xFF);
			buf[offset + 1] = (byte)((handle >> 8) & 0xFF);
			buf[offset + 2] = (byte)((handle >> 16) & 0xFF);
			buf[offset + 3] = (byte)((handle >> 24) & 0xFF);
		} else {
			handle = 0;
			// Bytes 0x01, 0x02, 0x00, 0x00 give 1 + 512 = 513.
			handle += ((buf[offset + 0] & 0xFF) << 0);
			handle += ((buf[offset + 1] & 0xFF) << 8);
			handle += ((buf[offset + 2] & 0xFF) << 16);
			handle += ((buf[offset + 3] & 0xFF) << 24);
		}

		offset += 4;

		if (mode == 1) {
			buf[offset + 0] = (byte)((x >> 0) & 0xFF);
			buf[offset + 1] = (byte)((x >> 8) & 0xFF);
		} else {
			x = 0;
			x += ((buf[offset + 0] & 0xFF) << 0);
			// The compound += narrows to short, which restores the sign: bytes 0xFF, 0xFF give
			// 255, then 255 + 65280 = 65535, stored as -1.
			x += ((buf[offset + 1] & 0xFF) << 8);
		}

		offset += 2;

		if (mode == 1) {
			buf[offset + 0] = (byte)((y >> 0) & 0xFF);
			buf[offset + 1] = (byte)((y >> 8) & 0xFF);
		} else {
			y = 0;
			y += ((buf[offset + 0] & 0xFF) << 0);
			y += ((buf[offset + 1] & 0xFF) << 8);
		}

		offset += 2;

		if (mode == 1) {
			buf[offset + 0] = (byte)((z >> 0) & 0xFF);
			buf[offset + 1] = (byte)((z >> 8) & 0xFF);
		} else {
			z = 0;
			z += ((buf[offset + 0] & 0xFF) << 0);
			z += ((buf[offset + 1] & 0xFF) << 8);
		}

		offset += 2;

		return offset;
	}
}
