/*
 * Bundles five strings, three flags, a mode and an int, and converts them to or from a fixed
 * 1384-byte layout in one serialize pass. Direction 1 writes fields into s and direction 0
 * rebuilds them from s. Each step advances pos, so the order of the code is the layout: version
 * 32, commit 256, platform 32, net 1, ecodaemon 32, mode 1, discovering 1, detecting 1, finding 4,
 * string 1024.
 */
package com.norlevex.ncl;

import java.util.Arrays;

public class NclInfo {
    private String commit;
    public String getCommit() { return commit; }
    public void setCommit(String s) { commit = s; }
    
    private String ecodaemon;
    public String getEcodaemon() { return ecodaemon; }
    public void setEcodaemon(String s) { ecodaemon = s; }
    
    private String version;
    public String getVersion() { return version; }
    public void setVersion(String s) { version = s; }
    
    private String string;
    public String getString() { return string; }
    public void setString(String s) { string = s; }
    
    private String platform;
    public String getPlatform() { return platform; }
    public void setPlatform(String s) { platform = s; }
    
    public boolean net;
    public NclMode mode;
    public boolean discovering;
    public boolean detecting;
    public int finding;
    
    /**
     * Strings start empty rather than null because serialize calls getBytes on every one of them
     * when writing.
     */
    public NclInfo() {
        commit = new String();
        ecodaemon = new String();
        version = new String();
        string = new String();
        platform = new String();
        mode = NclMode.NCL_MODE_DEFAULT;
    }
    
    public int serialize(int direction, byte[] s, int pos) {
        byte tmp[];
        int length=0;
        boolean eos = false;
        
        // strings are written as fixed-width, zero-padded fields
        if(direction == 1) tmp = Arrays.copyOf(version.getBytes(), 32);
        else tmp = new byte[32];
        // eos and length are reset here because every string field below reuses the same
        // variables.
        eos = false;
        length = 0;
        // All 32 slots are copied even past the terminator, so pos always moves by exactly 32; a
        // longer version was already cut to 32 bytes by copyOf.
        for(int i=0;i<32;i++) {
            if(direction == 1) s[pos] = tmp[i];
            else tmp[i] = s[pos];
            // This checks s after the copy, so in both directions length counts the bytes before the
            // first zero.
            if(s[pos] == 0) eos = true;
            if(!eos) length++;
            pos++;
        }
        // A field holding "1.2" and 29 zero bytes decodes with length = 3. A field with no zero keeps
        // all 32 bytes.
        if(direction == 0) version = new String(tmp, 0, length);
        
        // Commit uses the same pattern with a 256-byte field.
        if(direction == 1) tmp = Arrays.copyOf(commit.getBytes(), 256);
        else tmp = new byte[256];
        eos = false;
        length = 0;
        for(int i=0;i<256;i++) {
            if(direction == 1) s[pos] = tmp[i];
            else tmp[i] = s[pos];
            if(s[pos] == 0) eos = true;
            if(!eos) length++;
            pos++;
        }
        if(direction == 0) commit = new String(tmp, 0, length);
        
        if(direction == 1) tmp = Arrays.copyOf(platform.getBytes(), 32);
        else tmp = new byte[32];
        eos = false;
        length = 0;
        for(int i=0;i<32;i++) {
            if(direction == 1) s[pos] = tmp[i];
            else tmp[i] = s[pos];
            if(s[pos] == 0) eos = true;
            if(!eos) length++;
            pos++;
        }
        if(direction == 0) platform = new String(tmp, 0, length);
        
        // A boolean takes one byte; on read only the value 1 counts as true, so a byte of 2 reads
        // as false.
        if(direction == 1) s[pos] = (byte)(net?1:0);
        else net = (s[pos]==1);
        pos++;
        
        if(direction == 1) tmp = Arrays.copyOf(ecodaemon.getBytes(), 32);
        else tmp = new byte[32];
        eos = false;
        length = 0;
        for(int i=0;i<32;i++) {
            if(direction == 1) s[pos] = tmp[i];
            else tmp[i] = s[pos];
            if(s[pos] == 0) eos = true;
            if(!eos) length++;
            pos++;
        }
        if(direction == 0) ecodaemon = new String(tmp, 0, length);
        
        // The code is written, but reading indexes values() by the byte; the two agree because
        // each NclMode code equals its ordinal.
        if(direction == 1) s[pos] = (byte)mode.i();
        else mode = NclMode.values()[s[pos]];
        pos++;
        
        if(direction == 1) s[pos] = (byte)(discovering?1:0);
        else discovering = (s[pos]==1);
        pos++;
        
        if(direction == 1) s[pos] = (byte)(detecting?1:0);
        else detecting = (s[pos]==1);
        pos++;
        
        // finding is stored little-endian: 0x01020304 becomes 04 03 02 01, and reading adds the
        // masked bytes back with the same shifts, so -1 round-trips.
        if(direction == 1) { 
            s[pos+0]=(byte)((finding>>0)&0xFF);
            s[pos+1]=(byte)((finding>>8)&0xFF);
            s[pos+2]=(byte)((finding>>16)&0xFF);
            s[pos+3]=(byte)((finding>>24)&0xFF);
        } else {
            // Reset first, or += would add to the previous value.
            finding = 0;
            finding += (s[pos+0]&0xFF)<<0;
            finding += (s[pos+1]&0xFF)<<8;
            finding += (s[pos+2]&0xFF)<<16;
            finding += (s[pos+3]&0xFF)<<24;
        }
        pos += 4;
        
        if(direction == 1) tmp = Arrays.copyOf(string.getBytes(), 1024);
        else tmp = new byte[1024];
        eos = false;
        length = 0;
        for(int i=0;i<1024;i++) {
            if(direction == 1) s[pos] = tmp[i];
            else tmp[i] = s[pos];
            if(s[pos] == 0) eos = true;
            if(!eos) length++;
            pos++;
        }
        if(direction == 0) string = new String(tmp, 0, length);
        
        // Returns the starting pos plus 1384 in both directions.
        return pos;
    }
}
