package com.norlevex.ncl;

/**
 * Signals successful stop of ECG acquisition.
 */
public class NclEventEcgStop extends NclEventCompletion {

}
