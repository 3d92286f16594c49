/*
 * Simulates one band together with the library's side of it in static state that the class lock
 * guards. Tests shape the band through reset, setWearer, setFingerOn, addNea and dropLink, while
 * ShadowNcl and ShadowNclAndroid route the app's library calls into the package-private methods.
 * Each call changes the band's state and builds its events, and payload writes each one into a
 * 512-byte buffer behind its code byte. post then schedules delivery 50 ms later on the single
 * daemon thread, so events arrive after the call has returned and in the order they were posted;
 * init creates that thread, so it must run before any call that sends an event, and finish leaves
 * it running. A refused call records its code for getErrorCode, sends an error event and still
 * returns true, and the ECG stream sends one sample event every 5 * 1000000 / 250 = 20000 µs until
 * it is stopped, the link drops or the band is reset.
 */
package com.norlevex.band;

import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclAndroid;
import com.norlevex.ncl.NclErrorCode;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventAgreement;
import com.norlevex.ncl.NclEventAuthentication;
import com.norlevex.ncl.NclEventBiotemplateKey;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventDiscovery;
import com.norlevex.ncl.NclEventEcg;
import com.norlevex.ncl.NclEventEcgStart;
import com.norlevex.ncl.NclEventEcgStop;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventFind;
import com.norlevex.ncl.NclEventFirmwareVersion;
import com.norlevex.ncl.NclEventNea;
import com.norlevex.ncl.NclEventNeas;
import com.norlevex.ncl.NclEventPrg;
import com.norlevex.ncl.NclEventProvision;
import com.norlevex.ncl.NclEventRevocation;
import com.norlevex.ncl.NclEventStatus;
import com.norlevex.ncl.NclEventSynch;
import com.norlevex.ncl.NclEventUpdateFirmwareProgress;
import com.norlevex.ncl.NclEventUpdatedFirmware;
import com.norlevex.ncl.NclEventValidation;
import com.norlevex.ncl.NclFirmwareVersion;
import com.norlevex.ncl.NclId;
import com.norlevex.ncl.NclNea;
import com.norlevex.ncl.NclPrg;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncl.NclProvisionKey;
import com.norlevex.ncl.NclSk;
import com.norlevex.ncl.NclStatus;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the band and the native NCL library that talks to it: one band simulated in
 * memory (no GATT traffic). Each call of the library queues the events it causes on the band's
 * own thread, which hands them to Ncl.performCallback and Ncl.performAadCallback as the native
 * library does: byte 0 the event code, then the event's fields as its serialize writes them.
 */
public class Band {

	/** The band's NCL handle, as the library hands it out when it sees the band. */
	public static final int HANDLE = 1;
	public static final int RSSI = -55;
	/** ECG samples per second, five to an event. */
	public static final int ECG_SAMPLE_RATE = 250;
	public static final int EVENT_SIZE = 512;
	protected static final long EVENT_DELAY_MILLIES = 50;
	protected static final int UPDATE_PROGRESS_STEPS = 4;

	protected static final Random random = new Random();
	protected static ScheduledExecutorService thread;

	// the library's side
	protected static int behaviorHandle = -1;
	protected static int aadBehaviorHandle = -1;
	protected static String sessionName;
	protected static boolean inited;
	protected static int errorCode;

	// the band's side
	protected static final List<byte[][]> provisions = new ArrayList<byte[][]>();
	protected static final List<NclNea> neas = new ArrayList<NclNea>();
	protected static byte[] firmwareVersion;
	protected static byte[] prg;
	protected static byte[][] connectedProvision;
	protected static boolean authenticated;
	protected static Heart heart;
	protected static boolean fingerOn;
	protected static ScheduledFuture<?> ecgStream;

	static {
		reset();
	}

	/** A new band: no provisions or apps, firmware 2015-09-01 with loader 19dcaf, wearer 1. */
	public static synchronized void reset() {
		provisions.clear();
		neas.clear();
		firmwareVersion = new byte[] {0x20, 0x15, 0x09, 0x01, 0x19, (byte) 0xdc, (byte) 0xaf};
		prg = null;
		connectedProvision = null;
		authenticated = false;
		heart = new Heart(1);
		fingerOn = true;
		stopEcg();
	}

	/** Puts another wearer on the band: the seed shapes the wearer's heartbeat. */
	public static synchronized void setWearer(long seed) {
		heart = new Heart(seed);
	}

	/** Takes the finger off the band (a flat line, but for a little noise) or puts it back. */
	public static synchronized void setFingerOn(boolean on) {
		fingerOn = on;
	}

	/** Provisions another app on the band, as another phone app would. */
	public static synchronized NclId addNea(String name) {
		return addNea(randomBytes(16), name);
	}

	protected static NclId addNea(byte[] id, String name) {
		NclNea nea = new NclNea();
		nea.setId(toId(id));
		nea.setName(name);
		neas.add(nea);
		return nea.getId();
	}

	/** The link drops: the band disconnects. */
	public static synchronized void dropLink() {
		disconnect(HANDLE);
	}

	public static synchronized int getNeaCount() {
		return neas.size();
	}

	public static synchronized int getProvisionCount() {
		return provisions.size();
	}

	public static synchronized byte[] getFirmwareVersion() {
		return firmwareVersion.clone();
	}

	// the library: session

	static synchronized boolean init(int behavior, String name) {
		behaviorHandle = behavior;
		sessionName = name;
		if (thread == null) {
			thread = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "band");
				t.setDaemon(true);
				return t;
			});
		}
		inited = ReflectionHelpers.callStaticMethod(NclAndroid.class, "nclSInit");
		return inited;
	}

	static synchronized boolean finish() {
		stopEcg();
		boolean finished = ReflectionHelpers.callStaticMethod(NclAndroid.class, "nclSFinish");
		inited = !finished;
		return finished;
	}

	static synchronized boolean isInited() {
		return inited;
	}

	static synchronized void setAadBehavior(int behavior) {
		aadBehaviorHandle = behavior;
	}

	static synchronized int getErrorCode() {
		return errorCode;
	}

	/** NclAndroid's own events (its Init) go to the behavior given to init. */
	static void fromAndroid(final byte[] payload) {
		post(() -> deliver("performCallback", behaviorHandle, payload));
	}

	// the library: scanning and connecting

	static synchronized boolean startDiscovery() {
		startScan();
		send(event(new NclEventDiscovery(), d -> { d.handle = HANDLE; d.rssi = RSSI; }), 6);
		return true;
	}

	static synchronized boolean stopScan() {
		ReflectionHelpers.callStaticMethod(NclAndroid.class, "nclSStopScan");
		return true;
	}

	static synchronized boolean startFinding(NclProvision[] wanted) {
		startScan();
		for (NclProvision provision : wanted) {
			final byte[][] held = findProvision(provision);
			if (held != null) {
				NclEventFind find = new NclEventFind();
				find.handle = HANDLE;
				find.rssi = RSSI;
				find.connectable = true;
				find.setProvisionId(toId(held[0]));
				send(find, 7);
				break;
			}
		}
		return true;
	}

	static synchronized boolean agree(int handle) {
		if (handle != HANDLE) {
			return error(handle, NclErrorCode.NCL_ERROR_INVALID_HANDLE);
		}
		connect(null);
		NclEventAgreement agreement = new NclEventAgreement();
		agreement.handle = HANDLE;
		// a random pattern that lights at least one LED
		int pattern = 1 + random.nextInt((1 << agreement.lengthLeds()[1]) - 1);
		for (int i = 0; i < agreement.lengthLeds()[1]; i++) {
			agreement.setLeds(0, i, (pattern & (1 << i)) != 0);
		}
		send(agreement, 9);
		return true;
	}

	static synchronized boolean provision(int handle) {
		if (handle != HANDLE) {
			return error(handle, NclErrorCode.NCL_ERROR_INVALID_HANDLE);
		}
		// id, key and biotemplate key
		byte[][] provision = {randomBytes(16), randomBytes(16), randomBytes(16)};
		provisions.add(provision);
		// the app that provisions the band is known to it by the provision's id
		addNea(provision[0], sessionName);
		connectedProvision = provision;
		NclEventProvision event = new NclEventProvision();
		event.handle = HANDLE;
		NclProvision nclProvision = new NclProvision();
		nclProvision.setId(toId(provision[0]));
		NclProvisionKey key = new NclProvisionKey();
		for (int i = 0; i < key.length(); i++) {
			key.set(i, provision[1][i]);
		}
		nclProvision.setKey(key);
		event.setProvision(nclProvision);
		send(event, 10);
		disconnect(HANDLE);
		return true;
	}

	static synchronized boolean validate(int handle) {
		if (handle != HANDLE || connectedProvision == null) {
			return error(handle, NclErrorCode.NCL_ERROR_INVALID_HANDLE);
		}
		connect(connectedProvision);
		send(event(new NclEventValidation(), v -> v.handle = HANDLE), 11);
		return true;
	}

	static synchronized boolean disconnect(int handle) {
		stopEcg();
		authenticated = false;
		send(event(new NclEventDisconnection(), d -> d.handle = handle), 12);
		return true;
	}

	// the library: what a connected band answers

	static synchronized boolean getFirmwareVersion(int handle) {
		NclEventFirmwareVersion event = new NclEventFirmwareVersion();
		event.handle = handle;
		NclFirmwareVersion version = new NclFirmwareVersion();
		for (int i = 0; i < firmwareVersion.length; i++) {
			version.set(i, firmwareVersion[i]);
		}
		event.setVersion(version);
		send(event, 40);
		return true;
	}

	static synchronized boolean prg(int handle) {
		prg = randomBytes(16);
		NclEventPrg event = new NclEventPrg();
		event.handle = handle;
		NclPrg value = new NclPrg();
		for (int i = 0; i < value.length(); i++) {
			value.set(i, prg[i]);
		}
		event.setValue(value);
		send(event, 38);
		return true;
	}

	static synchronized boolean getBiotemplateKey(int handle) {
		if (connectedProvision == null) {
			return error(handle, NclErrorCode.NCL_ERROR_WRONG_STATE);
		}
		NclEventBiotemplateKey event = new NclEventBiotemplateKey();
		event.handle = handle;
		NclSk key = new NclSk();
		for (int i = 0; i < key.length(); i++) {
			key.set(i, connectedProvision[2][i]);
		}
		event.setKey(key);
		sendAad(event, 7);
		return true;
	}

	static synchronized boolean authenticate(int handle, NclSk sk) {
		byte[] key = new byte[sk.length()];
		for (int i = 0; i < key.length; i++) {
			key[i] = sk.get(i);
		}
		if (prg == null || !Arrays.equals(prg, key)) {
			return error(handle, NclErrorCode.NCL_ERROR_MISMATCH);
		}
		authenticated = true;
		sendAad(event(new NclEventAuthentication(), a -> a.handle = handle), 1);
		return true;
	}

	static synchronized boolean getStatus(int handle) {
		NclEventStatus event = new NclEventStatus();
		event.handle = handle;
		event.status = authenticated ? NclStatus.NCL_STATUS_AUTHENTICATED : NclStatus.NCL_STATUS_UNAUTHENTICATED;
		sendAad(event, 8);
		return true;
	}

	static synchronized boolean synchTime(int handle) {
		sendAad(event(new NclEventSynch(), s -> s.handle = handle), 9);
		return true;
	}

	static synchronized boolean clearProvisions(int handle) {
		provisions.clear();
		return true;
	}

	static synchronized boolean neas(int handle) {
		NclEventNeas event = new NclEventNeas();
		event.handle = handle;
		event.neas = neas.size();
		sendAad(event, 4);
		return true;
	}

	static synchronized boolean nea(int index, int handle) {
		if (index < 0 || index >= neas.size()) {
			return error(handle, NclErrorCode.NCL_ERROR_BAD_VALUE);
		}
		NclEventNea event = new NclEventNea();
		event.handle = handle;
		event.setNea(neas.get(index));
		sendAad(event, 5);
		return true;
	}

	static synchronized boolean revokeNea(int handle, NclId id) {
		for (NclNea nea : neas) {
			if (Arrays.equals(toBytes(nea.getId()), toBytes(id))) {
				neas.remove(nea);
				sendAad(event(new NclEventRevocation(), r -> r.handle = handle), 6);
				return true;
			}
		}
		return error(handle, NclErrorCode.NCL_ERROR_BAD_VALUE);
	}

	/**
	 * Sends the progress of the BLE image, then of the MCU image, by index; the band then takes
	 * the version that leads the BLE image and restarts.
	 */
	static synchronized boolean updateFirmware(final int handle, byte[] ble, byte[] mcu) {
		if (ble == null || mcu == null || ble.length < firmwareVersion.length) {
			return error(handle, NclErrorCode.NCL_ERROR_BAD_VALUE);
		}
		for (byte[] image : new byte[][] {ble, mcu}) {
			for (int step = 0; step <= UPDATE_PROGRESS_STEPS; step++) {
				NclEventUpdateFirmwareProgress progress = new NclEventUpdateFirmwareProgress();
				progress.handle = handle;
				progress.sendingBle = image == ble;
				progress.index = image.length * step / UPDATE_PROGRESS_STEPS;
				sendAad(progress, 2);
			}
		}
		firmwareVersion = Arrays.copyOf(ble, firmwareVersion.length);
		sendAad(event(new NclEventUpdatedFirmware(), u -> u.handle = handle), 3);
		disconnect(handle);
		return true;
	}

	static synchronized boolean startEcgStream(final int handle) {
		stopEcg();
		send(event(new NclEventEcgStart(), s -> s.handle = handle), 13);
		final long period = 5 * 1000000L / ECG_SAMPLE_RATE;
		ecgStream = thread.scheduleAtFixedRate(() -> {
			NclEventEcg ecg = new NclEventEcg();
			ecg.handle = handle;
			synchronized (Band.class) {
				for (int i = 0; i < ecg.lengthSamples(); i++) {
					ecg.setSamples(i, fingerOn ? heart.next() : random.nextInt(5) - 2);
				}
			}
			deliver("performCallback", behaviorHandle, payload(ecg, 14));
		}, EVENT_DELAY_MILLIES * 1000, period, TimeUnit.MICROSECONDS);
		return true;
	}

	static synchronized boolean stopEcgStream(int handle) {
		if (stopEcg()) {
			send(event(new NclEventEcgStop(), s -> s.handle = handle), 15);
		}
		return true;
	}

	// the band's workings

	protected static void startScan() {
		ReflectionHelpers.callStaticMethod(NclAndroid.class, "nclSStartScan");
	}

	protected static void connect(byte[][] provision) {
		connectedProvision = provision;
		authenticated = false;
	}

	protected static boolean stopEcg() {
		if (ecgStream == null) {
			return false;
		}
		ecgStream.cancel(false);
		ecgStream = null;
		return true;
	}

	protected static byte[][] findProvision(NclProvision provision) {
		for (byte[][] held : provisions) {
			if (Arrays.equals(held[0], toBytes(provision.getId()))) {
				byte[] key = new byte[provision.getKey().length()];
				for (int i = 0; i < key.length; i++) {
					key[i] = provision.getKey().get(i);
				}
				if (Arrays.equals(held[1], key)) {
					return held;
				}
			}
		}
		return null;
	}

	protected static boolean error(int handle, NclErrorCode code) {
		errorCode = code.i();
		NclEventError error = new NclEventError();
		error.handle = handle;
		error.code = code;
		send(error, 4);
		return true;
	}

	protected static void send(NclEvent event, int code) {
		final byte[] payload = payload(event, code);
		post(() -> deliver("performCallback", behaviorHandle, payload));
	}

	protected static void sendAad(NclEvent event, int code) {
		final byte[] payload = payload(event, code);
		post(() -> deliver("performAadCallback", aadBehaviorHandle, payload));
	}

	protected static void post(Runnable runnable) {
		thread.schedule(runnable, EVENT_DELAY_MILLIES, TimeUnit.MILLISECONDS);
	}

	protected static byte[] payload(NclEvent event, int code) {
		byte[] payload = new byte[EVENT_SIZE];
		payload[0] = (byte) code;
		ReflectionHelpers.callInstanceMethod(event, "serialize", ClassParameter.from(int.class, 1),
				ClassParameter.from(byte[].class, payload), ClassParameter.from(int.class, 1));
		return payload;
	}

	protected static void deliver(String method, int behavior, byte[] payload) {
		ReflectionHelpers.callStaticMethod(Ncl.class, method, ClassParameter.from(int.class, behavior),
				ClassParameter.from(byte[].class, payload));
	}

	interface Setter<T> {
		void set(T event);
	}

	protected static <T extends NclEvent> T event(T event, Setter<T> setter) {
		setter.set(event);
		return event;
	}

	protected static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	protected static NclId toId(byte[] bytes) {
		NclId id = new NclId();
		for (int i = 0; i < bytes.length; i++) {
			id.set(i, bytes[i]);
		}
		return id;
	}

	protected static byte[] toBytes(NclId id) {
		byte[] bytes = new byte[id.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = id.get(i);
		}
		return bytes;
	}

	/**
	 * A wearer's heartbeat: P, Q, R, S and T waves (gaussians) whose places, widths, heights and
	 * rate follow the seed, with a little beat-to-beat variation and noise.
	 */
	public static class Heart {
		protected static final double GAIN = 1000;
		protected final Random noise;
		protected final double[][] waves; // offset from R (s), width (s), height
		protected final double beatSeconds;
		protected double beatStart;
		protected double currentBeat;
		protected long sample;

		public Heart(long seed) {
			Random shape = new Random(seed);
			noise = new Random(seed * 31 + 7);
			beatSeconds = 60.0 / (55 + 35 * shape.nextDouble());
			waves = new double[][] {
				{-0.16 - 0.08 * shape.nextDouble(), 0.02 + 0.03 * shape.nextDouble(), 0.08 + 0.2 * shape.nextDouble()},
				{-0.02 - 0.02 * shape.nextDouble(), 0.006 + 0.01 * shape.nextDouble(), -0.05 - 0.3 * shape.nextDouble()},
				{0, 0.008 + 0.01 * shape.nextDouble(), 1},
				{0.02 + 0.03 * shape.nextDouble(), 0.008 + 0.015 * shape.nextDouble(), -0.1 - 0.5 * shape.nextDouble()},
				{0.18 + 0.14 * shape.nextDouble(), 0.03 + 0.05 * shape.nextDouble(), (shape.nextDouble() < 0.25 ? -1 : 1) * (0.1 + 0.4 * shape.nextDouble())},
			};
			currentBeat = beatSeconds;
		}

		/** The next sample, at ECG_SAMPLE_RATE samples a second. */
		public int next() {
			double t = (double) sample++ / ECG_SAMPLE_RATE;
			if (t - beatStart >= currentBeat) {
				beatStart += currentBeat;
				currentBeat = beatSeconds * (0.96 + 0.08 * noise.nextDouble());
			}
			// R sits 0.3 s into each beat, with the neighbouring beats' waves added in
			double value = 0;
			for (double r = beatStart - currentBeat; r <= beatStart + currentBeat; r += currentBeat) {
				double x = t - (r + 0.3);
				for (double[] wave : waves) {
					double d = (x - wave[0]) / wave[1];
					value += wave[2] * Math.exp(-0.5 * d * d);
				}
			}
			return (int) Math.round(GAIN * (value + 0.02 * noise.nextGaussian()));
		}
	}
}
