/*
 * Key kinds with integer codes 0 and 1, read through i().
 */
package com.norlevex.ncl;

public enum NclGenericKeyType {
    NCL_GK_SK(0x00),
    NCL_GK_TOTP(0x01);
    
    private int code;
    public int i() { return code; }
    private NclGenericKeyType(int c) { code = c; }
}
