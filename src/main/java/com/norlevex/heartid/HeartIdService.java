package com.norlevex.heartid;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The wearer's heartbeat profile. Heartbeats are found in the band's ECG samples by their R
 * peaks; a window around each is cut and the windows are averaged into the wearer's beat. The
 * profile is that average beat; a wearer matches when the average of the match samples is close
 * enough to it (by correlation).
 */
public class HeartIdService {

	public static final int SAMPLE_RATE = 250;

	/** addEnrollSamples' low byte */
	public static final int STATUS_ADDED = 0;
	public static final int STATUS_COMPLETE = 1;
	public static final int STATUS_NOISY = 2;
	public static final int STATUS_TIMEOUT = 3;
	/** addEnrollSamples' bits 16 and up */
	public static final int QUALITY_GOOD = 0;
	public static final int QUALITY_MOTION = 2;
	public static final int QUALITY_NO_TOUCH = 4;

	/** match() */
	public static final int MATCH = 0;
	public static final int NOT_DECIDED = 1;

	protected static final int BEFORE_R = SAMPLE_RATE / 4;
	protected static final int AFTER_R = SAMPLE_RATE * 9 / 20;
	protected static final int BEAT_LENGTH = BEFORE_R + AFTER_R;
	/** half the shortest time between two beats */
	protected static final int PEAK_RADIUS = SAMPLE_RATE * 3 / 20;
	protected static final int LEVEL_WINDOW = SAMPLE_RATE * 2;
	protected static final double PEAK_LEVEL = 0.5;
	protected static final double FLAT_DEVIATION = 10;
	protected static final double MOTION_FACTOR = 3;
	protected static final int ENROLL_BEATS = 25;
	protected static final int MATCH_BEATS = 5;
	/** how like the average beat a beat must be to count, once a few are in */
	protected static final double GOOD_BEAT_CORRELATION = 0.8;
	protected static final int TRUSTED_BEATS = 3;
	protected static final int NOISY_BEATS = 8;
	protected static final int TIMEOUT_SAMPLES = SAMPLE_RATE * 15;
	protected static final double MATCH_CORRELATION = 0.98;
	protected static final int MODEL_MAGIC = 0x48524944;

	protected static HeartIdService singleton;

	protected Beats enrollBeats = new Beats();
	protected Beats matchBeats = new Beats();
	/** the profile: the wearer's average beat over modelBeats beats, or null */
	protected double[] model;
	protected int modelBeats;

	public static synchronized HeartIdService getSingleton() {
		if (singleton == null) {
			singleton = new HeartIdService();
		}
		return singleton;
	}

	/** The service keeps nothing outside memory, so there is nothing to set up; safe to repeat. */
	public void initialize(Context context) {
	}

	public synchronized void resetModels() {
		model = null;
		modelBeats = 0;
	}

	public synchronized void resetEnrollSamples() {
		enrollBeats = new Beats();
	}

	public synchronized void resetMatchSamples() {
		matchBeats = new Beats();
	}

	/**
	 * Low byte: STATUS_ADDED, STATUS_COMPLETE once enough good beats are in, STATUS_NOISY when
	 * beat after beat is unlike the others, STATUS_TIMEOUT when no good beat came for too long.
	 * Bits 16 and up: the signal quality of the last second.
	 */
	public synchronized int addEnrollSamples(double[] samples) {
		int status = enrollBeats.add(samples);
		if (status == STATUS_ADDED && enrollBeats.count >= ENROLL_BEATS) {
			status = STATUS_COMPLETE;
		}
		return (enrollBeats.quality() << 16) | status;
	}

	public synchronized int getCollectionStatus() {
		return Math.min(100, enrollBeats.count * 100 / ENROLL_BEATS);
	}

	/**
	 * Trains the profile from the enrolment beats, adding them to a profile that was loaded. The
	 * profile stays as it was when too few beats were collected.
	 */
	public synchronized void updateModel() {
		if (enrollBeats.count < ENROLL_BEATS) {
			return;
		}
		double[] average = enrollBeats.average();
		if (model != null) {
			for (int i = 0; i < BEAT_LENGTH; i++) {
				average[i] = (model[i] * modelBeats + average[i] * enrollBeats.count) / (modelBeats + enrollBeats.count);
			}
		}
		model = average;
		modelBeats += enrollBeats.count;
	}

	public synchronized byte[] getSerializedModel() {
		if (model == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(MODEL_MAGIC);
			out.writeInt(modelBeats);
			out.writeInt(model.length);
			for (double value : model) {
				out.writeDouble(value);
			}
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public synchronized void setSerializedModel(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			if (in.readInt() != MODEL_MAGIC) {
				throw new IllegalArgumentException("Not a heartbeat profile");
			}
			int beats = in.readInt();
			double[] values = new double[in.readInt()];
			if (values.length != BEAT_LENGTH) {
				throw new IllegalArgumentException("Profile of another beat length: " + values.length);
			}
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readDouble();
			}
			model = values;
			modelBeats = beats;
		} catch (IOException e) {
			throw new IllegalArgumentException("Truncated heartbeat profile", e);
		}
	}

	public synchronized void addMatchSamples(double[] samples) {
		matchBeats.add(samples);
	}

	/**
	 * MATCH once the average of the match beats is close enough to the profile, NOT_DECIDED
	 * until then (and while there is no profile).
	 */
	public synchronized int match() {
		if (model == null || matchBeats.count < MATCH_BEATS) {
			return NOT_DECIDED;
		}
		return correlation(matchBeats.average(), model) >= MATCH_CORRELATION ? MATCH : NOT_DECIDED;
	}

	/** Pearson correlation of two beats of the same length. */
	protected static double correlation(double[] a, double[] b) {
		double[] x = normalized(a);
		double[] y = normalized(b);
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i] * y[i];
		}
		return sum / x.length;
	}

	/** The beat less its mean, over its standard deviation. */
	protected static double[] normalized(double[] beat) {
		double mean = 0;
		for (double value : beat) {
			mean += value;
		}
		mean /= beat.length;
		double deviation = 0;
		for (double value : beat) {
			deviation += (value - mean) * (value - mean);
		}
		deviation = Math.sqrt(deviation / beat.length);
		double[] result = new double[beat.length];
		for (int i = 0; i < beat.length; i++) {
			result[i] = deviation > 0 ? (beat[i] - mean) / deviation : 0;
		}
		return result;
	}

	/**
	 * The samples of one collection and the good beats found in them: an R peak is the highest
	 * sample within PEAK_RADIUS around it, at least PEAK_LEVEL of the way from the mean to the
	 * highest sample of the last LEVEL_WINDOW samples.
	 */
	protected static class Beats {
		protected double[] samples = new double[LEVEL_WINDOW * 4];
		protected int size;
		/** the next sample that may be an R peak */
		protected int next = BEFORE_R;
		protected int lastGoodBeat;
		protected int badBeats;
		protected int count;
		protected final double[] sum = new double[BEAT_LENGTH];

		protected int add(double[] values) {
			if (size + values.length > samples.length) {
				samples = Arrays.copyOf(samples, samples.length * 2);
			}
			System.arraycopy(values, 0, samples, size, values.length);
			size += values.length;

			int status = STATUS_ADDED;
			for (; next + Math.max(AFTER_R, PEAK_RADIUS) <= size; next++) {
				if (isPeak(next)) {
					status = addBeat(Arrays.copyOfRange(samples, next - BEFORE_R, next + AFTER_R));
					next += PEAK_RADIUS;
				}
			}
			if (status == STATUS_ADDED && size - lastGoodBeat > TIMEOUT_SAMPLES) {
				status = STATUS_TIMEOUT;
			}
			return status;
		}

		protected boolean isPeak(int i) {
			int from = Math.max(0, i - LEVEL_WINDOW);
			double mean = 0;
			double max = Double.NEGATIVE_INFINITY;
			for (int k = from; k < i + PEAK_RADIUS; k++) {
				mean += samples[k];
				max = Math.max(max, samples[k]);
			}
			mean /= i + PEAK_RADIUS - from;
			if (max - mean < FLAT_DEVIATION || samples[i] - mean < PEAK_LEVEL * (max - mean)) {
				return false;
			}
			for (int k = i - PEAK_RADIUS; k < i + PEAK_RADIUS; k++) {
				if (k >= 0 && samples[k] > samples[i]) {
					return false;
				}
			}
			return true;
		}

		protected int addBeat(double[] beat) {
			if (count >= TRUSTED_BEATS && correlation(beat, average()) < GOOD_BEAT_CORRELATION) {
				return ++badBeats >= NOISY_BEATS ? STATUS_NOISY : STATUS_ADDED;
			}
			badBeats = 0;
			lastGoodBeat = size;
			count++;
			for (int k = 0; k < BEAT_LENGTH; k++) {
				sum[k] += beat[k];
			}
			return STATUS_ADDED;
		}

		protected double[] average() {
			double[] average = new double[BEAT_LENGTH];
			for (int k = 0; k < BEAT_LENGTH; k++) {
				average[k] = sum[k] / count;
			}
			return average;
		}

		/** The last second: flat is no touch; far wider than the average beat is motion. */
		protected int quality() {
			int from = Math.max(0, size - SAMPLE_RATE);
			double mean = 0;
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (int k = from; k < size; k++) {
				mean += samples[k];
				min = Math.min(min, samples[k]);
				max = Math.max(max, samples[k]);
			}
			mean /= size - from;
			double deviation = 0;
			for (int k = from; k < size; k++) {
				deviation += (samples[k] - mean) * (samples[k] - mean);
			}
			if (Math.sqrt(deviation / (size - from)) < FLAT_DEVIATION) {
				return QUALITY_NO_TOUCH;
			}
			if (count >= TRUSTED_BEATS) {
				double[] average = average();
				double beatMin = Double.POSITIVE_INFINITY;
				double beatMax = Double.NEGATIVE_INFINITY;
				for (double value : average) {
					beatMin = Math.min(beatMin, value);
					beatMax = Math.max(beatMax, value);
				}
				if (max - min > MOTION_FACTOR * (beatMax - beatMin)) {
					return QUALITY_MOTION;
				}
			}
			return QUALITY_GOOD;
		}
	}
}
