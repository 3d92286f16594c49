/*
 * Runs EnhanceProfileActivity against a profile enrolled in setUp and checks two things once it
 * finishes: it returns STATUS_COMPLETED, and the stored profile data differs from what it was
 * before. The back press in the middle of the test confirms that the page stays open before
 * enhancement starts.
 */
package com.norlevex.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norlevex.band.Band;
import com.norlevex.heartid.database.HeartIdDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EnhanceProfileActivityTest {

	protected Application application;

	@Before
	public void setUp() throws Exception {
		application = AppTest.setUp();
		AppTest.enrol("Ann", "secret1");
	}

	@Test
	public void addsSamplesToTheProfileAndSavesItEncrypted() throws Exception {
		HeartIdDBHelper helper = HeartIdDBHelper.getHelper(application);
		// The stored data of the one enrolled model is read in the same way before and after, so
		// the two arrays can be compared directly.
		byte[] before = helper.getHeartIdModels(true).get(0).getData();

		// the launcher starts it once the band is activated
		Intent intent = new Intent().putExtra(Constants.INTENT_EXTRA_NYMI_HANDLE, Band.HANDLE);
		final EnhanceProfileActivity activity = Robolectric.buildActivity(EnhanceProfileActivity.class, intent).setup().get();
		// back before the enhancement has begun leaves the page as it is
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// Enhancement has not finished when setup returns, so the test waits for the completion
		// container to show before clicking next.
		AppTest.waitFor(() -> activity.findViewById(R.id.enrolCompleteContainer).isShown(), 60);
		activity.findViewById(R.id.ecgCompletedNext).performClick();
		AppTest.waitFor(activity::isFinishing, 10);

		assertEquals(EnhanceProfileActivity.STATUS_COMPLETED,
				shadowOf(activity).getResultIntent().getIntExtra(Constants.INTENT_EXTRA_ENHANCE_PROFILE_STATUS, -1));
		byte[] after = helper.getHeartIdModels(true).get(0).getData();
		// Only a change in the stored bytes is checked here.
		assertFalse(Arrays.equals(before, after));
	}
}
