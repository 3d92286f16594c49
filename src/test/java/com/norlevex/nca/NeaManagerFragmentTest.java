/*
 * Checks the applications page of NcaMainActivity. After password activation it lists the
 * applications the band holds, and one of them can be given a custom tag that is kept in the
 * database. Applications can be revoked both while the band is connected and after its link drops
 * and it is activated again. setUp enrols a profile and adds two applications, "Door" and then
 * "Laptop", to the band.
 */
package com.norlevex.nca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlevex.band.Band;
import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.ncu.Nca;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NeaManagerFragmentTest {

	protected Application application;

	@Before
	public void setUp() throws Exception {
		application = AppTest.setUp();
		AppTest.enrol("Ann", "secret1");
		Band.addNea("Door");
		Band.addNea("Laptop");
	}

	@Test
	public void listsTagsAndRevokesTheBandsApplications() throws Exception {
		NcaMainActivity main = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.tabStrip)).getChildAt(NcaMainActivity.APPLICATIONS_PAGE_INDEX).performClick();
		AppTest.activateFor(main, "secret1");
		final ListView list = (ListView) main.findViewById(R.id.neaList);
		// the band's own entry for this app is not listed
		AppTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20);
		final NeaListAdapter adapter = (NeaListAdapter) list.getAdapter();

		// a custom name
		NeaListAdapter.Nea door = (NeaListAdapter.Nea) adapter.getItem(0);
		assertEquals("Door", door.getDisplayName());
		shadowOf(list).performItemClick(0);
		EditText customTag = (EditText) main.findViewById(R.id.customTag);
		customTag.setText("Front door");
		// Enter on the tag field commits the tag. The detail title then shows it, and the database
		// stores it under the application's id as a string.
		customTag.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Front door", ((TextView) main.findViewById(R.id.itemName)).getText().toString());
		assertEquals("Front door", HeartIdDBHelper.getHelper(application).getNeaTag(door.getNea().getId().toString()));
		// a cleared name shows the application's own again
		customTag.setText("");
		customTag.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Door", ((TextView) main.findViewById(R.id.itemName)).getText().toString());
		main.onBackPressed();

		// revoked while the band is connected
		revoke(adapter, 1);
		AppTest.waitFor(() -> adapter.getCount() == 1, 20);
		// The band's count includes its entry for this app, which the list leaves out, so this one
		// revoke takes it from three to two.
		assertEquals(2, Band.getNeaCount());

		// revoked once the band, out of reach, is activated again
		Band.dropLink();
		// The test waits until the session reports the band disconnected, so the next revoke is
		// made while the band is out of reach.
		AppTest.waitFor(() -> !Nca.getInstance().isConnected(Band.HANDLE), 10);
		revoke(adapter, 0);
		// That revoke only takes effect once activation reaches the band again: the list then
		// drops to zero entries and the band to one.
		AppTest.activateFor(main, "secret1");
		AppTest.waitFor(() -> adapter.getCount() == 0, 20);
		assertEquals(1, Band.getNeaCount());
	}

	/**
	 * Builds a fresh row view for the given position with getView, clicks its options button and
	 * confirms the dialog. The list's own rows are not used.
	 */
	protected void revoke(NeaListAdapter adapter, int position) throws Exception {
		// a click within a second of the last is taken for a double click
		Thread.sleep(Constants.DOUBLE_CLICK_TIME + 100);
		adapter.getView(position, null, new ListView(application)).findViewById(R.id.options).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog hands the click on through the main looper
		shadowOf(Looper.getMainLooper()).idle();
	}
}
