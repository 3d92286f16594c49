package com.norlevex.ncl;

public class NclEventUpdatedFirmware extends NclEventCompletion {
		
		
		 
}
