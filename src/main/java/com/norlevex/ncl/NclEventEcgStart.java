package com.norlevex.ncl;

/**
 * Signals successful start of ECG acquisition.
 */
public class NclEventEcgStart extends NclEventCompletion {

}
