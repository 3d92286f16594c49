package com.norlevex.ncl;

public class NclEventValidation extends NclEventCompletion {
		
		
		 
}
