/*
 * Runs the provisioning and validation controllers against the band under Robolectric and checks
 * the order of the callbacks each reports. setUp prepares the phone side, resets the band and
 * starts the session, so every test begins with a band that holds no provision. pair() provisions
 * once and returns the provision. The tests then validate either with that provision or with one
 * the band no longer holds after a reset and a second pairing.
 */
package com.norlevex.ncu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norlevex.band.Band;
import com.norlevex.band.Phone;
import com.norlevex.nca.AuthenticationController;
import com.norlevex.ncl.NclProvision;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BandSessionTest {

	protected Application application;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		Phone.setUp(application);
		Band.reset();
		Nca.startAadSession(application, "Test Companion", null, null);
	}

	@Test
	public void pairsTheBandThenValidatesItAndReadsItsFirmware() throws Exception {
		NclProvision provision = pair();

		Steps steps = new Steps();
		AuthenticationController validation = new AuthenticationController(application);
		validation.startValidation(steps, provision, true, false, 3000, 5000);
		// Validation reports start, found and validated in that order. Only then are the state,
		// the handle and the band's firmware version read.
		steps.expect("start", "found", "validated");
		assertEquals(ValidationController.State.VALIDATED, validation.getState());
		assertEquals(Band.HANDLE, validation.getNymiHandle());
		assertEquals("2015090119dcaf", validation.getFirmwareVersion());
	}

	@Test
	public void aProvisionTheBandDoesNotHoldIsNotFound() throws Exception {
		NclProvision other = pair();
		// Resetting the band and pairing again leaves the first provision unknown to it, so
		// validating with that provision reports start and then failure, with state NO_DEVICE.
		Band.reset();
		pair();

		Steps steps = new Steps();
		AuthenticationController validation = new AuthenticationController(application);
		validation.startValidation(steps, other, true, false, 1000, 5000);
		steps.expect("start", "failure");
		assertEquals(ValidationController.State.NO_DEVICE, validation.getState());
	}

	/** Discovery, the LED agreement confirmed, and the provision, as enrolment does them. */
	protected NclProvision pair() throws Exception {
		Steps steps = new Steps();
		ProvisionController provisioning = new ProvisionController(application);
		// startProvisionProcess returns true when the process starts. Discovery and the agreement
		// then arrive through the listener.
		assertTrue(provisioning.startProvisionProcess(steps, 1500, 5000, 5000));
		steps.expect("start", "discovered", "agreement");
		// The agreement offers five LED patterns.
		assertEquals(5, provisioning.getLedPatterns().length);
		assertTrue(provisioning.acceptAgreement(true));
		// Once the agreement is accepted, the band reports the provision and then disconnects, in
		// that order.
		steps.expect("provisioned", "disconnected");
		assertEquals(ProvisionController.State.SUCCEEDED, provisioning.getState());
		assertNotNull(provisioning.getProvision());
		return provisioning.getProvision();
	}

	/** What the controllers tell their listener, in order. */
	static class Steps implements ProvisionController.ProvisionProcessListener, ValidationController.ValidationProcessListener {
		/**
		 * A blocking queue lets the controllers add callbacks from whatever thread they use while
		 * expect() waits on the test thread.
		 */
		final BlockingQueue<String> steps = new LinkedBlockingQueue<String>();

		/**
		 * Each expected name must be the next one queued within ten seconds. A wrong name fails
		 * the test, and so does a timeout, which yields null. Steps queued after the ones named
		 * are left unchecked.
		 */
		void expect(String... expected) throws InterruptedException {
			for (String step : expected) {
				assertEquals(step, steps.poll(10, TimeUnit.SECONDS));
			}
		}

		/**
		 * Both listener interfaces map start, disconnected and failure to the same names, so one
		 * queue serves either controller.
		 */
		public void onStartProcess(ProvisionController c) { steps.add("start"); }
		public void onNymiDiscovered(ProvisionController c) { steps.add("discovered"); }
		public void onAgreement(ProvisionController c) { steps.add("agreement"); }
		public void onProvisioned(ProvisionController c) { steps.add("provisioned"); }
		public void onDisconnected(ProvisionController c) { steps.add("disconnected"); }
		public void onFailure(ProvisionController c) { steps.add("failure"); }
		public void onStartProcess(ValidationController c) { steps.add("start"); }
		public void onFound(ValidationController c) { steps.add("found"); }
		public void onValidated(ValidationController c) { steps.add("validated"); }
		public void onDisconnected(ValidationController c) { steps.add("disconnected"); }
		public void onFailure(ValidationController c) { steps.add("failure"); }
	}
}
