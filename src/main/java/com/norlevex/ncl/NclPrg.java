package com.norlevex.ncl;

import java.util.Arrays;

public class NclPrg {
    private byte buffer[];
    
    public byte get(int i) {
        return buffer[i];
    }
    
    public void set(int i, byte v) {
        buffer[i] = v;
    }
    
    public int length() {
        return buffer.length;
    }
    
    public NclPrg() {
        buffer = new byte[16];
    }
    
    public String toString() {
        return Arrays.toString(buffer);
    }

    public String toHexString() {
        String s = new String();
        for(int i=0;i<buffer.length;i++)
            s += String.format("%02x ", buffer[i]&0xFF);
        return s;
    }

    /**
     * Direction 1 copies the 16 bytes into s at pos. Any other value reads them from s, replacing
     * the buffer first when direction is 0. Returns pos + 16.
     */
    public int serialize(int direction, byte[] s, int pos) {
        if(direction == 0) buffer = new byte[16];

        for(int i=0;i<16;i++) {
            if(direction == 1) s[pos] = buffer[i];
            else buffer[i] = s[pos];
            pos++;
        }
        return pos;
    }
}
