/*
 * Three status values with integer codes 0 to 2, each matching its ordinal, read via i().
 */
package com.norlevex.ncl;

public enum NclStatus {
    NCL_STATUS_UNAUTHENTICATED(0x00),
    NCL_STATUS_AUTHENTICATED(0x01),
    NCL_STATUS_DEV(0x02);
    
    private int code;
    public int i() { return code; }
    private NclStatus(int c) { code = c; }
}
