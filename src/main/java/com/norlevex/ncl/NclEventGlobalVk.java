package com.norlevex.ncl;

/**
 * Indicates successful retrieval of a global certificate verification key that
 * will not be changed during remote sessions.
 */
public class NclEventGlobalVk extends NclEventVk {

}
