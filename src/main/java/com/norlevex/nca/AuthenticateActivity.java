package com.norlevex.nca;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.utils.SystemUtils;

import java.util.List;

/**
 * Activates the band of the stored profile: finds and validates it by the stored provision, then
 * matches the wearer's heartbeat or takes the recovery password. The result carries whether the
 * band was activated, its handle and the task that waited for it.
 */
public class AuthenticateActivity extends Activity implements AuthenticationManager {

	protected static final String LOG_TAG = "Nymi NCA Authenticate";

	protected int nymiHandle = -1;
	protected HeartIdModel model;
	protected int pendingTask = Constants.PENDING_TASK_NONE;
	protected boolean authenticated = false;
	protected AuthenticatNymiFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authenticate_activity);
		pendingTask = getIntent().getIntExtra(Constants.INTENT_EXTRA_PENDING_TASK, Constants.PENDING_TASK_NONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment binds its views in its own onStart, which follows the activity's.
		if (fragment == null) {
			fragment = (AuthenticatNymiFragment) getFragmentManager().findFragmentById(R.id.authenticatNymiFragment);
			if (getModel() == null) {
				finish();
			} else {
				fragment.startAuthentication(model);
			}
		}
	}

	/**
	 * The first model found is loaded lazily and cached.
	 */
	@Override
	public HeartIdModel getModel() {
		if (model == null) {
			List<HeartIdModel> models = HeartIdDBHelper.getHelper(this).getHeartIdModels(true);
			if (models != null && models.size() > 0) {
				model = models.get(0);
			}
		}
		return model;
	}

	@Override
	public int getNymiHandle() {
		return nymiHandle;
	}

	@Override
	public void setNymiHandle(int nymiHandle) {
		this.nymiHandle = nymiHandle;
	}

	@Override
	public void onHeartIdCompleted() {
	}

	@Override
	public boolean onValidated(int handle, boolean status) {
		// Nothing waits between validation and authentication.
		return false;
	}

	@Override
	public void onAuthenticated(int handle) {
		authenticated = true;
		nymiHandle = handle;
		SystemUtils.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				fragment.showAuthenticated();
			}
		});
	}

	@Override
	public void onFailure(int handle) {
		authenticated = false;
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra(Constants.INTENT_EXTRA_AUTHENTICATED, authenticated);
		intent.putExtra(Constants.INTENT_EXTRA_NYMI_HANDLE, nymiHandle);
		intent.putExtra(Constants.INTENT_EXTRA_PENDING_TASK, pendingTask);
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
