package com.norlevex.ncl;

/**
 * Signals successful deletion of a GK from a Nymi Band.
 */
public class NclEventDeletedGk extends NclEventCompletion {

}
