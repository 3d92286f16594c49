package com.norlevex.ncl;

/**
 * Signals cancellation of a previous, asynchronous, command request.
 */
public class NclEventCanceled extends NclEventCompletion {

}
