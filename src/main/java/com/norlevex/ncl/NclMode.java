/*
 * Mode values with codes 0 to 2; NclInfo stores the code in one byte.
 */
package com.norlevex.ncl;

public enum NclMode {
    NCL_MODE_DEFAULT(0x00),
    NCL_MODE_SYNCH(0x01),
    NCL_MODE_DEV(0x02);
    
    private int code;
    public int i() { return code; }
    private NclMode(int c) { code = c; }
}
