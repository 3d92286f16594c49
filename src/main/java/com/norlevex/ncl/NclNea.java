/*
 * Pairs a 16-byte NclId with a name and serializes them as the id followed by a 19-byte
 * zero-padded name field, 35 bytes in all. serialize passes pos through NclId.serialize first and
 * then continues from the offset it returns.
 */
package com.norlevex.ncl;

import java.util.Arrays;

public class NclNea {
    private NclId id;
    public NclId getId() { return id; }
    public void setId(NclId id) { this.id = id; }
    
    private String name;
    public String getName() { return name; }
    public void setName(String s) { name = s; }
    
    public NclNea() {
        id = new NclId();
        name = new String();
    }
    
    public int serialize(int direction, byte[] s, int pos) {
        byte tmp[];
        int length=0;
        boolean eos = false;
        
        // Reading replaces the id reference, so an NclId obtained earlier through getId keeps its
        // old bytes.
        if(direction == 0) id = new NclId();
        pos = id.serialize(direction, s, pos);
        
        // name is written as a fixed-width, zero-padded field
        if(direction == 1) tmp = Arrays.copyOf(name.getBytes(), 19);
        else tmp = new byte[19];
        eos = false;
        length = 0;
        // A name longer than 19 bytes was cut by copyOf; if all 19 bytes are nonzero, the decoded
        // name is 19 bytes long.
        for(int i=0;i<19;i++) {
            if(direction == 1) s[pos] = tmp[i];
            else tmp[i] = s[pos];
            if(s[pos] == 0) eos = true;
            if(!eos) length++;
            pos++;
        }
        if(direction == 0) name = new String(tmp, 0, length);
        
        return pos;
    }
}
