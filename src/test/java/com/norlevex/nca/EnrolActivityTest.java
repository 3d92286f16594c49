/*
 * Enrols a profile through AppTest and checks what EnrolActivity returns and stores: RESULT_OK,
 * the name, a password that verifies against its hash, model data, a 16-byte auth key, exactly one
 * provision on the band, and a provision id equal to the one the provision fragment holds.
 */
package com.norlevex.nca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.norlevex.band.Band;
import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.ncu.Nymi;
import com.norlevex.utils.CryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrolActivityTest {

	protected Application application;

	@Before
	public void setUp() {
		application = AppTest.setUp();
	}

	@Test
	public void enrolsTheBandAfterARejectedPatternAndSavesTheProfile() throws Exception {
		EnrolActivity activity = AppTest.enrol("Ann", "secret1", true);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		HeartIdModel model = HeartIdDBHelper.getHelper(application).getHeartIdModels(true).get(0);
		assertEquals("Ann", model.getName());
		// The password is checked with matchPassword rather than by equality, so the stored value
		// only has to be a hash that verifies against "secret1".
		assertTrue(CryptoUtil.matchPassword("secret1", model.getPassword()));
		assertNotNull(model.getData());
		assertEquals(16, model.getAuthKey().length);
		assertEquals(1, Band.getProvisionCount());
		EnrolProvisionFragment provision = (EnrolProvisionFragment) activity.getFragmentManager().findFragmentById(R.id.enrolProvisionFragment);
		// The expected id comes from the fragment's own provision, which ties the stored model to
		// the provision made during this enrolment.
		assertArrayEquals(Nymi.getProvisionIdBytes(provision.nclProvision), model.getProvision().getNymiId());
	}
}
