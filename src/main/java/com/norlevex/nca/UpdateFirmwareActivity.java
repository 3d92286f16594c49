/*
 * Hosts the firmware update fragment for one device handle passed in the launching intent and
 * reports the outcome to the caller. onCreate reads the handle and optional provision id and key,
 * finishing at once when the handle is missing; the fragment reads them back through getNymiHandle
 * and getProvision. The fragment reports progress through the UpdateFirmwareManager callbacks,
 * each of which records a status and some of which finish the activity. finish always returns
 * RESULT_OK, with the outcome carried as a status code in the result intent.
 */
package com.norlevex.nca;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.norlevex.ncl.NclProvision;
import com.norlevex.ncu.Nymi;

public class UpdateFirmwareActivity extends Activity implements UpdateFirmwareManager
{
  /**
   * These codes are what the caller receives in the result extra to tell the outcomes apart.
   */
  protected final static int STATUS_NONE               = 0;
  protected final static int STATUS_STARTED            = 1;
  protected final static int STATUS_COMPLETED          = 2;
  protected final static int STATUS_FAILED             = 3;
  protected final static int STATUS_UPDATE_LATER       = 4;
  protected final static int STATUS_RETRY              = 5;
  
  protected final static String LOG_TAG = "Nymi NCA FirmwareUpdate";
  
  protected UpdateFirmwareFragment fragment;
  
  protected NclProvision provision;
  /**
   * -1 means no device; onCreate finishes when the extra is absent and finish resets it to -1.
   */
  protected int nymiHandle = -1;  
  protected int status = STATUS_NONE;
  protected boolean updateImmediately = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
      
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.update_firmware_activity);
    
    nymiHandle = getIntent().getIntExtra(Constants.INTENT_EXTRA_NYMI_HANDLE, -1);
    byte[] id  = getIntent().getByteArrayExtra(Constants.INTENT_EXTRA_NYMI_PROVISION_ID);
    byte[] key = getIntent().getByteArrayExtra(Constants.INTENT_EXTRA_NYMI_PROVISION_KEY);
      
    if (nymiHandle == -1) {
      finish();
    } else {
      updateImmediately = getIntent().getBooleanExtra(Constants.INTENT_EXTRA_FIRMWARE_UPDATE_IMMEDIATELY, false);
      // A provision is built only when both id and key are present; otherwise getProvision returns
      // null.
      if (id != null && key != null) {
        provision = new NclProvision();
        Nymi.setProvisionIdBytes(provision, id);
        Nymi.setProvisionKeyBytes(provision, key);
      }
      
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);    
    }
  }
  
  @Override 
  protected void onNewIntent(Intent intent) {
    // Later getIntent calls see the new intent, but the handle and provision read in onCreate are
    // not re-read here.
    setIntent(intent);
    super.onNewIntent(intent);
  }
  
  @Override
  public int getNymiHandle() {
    return nymiHandle;
  }
  
  public void setNymiHandle(int nymiHandle) {
    this.nymiHandle = nymiHandle;
  }
  
  @Override
  public NclProvision getProvision() {
    return provision;
  }
  
  @Override 
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    return super.onOptionsItemSelected(item);
  }
  
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // The fragment is looked up here, so onBackPressed depends on onStart having run.
    fragment = (UpdateFirmwareFragment) getFragmentManager().findFragmentById(R.id.updateFirmwareFragment);
    
    // Now that the UI is up, retry the firmware update.
    if (updateImmediately) {
      Log.d(LOG_TAG, "Retry firmware update ...");
      fragment.setUpdateImmediately(true);
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override 
  protected void onPause()
  {
    super.onPause();    
  }
  
  @Override
  public void onBackPressed() 
  {
    // Back is refused with a toast while the fragment reports an update in progress.
    if (fragment.isUpdateInProgress()) {
      Toast.makeText(this, R.string.updating_wait, Toast.LENGTH_LONG).show();
    } else {
      finish(); 
    }
  } 
  
  @Override
  public void finish() 
  {    
    Intent returnIntent = new Intent();
    // Whatever status holds at this point is returned; backing out before any callback returns
    // STATUS_NONE, which is 0.
    returnIntent.putExtra(Constants.INTENT_EXTRA_FIRMWARE_UPDATE_STATUS, status);
    
    nymiHandle = -1;
    
    // When embedded in a parent activity the result is set on the parent instead.
    if (getParent() == null) {
      setResult(RESULT_OK, returnIntent);
    } else {
      getParent().setResult(RESULT_OK, returnIntent);
    }
    
    super.finish();
    // The reverse slide is applied after finishing to mirror the slide used on entry.
    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); 
  }
  
  @Override
  public void onUpdateStarted(UpdateFirmwareFragment fragment) {
    status = STATUS_STARTED;
  }
  
  @Override
  public void onUpdateFailed(UpdateFirmwareFragment fragment) {
    status = STATUS_FAILED;
  }

  @Override
  public void onUpdateCompleted(UpdateFirmwareFragment fragment) {
    status = STATUS_COMPLETED;
  }
  
  @Override
  public void onProcessCompleted(UpdateFirmwareFragment fragment) 
  {
    // onUpdateCompleted only records success, while this callback also closes the activity.
    status = STATUS_COMPLETED;
    finish();
  }

  @Override
  public void onUpdateLater(UpdateFirmwareFragment fragment) 
  {
    status = STATUS_UPDATE_LATER;
    finish();
  }

  @Override
  public void onRetryUpdate(UpdateFirmwareFragment fragment) 
  {
    status = STATUS_RETRY;
    finish();
  }
  
  @Override
  public void onRetryLater(UpdateFirmwareFragment fragment) 
  {
    status = STATUS_UPDATE_LATER;
    finish();
  }
  
  @Override
  public void onDisconnected(UpdateFirmwareFragment fragment) {
    // A disconnect counts as failure only during an update that has started; a completed or
    // already failed status is kept.
    if (status == STATUS_STARTED) {
      status = STATUS_FAILED;
    }
  }
  

}
