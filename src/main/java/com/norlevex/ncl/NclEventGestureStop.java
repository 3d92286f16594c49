package com.norlevex.ncl;

/**
 * Signals successful stop of gesture acquisition.
 */
public class NclEventGestureStop extends NclEventCompletion {

}
