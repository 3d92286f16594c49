package com.norlevex.nca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ViewFlipper;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.ncl.NclProvision;

/**
 * Enrols a band to its wearer, one stage after the other: the profile name, pairing the band,
 * the heartbeat profile and the recovery password. The profile and its provision are saved once
 * the band is enrolled.
 */
public class EnrolActivity extends Activity implements EnrolManager {

	protected static final String LOG_TAG = "Nymi NCA Enrol";

	protected static final int PROFILE_STAGE_INDEX = 0;
	protected static final int PROVISION_STAGE_INDEX = 1;
	protected static final int ECG_STAGE_INDEX = 2;
	protected static final int PASSWORD_STAGE_INDEX = 3;

	protected HeartIdModel model;
	protected int nymiHandle = -1;
	protected ViewFlipper viewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new profile: its id stays null until it is saved.
		model = new HeartIdModel();
		setContentView(R.layout.enrol_activity);
		viewFlipper = findViewById(R.id.enroll);
	}

	@Override
	public HeartIdModel getModel() {
		return model;
	}

	@Override
	public int getNymiHandle() {
		return nymiHandle;
	}

	@Override
	public void setNymiHandle(int handle) {
		this.nymiHandle = handle;
	}

	protected void showStage(int index) {
		if (viewFlipper.getDisplayedChild() != index) {
			viewFlipper.setDisplayedChild(index);
		}
	}

	@Override
	public void onProfileNameProvided(String profileName) {
		model.setName(profileName);
		showStage(PROVISION_STAGE_INDEX);
		((EnrolProvisionFragment) getFragmentManager().findFragmentById(R.id.enrolProvisionFragment)).restart(false);
	}

	@Override
	public boolean onValidated(int handle, NclProvision provision) {
		// Nothing waits between validation and the heartbeat profile.
		return false;
	}

	@Override
	public void onProvisioned(int handle, NclProvision provision) {
		nymiHandle = handle;
		showStage(ECG_STAGE_INDEX);
		((EnrolEcgFragment) getFragmentManager().findFragmentById(R.id.enrolECGFragment)).restart();
	}

	@Override
	public void onEcgSampleCompleted() {
	}

	@Override
	public void onHeartIdCompleted() {
		showStage(PASSWORD_STAGE_INDEX);
		((CreateRecoveryPasswordFragment) getFragmentManager().findFragmentById(R.id.createRecoveryPasswordFragment)).restart();
	}

	@Override
	public void onEnrolled(int handle) {
		HeartIdDBHelper.getHelper(this).saveUpdateModel(model);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onAuthenticated(int handle) {
	}

	/**
	 * A stage failed for good: the band is paired again from the start.
	 */
	@Override
	public void onFailure(int handle) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((EnrolEcgFragment) getFragmentManager().findFragmentById(R.id.enrolECGFragment)).endHeartIdProcess();
				showStage(PROVISION_STAGE_INDEX);
				((EnrolProvisionFragment) getFragmentManager().findFragmentById(R.id.enrolProvisionFragment)).restart(true);
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (viewFlipper.getDisplayedChild() == PROFILE_STAGE_INDEX) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.stop_enrollment_confirm_title)
			.setMessage(R.string.stop_enrollmentg_confirm_prompt)
			.setPositiveButton(R.string.no_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.yes_stop, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			})
			.show();
	}
}
