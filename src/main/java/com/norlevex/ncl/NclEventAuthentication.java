package com.norlevex.ncl;

/**
 * Completion event of an authentication.
 */
public class NclEventAuthentication extends NclEventCompletion {
}
