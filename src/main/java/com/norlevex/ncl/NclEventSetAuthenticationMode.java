/*
 * Completion event subclass that carries no members of its own.
 */
package com.norlevex.ncl;

public class NclEventSetAuthenticationMode extends NclEventCompletion {
		
		
		 
}
