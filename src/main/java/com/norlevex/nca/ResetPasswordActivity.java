/*
 * Hosts the recovery password fragment and supplies it the model to update. getModel queries the
 * database helper only while no model is cached and keeps the first entry of the returned list.
 * Each resume calls the fragment's restart so both password fields start empty.
 */
package com.norlevex.nca;

import android.app.Activity;
import android.os.Bundle;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;

import java.util.List;

public class ResetPasswordActivity extends Activity implements HeartIdModelProvider
{
  protected HeartIdModel model;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.reset_password);
  } 
  
  @Override
  public HeartIdModel getModel() {
    if (model == null) {
      List<HeartIdModel> models = HeartIdDBHelper.getHelper(this).getHeartIdModels(true);
      // With a null or empty list the model stays null, so the next call queries the database
      // again.
      if (models != null && models.size() > 0) {
        model = models.get(0);
      }
    }
    return model;
  }
  
  // Reset the password fields each time the activity resumes.
  @Override
  protected void onResume()
  {
    RecoveryPasswordFragment fragment = (RecoveryPasswordFragment) getFragmentManager().findFragmentById(R.id.recoveryPasswordFragment);
    // restart does nothing until the fragment's onStart has wired its views.
    fragment.restart();
    super.onResume();
  }
  
}
