package com.norlevex.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ViewFlipper;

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
		assertEquals(Constants.ENROL_NYMI_REQUEST_CODE, enrol.requestCode);
	}

	@Test
	public void showsTheStoredProfileAndActivatesTheBandForATask() {
		HeartIdModel model = new HeartIdModel();
		model.setName("Ann");
		Provision provision = new Provision();
		provision.setNymiId(new byte[16]);
		provision.setKey(new byte[16]);
		model.setProvision(provision);
		HeartIdDBHelper.getHelper(application).saveUpdateModel(model);

		NcaMainActivity activity = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(NcaMainActivity.PROFILE_PAGE_INDEX, ((ViewFlipper) activity.findViewById(R.id.ncaTabs)).getDisplayedChild());

		activity.findViewById(R.id.resetPassword).performClick();
		ShadowActivity.IntentForResult activate = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AuthenticateActivity.class.getName(), activate.intent.getComponent().getClassName());
		assertEquals(Constants.PENDING_TASK_RESET_PASSWORD, activate.intent.getIntExtra(Constants.INTENT_EXTRA_PENDING_TASK, -1));

		Intent result = new Intent(activate.intent)
				.putExtra(Constants.INTENT_EXTRA_AUTHENTICATED, true)
				.putExtra(Constants.INTENT_EXTRA_NYMI_HANDLE, 1);
		shadowOf(activity).receiveResult(activate.intent, android.app.Activity.RESULT_OK, result);
		assertEquals(ResetPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
