package com.norlevex.ncl;

/**
 * Signals successful delegation of a watch/wallet GK to a Nymi Band.
 */
public class NclEventDelegatedGk extends NclEventCompletion {

}
