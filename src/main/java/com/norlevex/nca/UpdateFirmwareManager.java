/*
 * Callbacks the host activity implements for UpdateFirmwareFragment: it supplies the device handle
 * and provision read in onStart, and receives button actions and update outcomes.
 */
package com.norlevex.nca;

import com.norlevex.ncl.NclProvision;

public interface UpdateFirmwareManager {	
		int getNymiHandle();	
		NclProvision getProvision();	
		// fragment
		void onUpdateLater(UpdateFirmwareFragment fragment);
		void onUpdateFailed(UpdateFirmwareFragment fragment);
		void onUpdateStarted(UpdateFirmwareFragment fragment);
		void onUpdateCompleted(UpdateFirmwareFragment fragment);
		void onRetryUpdate(UpdateFirmwareFragment fragment);
		void onRetryLater(UpdateFirmwareFragment fragment);
		void onDisconnected(UpdateFirmwareFragment fragment);
		void onProcessCompleted(UpdateFirmwareFragment fragment);
}
