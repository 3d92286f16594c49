/*
 * Gesture values with integer codes 0x00 and 0xFF, exposed through i().
 */
package com.norlevex.ncl;

public enum NclGesture {
    NCL_GESTURE_DOUBLE_TAP(0x00),
    NCL_GESTURE_NULL(0xFF);
    
    private int code;
    public int i() { return code; }
    private NclGesture(int c) { code = c; }
}
