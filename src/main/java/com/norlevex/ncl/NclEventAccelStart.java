package com.norlevex.ncl;

/**
 * Arises when accelerometer streaming has started.
 */
public class NclEventAccelStart extends NclEventCompletion {
}
