/*
 * Builds NcaMainActivity and then, one after another, each activity that the current screen
 * starts. For each it prints the class name and the visible text of its view tree. It stops at the
 * first screen that starts nothing.
 */
package com.norlevex.nca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, on Robolectric's phone with the band stand-in, and prints
 * what each screen it opens shows: `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppTest.setUp();
		Activity screen = Robolectric.buildActivity(NcaMainActivity.class).setup().get();
		// The loop ends only when a screen starts no activity, so screens that keep starting one
		// another would keep printing.
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			Intent next = shadowOf(screen).getNextStartedActivity();
			// The next screen is built from the started intent's component class name, with that
			// same intent, so it receives the extras it was sent.
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	protected static void print(View view) {
		// A hidden view is skipped along with its whole subtree. Non-empty TextViews are printed
		// depth first, in child order.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
