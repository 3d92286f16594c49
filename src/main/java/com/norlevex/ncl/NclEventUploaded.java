package com.norlevex.ncl;

public class NclEventUploaded extends NclEventCompletion {
		
		
		 
}
