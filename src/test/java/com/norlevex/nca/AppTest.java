package com.norlevex.nca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norlevex.band.Band;
import com.norlevex.band.Phone;
import com.norlevex.heartid.database.HeartIdDBHelper;

import org.robolectric.RuntimeEnvironment;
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
