/*
 * Checks that ResetPasswordActivity keeps done disabled and shows the mismatch view while the two
 * fields differ. Once they match, it stores the new password hashed and finishes. setUp saves a
 * profile holding the hash of "secret1", so the test can also show that the old password no longer
 * verifies.
 */
package com.norlevex.nca;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.utils.CryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

	protected Application application;

	@Before
	public void setUp() {
		application = AppTest.setUp();
		HeartIdModel model = new HeartIdModel();
		model.setName("Ann");
		model.setPassword(CryptoUtil.hashPassword("secret1"));
		HeartIdDBHelper.getHelper(application).saveUpdateModel(model);
	}

	@Test
	public void savesTheNewPasswordHashedOnceBothFieldsMatch() {
		ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		EditText password = (EditText) activity.findViewById(R.id.password);
		EditText confirm = (EditText) activity.findViewById(R.id.confirmPassword);
		View done = activity.findViewById(R.id.done);

		password.setText("newpass1");
		confirm.setText("newpass2");
		// Only setText is called here, so the enabled state and mismatch view follow each text
		// change without any other event.
		assertFalse(done.isEnabled());
		assertTrue(activity.findViewById(R.id.mishmatch).isShown());

		confirm.setText("newpass1");
		assertTrue(done.isEnabled());
		done.performClick();
		assertTrue(activity.isFinishing());
		HeartIdModel saved = HeartIdDBHelper.getHelper(application).getHeartIdModels(true).get(0);
		// Both directions are checked, the new password verifying and the old one failing, so the
		// stored hash was replaced rather than added to.
		assertTrue(CryptoUtil.matchPassword("newpass1", saved.getPassword()));
		assertFalse(CryptoUtil.matchPassword("secret1", saved.getPassword()));
	}
}
