/*
 * Two signature scheme choices with integer codes 0 and 1, via i().
 */
package com.norlevex.ncl;

public enum NclSigScheme {
    NCL_NIST256P(0x00),
    NCL_SECP256K(0x01);
    
    private int code;
    public int i() { return code; }
    private NclSigScheme(int c) { code = c; }
}
