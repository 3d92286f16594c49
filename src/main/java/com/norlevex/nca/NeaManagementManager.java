/*
 * Callbacks a hosting activity implements to follow NEA list changes and failures.
 */
package com.norlevex.nca;

public interface NeaManagementManager {
    
    void onShowNeaList();
    
    void onShowNeaOptions(NeaListAdapter.Nea nea);
    
    void onRetrieveNeaFailed();
       
    void onRevokeNeaFailed(NeaListAdapter.Nea nea);
}
