package com.norlevex.ncl;

/**
 * Arises when accelerometer streaming has stopped.
 */
public class NclEventAccelStop extends NclEventCompletion {
}
