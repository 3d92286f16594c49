/*
 * Checks activating an enrolled band through AuthenticateActivity: by heartbeat, by recovery
 * password after a wrong one, and finally by heartbeat against a stored profile overwritten with
 * other bytes. Each test starts from a fresh app state with Ann enrolled under secret1 through
 * AppTest. Every activation is opened with the enhance-profile pending task, which
 * finishActivation expects back in the result together with the band's handle.
 */
package com.norlevex.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.norlevex.band.Band;
import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTest.setUp();
		AppTest.enrol("Ann", "secret1");
	}

	@Test
	public void activatesTheBandByHeartbeatOrByTheRecoveryPassword() throws Exception {
		AuthenticateActivity activity = startActivation();
		activity.findViewById(R.id.activateWithEcg).performClick();
		finishActivation(activity);

		activity = startActivation();
		activity.findViewById(R.id.activateWithPassword).performClick();
		EditText password = (EditText) activity.findViewById(R.id.password);
		password.setText("wrong12");
		// a click within a second of the last is taken for a double click
		Thread.sleep(Constants.DOUBLE_CLICK_TIME + 100);
		activity.findViewById(R.id.verifyPassword).performClick();
		// A wrong password shows the invalid-password toast and leaves the activity
		// unauthenticated.
		assertEquals(activity.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.authenticated);
		// The second verify click needs the same gap after the first.
		Thread.sleep(Constants.DOUBLE_CLICK_TIME + 100);
		password.setText("secret1");
		activity.findViewById(R.id.verifyPassword).performClick();
		finishActivation(activity);

		// a stored profile that the band's key does not open fails the heartbeat
		HeartIdDBHelper helper = HeartIdDBHelper.getHelper(RuntimeEnvironment.getApplication());
		HeartIdModel model = helper.getHeartIdModels(true).get(0);
		model.setData(new byte[] {1, 2, 3});
		helper.saveUpdateModel(model);
		final AuthenticateActivity failed = startActivation();
		failed.findViewById(R.id.activateWithEcg).performClick();
		// The heartbeat path must end on the heartbeat-failure view instead of the authenticated
		// one.
		AppTest.waitFor(() -> failed.fragment.viewFlipper.getDisplayedChild() == AuthenticatNymiFragment.ECG_FAIL_VIEW_INDEX, 20);
	}

	/** Opens activation for a task; the band is found and validated, and the options shown. */
	protected AuthenticateActivity startActivation() throws Exception {
		// The pending task travels through the activity and must come back unchanged in its
		// result.
		Intent intent = new Intent().putExtra(Constants.INTENT_EXTRA_PENDING_TASK, Constants.PENDING_TASK_ENHANCE_PROFILE);
		final AuthenticateActivity activity = Robolectric.buildActivity(AuthenticateActivity.class, intent).setup().get();
		final ViewFlipper views = activity.fragment.viewFlipper;
		// The options are shown only once the band has been found and validated.
		AppTest.waitFor(() -> views.getDisplayedChild() == AuthenticatNymiFragment.AUTH_OPTION_VIEW_INDEX, 20);
		return activity;
	}

	protected void finishActivation(final AuthenticateActivity activity) throws Exception {
		// Allows up to 40 seconds, twice the other waits here, for the chosen activation to
		// finish.
		AppTest.waitFor(() -> activity.fragment.viewFlipper.getDisplayedChild() == AuthenticatNymiFragment.AUTHENTICATED_VIEW_INDEX, 40);
		activity.findViewById(R.id.activatedView).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		// The result is read after the activated view is clicked; a missing extra takes the
		// default and fails the check.
		assertTrue(result.getBooleanExtra(Constants.INTENT_EXTRA_AUTHENTICATED, false));
		// -1 as the default makes a missing handle fail unless Band.HANDLE is itself -1.
		assertEquals(Band.HANDLE, result.getIntExtra(Constants.INTENT_EXTRA_NYMI_HANDLE, -1));
		assertEquals(Constants.PENDING_TASK_ENHANCE_PROFILE, result.getIntExtra(Constants.INTENT_EXTRA_PENDING_TASK, -1));
	}
}
