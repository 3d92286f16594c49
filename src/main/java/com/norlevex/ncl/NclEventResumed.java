/*
 * Subclass of NclEvent that declares no fields or methods here.
 */
package com.norlevex.ncl;

public class NclEventResumed extends NclEvent {
		
		
		 
}
