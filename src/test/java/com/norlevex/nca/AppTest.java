package com.norlevex.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.norlevex.band.Band;
import com.norlevex.band.Phone;
import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.ncu.Nca;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What each test of the app starts from, and waiting on the band while the main looper runs. */
class AppTest {

	static Application setUp() {
		Application application = RuntimeEnvironment.getApplication();
		Phone.setUp(application);
		Band.reset();
		// A helper of an earlier test holds that test's context
		ReflectionHelpers.setStaticField(HeartIdDBHelper.class, "instance", null);
		return application;
	}

	/**
	 * Enrols the band as its wearer would: name, LED pattern confirmed, heartbeat profile,
	 * recovery password. Returns the activity, finishing once the profile is saved.
	 */
	static EnrolActivity enrol(String name, String password) throws Exception {
		return enrol(name, password, false);
	}

	/** With rejectFirstPattern, the wearer first answers the band's LEDs with "no pattern". */
	static EnrolActivity enrol(String name, String password, boolean rejectFirstPattern) throws Exception {
		// as the launcher does before it enrols
		Nca.startAadSession(RuntimeEnvironment.getApplication(), "Test Companion", null, null);
		final EnrolActivity activity = Robolectric.buildActivity(EnrolActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.name)).setText(name);
		activity.findViewById(R.id.beginSetting).performClick();

		final EnrolProvisionFragment provision = (EnrolProvisionFragment) activity.getFragmentManager().findFragmentById(R.id.enrolProvisionFragment);
		waitFor(() -> provision.viewFlipper.getDisplayedChild() == EnrolProvisionFragment.PATTERN_VIEW_INDEX && provision.ledContainer != null, 20);
		if (rejectFirstPattern) {
			activity.findViewById(R.id.noPattern).performClick();
			waitFor(() -> provision.viewFlipper.getDisplayedChild() == EnrolProvisionFragment.INSTRUCTION_VIEW_INDEX, 10);
			waitFor(() -> provision.viewFlipper.getDisplayedChild() == EnrolProvisionFragment.PATTERN_VIEW_INDEX, 20);
		}
		boolean[] leds = provision.provisionController.getLedPatterns();
		ViewGroup ledContainer = (ViewGroup) activity.findViewById(R.id.ledContainer);
		for (int i = 0; i < leds.length; i++) {
			((CompoundButton) ledContainer.getChildAt(i)).setChecked(leds[i]);
		}
		assertTrue(activity.findViewById(R.id.confirmPattern).isEnabled());
		activity.findViewById(R.id.confirmPattern).performClick();

		final ViewFlipper stages = (ViewFlipper) activity.findViewById(R.id.enroll);
		waitFor(() -> stages.getDisplayedChild() == EnrolActivity.ECG_STAGE_INDEX, 20);
		waitFor(() -> activity.findViewById(R.id.enrolCompleteContainer).isShown(), 60);
		activity.findViewById(R.id.ecgCompletedNext).performClick();

		((EditText) activity.findViewById(R.id.password)).setText(password);
		((EditText) activity.findViewById(R.id.confirmPassword)).setText(password);
		activity.findViewById(R.id.done).performClick();
		waitFor(activity::isFinishing, 20);
		return activity;
	}

	/**
	 * Runs the activation that the launcher started, by recovery password, and hands its result
	 * back to the launcher.
	 */
	static void activateFor(Activity launcher, String password) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(AuthenticateActivity.class.getName(), request.intent.getComponent().getClassName());
		final AuthenticateActivity activity = Robolectric.buildActivity(AuthenticateActivity.class, request.intent).setup().get();
		waitFor(() -> activity.fragment.viewFlipper.getDisplayedChild() == AuthenticatNymiFragment.AUTH_OPTION_VIEW_INDEX, 20);
		activity.findViewById(R.id.activateWithPassword).performClick();
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// a click within a second of the last is taken for a double click
		Thread.sleep(Constants.DOUBLE_CLICK_TIME + 100);
		activity.findViewById(R.id.verifyPassword).performClick();
		waitFor(() -> activity.fragment.viewFlipper.getDisplayedChild() == AuthenticatNymiFragment.AUTHENTICATED_VIEW_INDEX, 20);
		activity.findViewById(R.id.activatedView).performClick();
		shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds. */
	static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
