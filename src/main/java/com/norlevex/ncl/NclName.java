/*
 * Holds a fixed 19-character name whose chars serialize copies to or from a byte array, one byte
 * per char. The returned offset lets callers continue with the next field.
 */
package com.norlevex.ncl;

import java.util.Arrays;

public class NclName {
    private char buffer[];
    
    public char get(int i) {
        return buffer[i];
    }
    
    public void set(int i, char v) {
        buffer[i] = v;
    }
    
    public int length() {
        return buffer.length;
    }
    
    public NclName() {
        buffer = new char[19];
    }
    
    /**
     * Arrays.toString lists each char, padding zeros included, such as "[a, b, ...]".
     */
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
     * Writing keeps only the low 8 bits of each char, so each of the 19 chars uses exactly one
     * byte of s.
     */
    public int serialize(int direction, byte[] s, int pos) {
        if(direction == 0) buffer = new char[19];

        for(int i=0;i<19;i++) {
            if(direction == 1) s[pos] = (byte)buffer[i];
            else buffer[i] = (char)s[pos];
            pos++;
        }
        return pos;
    }
}
