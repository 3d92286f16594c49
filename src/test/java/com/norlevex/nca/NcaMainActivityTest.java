/*
 * Checks how NcaMainActivity routes at startup and handles its profile and settings actions. With
 * no stored profile it requests enrolment. With a profile saved straight into the database it
 * shows the profile page, and a task button goes through AuthenticateActivity before its screen
 * opens. Removing a profile runs through a confirmation dialog, password activation and a
 * ProgressDialog whose OK button leads to enrolment. The last test checks that a ProgressDialog
 * shown and closed earlier does not cut the removal's dialog short.
 */
package com.norlevex.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norlevex.band.Band;
import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.heartid.model.Provision;
import com.norlevex.ncu.Nca;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NcaMainActivityTest {

	protected Application application;

	@Before
	public void setUp() {
		application = AppTest.setUp();
	}

	@Test
	public void startsTheSessionAndEnrolsWhenNoProfileIsStored() {
		NcaMainActivity activity = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		Nca.getInstance();
		ShadowActivity.IntentForResult enrol = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EnrolActivity.class.getName(), enrol.intent.getComponent().getClassName());
		// The request code is asserted too, because Android matches a result to its request by
		// that code.
		assertEquals(Constants.ENROL_NYMI_REQUEST_CODE, enrol.requestCode);
	}

	@Test
	public void showsTheStoredProfileAndActivatesTheBandForATask() {
		saveProfile();

		NcaMainActivity activity = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		// With a profile already saved, nothing is started for result at launch.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(NcaMainActivity.PROFILE_PAGE_INDEX, ((ViewFlipper) activity.findViewById(R.id.ncaTabs)).getDisplayedChild());

		// The reset-password button does not open its screen directly. It first asks
		// AuthenticateActivity to activate the band and passes the pending task in the intent.
		activity.findViewById(R.id.resetPassword).performClick();
		ShadowActivity.IntentForResult activate = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AuthenticateActivity.class.getName(), activate.intent.getComponent().getClassName());
		assertEquals(Constants.PENDING_TASK_RESET_PASSWORD, activate.intent.getIntExtra(Constants.INTENT_EXTRA_PENDING_TASK, -1));

		// The result copies the request intent, so the pending-task extra comes back with it. The
		// authenticated flag and a band handle of 1 are added on top.
		Intent result = new Intent(activate.intent)
				.putExtra(Constants.INTENT_EXTRA_AUTHENTICATED, true)
				.putExtra(Constants.INTENT_EXTRA_NYMI_HANDLE, 1);
		shadowOf(activity).receiveResult(activate.intent, android.app.Activity.RESULT_OK, result);
		// With the band authenticated and the pending task returned, ResetPasswordActivity is the
		// next activity started.
		assertEquals(ResetPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsShowTheVersionsAndOpenFeedbackSupportAndApps() {
		saveProfile();
		// as validating the band leaves it
		UpdateFirmwareController.setFirmwareVersion("2015090119dcaf");
		NcaMainActivity activity = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		((ViewGroup) activity.findViewById(R.id.tabStrip)).getChildAt(NcaMainActivity.SETTINGS_PAGE_INDEX).performClick();
		assertEquals("2015090119dcaf", ((TextView) activity.findViewById(R.id.firmwareVersion)).getText().toString());
		assertEquals(activity.getString(R.string.app_version), ((TextView) activity.findViewById(R.id.ncaVersion)).getText().toString());

		activity.findViewById(R.id.sendFeedback).performClick();
		// Feedback is started wrapped in another intent, so the mail intent is read from that
		// intent's EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse(Constants.NYMI_FEEDBACK_EMAIL_URL), mail.getData());
		assertEquals(activity.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(R.id.help);
		assertEquals(Uri.parse(Constants.NYMI_SUPPORT_URL), shadowOf(activity).getNextStartedActivity().getData());
		activity.findViewById(R.id.more).performClick();
		assertEquals(Uri.parse(Constants.NYMI_APPS_URL), shadowOf(activity).getNextStartedActivity().getData());

		shadowOf(activity).clickMenuItem(R.id.authenticate);
		assertEquals(Constants.PENDING_TASK_NONE, shadowOf(activity).getNextStartedActivityForResult().intent
				.getIntExtra(Constants.INTENT_EXTRA_PENDING_TASK, -1));
	}

	@Test
	public void removesTheProfileFromTheBandAndEnrolsAnew() throws Exception {
		// Enrolling through AppTest puts the profile both on the band and in the database, so
		// removal can be checked on each side.
		AppTest.enrol("Ann", "secret1");
		String id = HeartIdDBHelper.getHelper(application).getHeartIdModels(true).get(0).getId();
		NcaMainActivity activity = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		removeProfile(activity);
		assertEquals(0, Band.getProvisionCount());
		assertNull(HeartIdDBHelper.getHelper(application).getHeartIdModel(id));
		// Removal is already complete before OK is pressed. Pressing OK and idling the main looper
		// is what starts the new enrolment.
		ProgressDialog.instance.okBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult enrol = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EnrolActivity.class.getName(), enrol.intent.getComponent().getClassName());
		// Cancelling that enrolment makes the launcher finish.
		shadowOf(activity).receiveResult(enrol.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keepsTheRemovalsCompletionAfterAnEarlierProgressDialogWasClosed() throws Exception {
		AppTest.enrol("Ann", "secret1");
		NcaMainActivity activity = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		// An earlier progress is shown, completed and closed with its OK button before removal
		// begins. This sets the static ProgressDialog.instance first, so the removal's dialog has
		// to replace it.
		ProgressDialog.showProgress(activity, null, "earlier");
		ProgressDialog.completeProgress(null, "done", 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog.instance.okBtn.performClick();

		removeProfile(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// After removal the instance is showing again and no enrolment has started yet. Enrolment
		// waits for this dialog's own OK.
		assertTrue(ProgressDialog.instance.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ProgressDialog.instance.okBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EnrolActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Settings' Remove profile, confirmed and activated by password, until its completion shows OK. */
	protected void removeProfile(NcaMainActivity activity) throws Exception {
		activity.findViewById(R.id.removeProfile).performClick();
		// The positive button's click is handed on through the main looper, so the looper is idled
		// before password activation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppTest.activateFor(activity, "secret1");
		// instance is checked for null first because it may not be set yet when polling begins.
		AppTest.waitFor(() -> ProgressDialog.instance != null && ProgressDialog.instance.okBtn.isShown(), 10);
	}

	/**
	 * Stores a named profile with 16-byte id and key arrays directly in the database, with no band
	 * enrolment and no password. It serves tests that only need a profile to exist.
	 */
	protected void saveProfile() {
		HeartIdModel model = new HeartIdModel();
		model.setName("Ann");
		Provision provision = new Provision();
		provision.setNymiId(new byte[16]);
		provision.setKey(new byte[16]);
		model.setProvision(provision);
		HeartIdDBHelper.getHelper(application).saveUpdateModel(model);
	}
}
