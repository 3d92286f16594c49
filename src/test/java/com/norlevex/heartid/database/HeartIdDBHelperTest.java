/*
 * Runs HeartIdDBHelper on Robolectric's application context. A profile saved with its provision is
 * read back field by field, found through its provision key and deleted; three large profile blobs
 * are saved and listed; and a string resource is formatted. The helper is a static singleton, so
 * setUp drops it before each test.
 */
package com.norlevex.heartid.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.heartid.model.Provision;
import com.norlevex.nca.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartIdDBHelperTest {

	@Before
	public void setUp() {
		// a helper of an earlier test holds that test's context
		HeartIdDBHelper.instance = null;
	}

	@Test
	public void savesProfileWithItsProvisionAndReadsItBack() {
		Context context = RuntimeEnvironment.getApplication();
		HeartIdDBHelper helper = HeartIdDBHelper.getHelper(context);

		Provision provision = new Provision();
		provision.setNymiId(new byte[] {1, 2, 3});
		provision.setKey(new byte[] {4, 5, 6});
		HeartIdModel model = new HeartIdModel();
		model.setName("Ann");
		model.setProvision(provision);
		model.setData(new byte[] {7, 8});
		model.setPassword(new byte[] {9});
		model.setAuthKey(new byte[] {10, 11});
		helper.saveUpdateModel(model);
		// Saving an unsaved model assigns its id.
		assertNotNull(model.getId());

		List<HeartIdModel> models = helper.getHeartIdModels(true);
		assertEquals(1, models.size());
		HeartIdModel read = models.get(0);
		assertEquals("Ann", read.getName());
		assertArrayEquals(new byte[] {7, 8}, read.getData());
		assertArrayEquals(new byte[] {9}, read.getPassword());
		assertArrayEquals(new byte[] {10, 11}, read.getAuthKey());
		assertArrayEquals(new byte[] {1, 2, 3}, read.getProvision().getNymiId());
		assertArrayEquals(new byte[] {4, 5, 6}, read.getProvision().getKey());
		// The key bytes 4, 5, 6 are looked up as "040506", two hex digits per byte, and must give
		// back the provision saved with the profile.
		assertEquals(provision.getId(), helper.getProvisionByKey("040506").getId());

		helper.deleteModel(read);
		// Deleting the one profile leaves none listed.
		assertTrue(helper.getHeartIdModels(true).isEmpty());
	}

	@Test
	public void readsProfilesLargerThanOneCursorWindow() {
		HeartIdDBHelper helper = HeartIdDBHelper.getHelper(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			HeartIdModel model = new HeartIdModel();
			model.setProvision(new Provision());
			// Each blob is 1500 × 1024 = 1,536,000 bytes, and all three must come back in one
			// listing.
			model.setData(new byte[1500 * 1024]);
			helper.saveUpdateModel(model);
		}
		assertEquals(3, helper.getHeartIdModels(true).size());
	}

	@Test
	public void stringsComeFromTheBuiltResourceTable() {
		Context context = RuntimeEnvironment.getApplication();
		// The format argument fills the name into the greeting.
		assertEquals("Hi Ann, let's set up your band.", context.getString(R.string.greeting, "Ann"));
	}
}
