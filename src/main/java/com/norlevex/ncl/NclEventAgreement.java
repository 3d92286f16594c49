/*
 * Carries an agreement result: a handle and a 1-by-5 grid of LED flags. serialize covers 9 bytes,
 * the handle little-endian then one byte per flag, writing when mode is 1 and reading otherwise,
 * and returns the advanced offset.
 */
package com.norlevex.ncl;

/**
 * Arises upon an agreement; carries the LED pattern.
 */
public class NclEventAgreement extends NclEvent {
    public int handle;
    private boolean[][] leds = new boolean[1][];

    public boolean getLeds(int index1, int index2) {
        return leds[index1][index2];
    }

    public void setLeds(int index1, int index2, boolean value) {
        leds[index1][index2] = value;
    }

    /**
     * Returns fixed sizes rather than reading the array, so they must change together with the
     * constructor and serialize.
     */
    public int[] lengthLeds() {
        return new int[]{1, 5};
    }

    public NclEventAgreement() {
        for (int i1 = 0; i1 < 1; i1++) {
                leds[i1] = new boolean[5];
        }
    }

    @Override
    public int serialize(int mode, byte[] buf, int offset) {
        if (mode == 1) {
            buf[offset + 0] = (byte)((handle >> 0) & 0xFF);
            buf[offset + 1] = (byte)((handle >> 8) & 0xFF);
            buf[offset + 2] = (byte)((handle >> 16) & 0xFF);
            buf[offset + 3] = (byte)((handle >> 24) & 0xFF);
        } else {
            handle = 0;
            handle += ((buf[offset + 0] & 0xFF) << 0);
            handle += ((buf[offset + 1] & 0xFF) << 8);
            handle += ((buf[offset + 2] & 0xFF) << 16);
            handle += ((buf[offset + 3] & 0xFF) << 24);
        }

        offset += 4;

        // Mode 0 rebuilds the grid before reading, so an array from an earlier read is not reused.
        if (mode == 0) {
            leds = new boolean[1][];
        }

        for (int i1 = 0; i1 < 1; i1++) {
                if (mode == 0) {
                    leds[i1] = new boolean[5];
                }

                for (int i2 = 0; i2 < 5; i2++) {
                    if (mode == 1) {
                        buf[offset++] = (byte)(leds[i1][i2] ? 1 : 0);
                    } else {
                        // Only a byte of exactly 1 reads as true; 0, 2 or -1 read as false, while
                        // writing always emits 1 or 0.
                        leds[i1][i2] = (buf[offset++] == 1);
                    }
                }
        }

        return offset;
    }
}
