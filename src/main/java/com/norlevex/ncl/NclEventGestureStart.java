package com.norlevex.ncl;

/**
 * Signals successful start of gesture acquisition.
 */
public class NclEventGestureStart extends NclEventCompletion {

}
