/*
 * Lifecycle state values with codes 0x00 to 0x06, each code equal to its constant's ordinal, read
 * through i().
 */
package com.norlevex.ncl;

public enum NclState {
    NCL_STATE_FRESH(0x00),
    NCL_STATE_INITING(0x01),
    NCL_STATE_INITED(0x02),
    NCL_STATE_STOPPED(0x03),
    NCL_STATE_FAILED(0x04),
    NCL_STATE_DEAD(0x05),
    NCL_STATES(0x06);
    
    private int code;
    public int i() { return code; }
    private NclState(int c) { code = c; }
}
