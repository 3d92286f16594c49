/*
 * Gives callers a single getter for the shared HeartIdModel.
 */
package com.norlevex.nca;

import com.norlevex.heartid.model.HeartIdModel;

public interface HeartIdModelProvider {
	
	HeartIdModel getModel();
}
