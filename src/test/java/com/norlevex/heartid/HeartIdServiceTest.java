/*
 * Drives the HeartIdService singleton with synthetic beats from Band.Heart, fed five samples at a
 * time, to check enrolment outcomes, profile serialisation and matching. addEnrollSamples packs
 * its status into the low byte and a quality code from bit 16 up, and the tests unpack both. The
 * singleton keeps its models and samples from test to test, so setUp clears all three before each
 * one.
 */
package com.norlevex.heartid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.norlevex.band.Band;

import org.junit.Before;
import org.junit.Test;

import java.util.Random;

public class HeartIdServiceTest {

	protected HeartIdService service;

	@Before
	public void setUp() {
		service = HeartIdService.getSingleton();
		service.resetModels();
		service.resetEnrollSamples();
		service.resetMatchSamples();
	}

	@Test
	public void aProfileTrainedFromAWearerMatchesThatWearerOnly() {
		assertEquals(HeartIdService.STATUS_COMPLETE, enrol(new Band.Heart(7)));
		assertEquals(100, service.getCollectionStatus());
		service.updateModel();
		byte[] profile = service.getSerializedModel();
		assertNotNull(profile);

		// Clearing and reloading proves that the serialized bytes alone carry the trained model.
		service.resetModels();
		service.setSerializedModel(profile);
		// A new Heart built with the same argument must match within 20 seconds, while one built
		// with another argument must stay undecided for 60.
		assertEquals(HeartIdService.MATCH, match(new Band.Heart(7), 20));
		service.resetMatchSamples();
		assertEquals(HeartIdService.NOT_DECIDED, match(new Band.Heart(8), 60));
	}

	@Test
	public void aFlatLineIsNoTouchAndTimesOut() {
		Random noise = new Random(1);
		int result = 0;
		// The loop runs while each chunk is still only added, for up to 30 seconds of samples;
		// values between -2 and 2 must be rated no touch every time.
		for (int n = 0; n < 30 * HeartIdService.SAMPLE_RATE && (result & 0xff) == HeartIdService.STATUS_ADDED; n += 5) {
			result = service.addEnrollSamples(new double[] {noise.nextInt(5) - 2, 0, 1, -1, 2});
			assertEquals(HeartIdService.QUALITY_NO_TOUCH, result >> 16);
		}
		// Reaching 30 seconds still at ADDED fails here, because only TIMEOUT passes.
		assertEquals(HeartIdService.STATUS_TIMEOUT, result & 0xff);
		service.updateModel();
		assertNull(service.getSerializedModel());
	}

	@Test
	public void beatsUnlikeEachOtherAreNoisy() {
		Random noise = new Random(2);
		int result = 0;
		for (int n = 0; n < 60 * HeartIdService.SAMPLE_RATE && (result & 0xff) == HeartIdService.STATUS_ADDED; n += 5) {
			double[] samples = new double[5];
			for (int k = 0; k < 5; k++) {
				// Unrelated Gaussian values scaled by 500 give a signal, but no two beats alike.
				samples[k] = 500 * noise.nextGaussian();
			}
			result = service.addEnrollSamples(samples);
		}
		assertEquals(HeartIdService.STATUS_NOISY, result & 0xff);
	}

	@Test
	public void enhancingAddsToTheLoadedProfile() {
		enrol(new Band.Heart(3));
		service.updateModel();
		byte[] profile = service.getSerializedModel();

		service.resetModels();
		service.setSerializedModel(profile);
		// The enrolment samples are cleared while the loaded model stays, so the second run trains
		// on top of it.
		service.resetEnrollSamples();
		enrol(new Band.Heart(3));
		service.updateModel();
		byte[] enhanced = service.getSerializedModel();
		// The profile keeps its byte size, while modelBeats below doubles to two enrolments'
		// worth.
		assertEquals(profile.length, enhanced.length);
		service.resetModels();
		service.setSerializedModel(enhanced);
		assertEquals(HeartIdService.MATCH, match(new Band.Heart(3), 20));
		assertEquals(2 * HeartIdService.ENROLL_BEATS, service.modelBeats);
	}

	/** Feeds the wearer's beat five samples at a time until the collection ends; its status. */
	protected int enrol(Band.Heart heart) {
		// Gives up after 60 seconds of samples and then reports ADDED.
		for (int n = 0; n < 60 * HeartIdService.SAMPLE_RATE; n += 5) {
			int status = service.addEnrollSamples(next(heart)) & 0xff;
			if (status != HeartIdService.STATUS_ADDED) {
				return status;
			}
		}
		return HeartIdService.STATUS_ADDED;
	}

	protected int match(Band.Heart heart, int seconds) {
		int result = HeartIdService.NOT_DECIDED;
		// Stops at the first decided result or when the time allowed runs out.
		for (int n = 0; n < seconds * HeartIdService.SAMPLE_RATE && result == HeartIdService.NOT_DECIDED; n += 5) {
			service.addMatchSamples(next(heart));
			result = service.match();
		}
		return result;
	}

	protected static double[] next(Band.Heart heart) {
		double[] samples = new double[5];
		for (int k = 0; k < 5; k++) {
			samples[k] = heart.next();
		}
		return samples;
	}
}
