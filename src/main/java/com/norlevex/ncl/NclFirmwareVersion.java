/*
 * Holds a fixed 20-byte firmware version with indexed access, decimal and hex string forms, and a
 * serialize that copies the 20 bytes to or from a buffer.
 */
package com.norlevex.ncl;

import java.util.Arrays;

public class NclFirmwareVersion {

	private byte[] version = new byte[20]; 

	public byte get(int index){
		return version[index]; 
	}
	
	public void set(int index, byte value){
		version[index] = value; 
	}

	public int length(){
		return version.length; 
	}

	@Override
	public String toString(){
		return Arrays.toString(version); 
	}



	public String toHexString(){

	    String result = new String(); 

	    for (int i = 0; i < version.length; i++) {
	    	// Each byte becomes two lowercase hex digits and a space; for example, -1 gives "ff ",
	    	// so the result ends with a trailing space.
	    	result += String.format("%02x ", version[i]&0xff);
	    }

	    return result; 

	}

	public int serialize(int direction, byte[] data, int offset){	

		if (direction == 0){

			version = new byte[20]; 
		}

		for (int i = 0; i < 20; i++){

			if (direction == 1){

			 		data[offset] = version[i];
			} 
			else{

					version[i] = data[offset]; 
			}

			offset++; 
		}

		return offset; 
	}
}
