/*
 * Pairs a 16-byte NclId with a 16-byte NclProvisionKey and serializes them back to back, id first,
 * as a 32-byte record.
 */
package com.norlevex.ncl;

public class NclProvision {
    private NclId id;
    public NclId getId() { return id; }
    public void setId(NclId id) { this.id = id; }
    
    private NclProvisionKey key;
    public NclProvisionKey getKey() { return key; }
    public void setKey(NclProvisionKey k) { key = k; }
    
    public NclProvision() {
        id = new NclId();
        key = new NclProvisionKey();
    }
    
    public int serialize(int direction, byte[] s, int pos) {
        // Reading installs fresh objects, so instances handed out earlier by getId or getKey are
        // left unchanged.
        if(direction == 0) id = new NclId();
        pos = id.serialize(direction, s, pos);
        
        if(direction == 0) key = new NclProvisionKey();
        pos = key.serialize(direction, s, pos);
        
        return pos;
    }
}
