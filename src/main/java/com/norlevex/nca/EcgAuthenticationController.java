/*
 * Runs an ECG-based authentication sequence for one device handle. It requests the biotemplate
 * key, decrypts the stored HeartID model with it, and feeds streamed ECG samples to HeartIdService
 * until it gets a match or a timeout. It then stops the stream, authenticates with the model's
 * auth key and synchronizes time before reporting success. Two inner callbacks registered on the
 * Nca singleton drive these steps: MyAadCallback handles key, authentication and time-sync events,
 * and MyNclCallback handles ECG, stream-stop, disconnection and error events. The state field is
 * shared by both callbacks and by the matching tasks on the static executor, and each transition
 * keys off it. A start method must run before any events are handled, and stopAuthentication
 * unregisters everything and resets the handle.
 */
package com.norlevex.nca;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.norlevex.heartid.HeartIdService;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.heartid.model.Provision;
import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventAuthentication;
import com.norlevex.ncl.NclEventBiotemplateKey;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventEcg;
import com.norlevex.ncl.NclEventEcgStop;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventInit;
import com.norlevex.ncl.NclEventSynch;
import com.norlevex.ncl.NclSk;
import com.norlevex.ncu.AadCallback;
import com.norlevex.ncu.Nca;
import com.norlevex.ncu.Nymi;
import com.norlevex.utils.CryptoUtil;
import com.norlevex.utils.FileUtil;
import com.norlevex.utils.SystemUtils;

import java.io.PrintStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * This code controls the ECG authentication flow.
 */
@SuppressLint("UseSparseArrays")
public class EcgAuthenticationController {

	/** Logging tag */
	protected static final String LOG_TAG = "Nymi NCA EcgAuthenticationController";

	/**
	 * Progress of the flow, where null means idle or reset. A full ECG run moves through
	 * STREAM_ECG, ECG_COMPLETED, AUTHENTICATING, SYNC_TIME and finally SUCCEEDED.
	 */
	public static enum State {
		STREAM_ECG,
		ECG_COMPLETED,
		ECG_FAILED,
		AUTHENTICATING,
		SYNC_TIME,
		SUCCEEDED,
		TIMEOUT,
		FAILED_AUTHENTICATING,
		NO_DEVICE,
		FAILED,
		NO_BLE,
		BLE_DISABLED,
		AIRPLANE_MODE
	}

	/**
	 * ECG authentication listener interface
	 */
	public static interface EcgAuthenticationListener {
		/**
		 * ECG authentication failed callback
		 * @param controller
		 */
		public void onAuthenticationFailed(EcgAuthenticationController controller);

		/**
		 * ECG authentication succeeded callback
		 * @param controller
		 */
		public void onAuthenticated(EcgAuthenticationController controller);

		/**
		 * Failure callback
		 * @param controller
		 */
		public void onFailure(EcgAuthenticationController controller);

		/**
		 * Disconnection callback
		 * @param controller
		 */
		public void onDisconnected(EcgAuthenticationController controller);

		/**
		 * Callback saying that authentication with the Nymi started.
		 *
		 * @param controller
		 */
		public void onStartAuthentication(EcgAuthenticationController controller);

		/**
		 * Callback saying that ECG authentication started.
		 */
		public void onStartECG(EcgAuthenticationController controller);

		/**
		 * Callback saying that ECG sampling completed.
		 * 
		 * @param controller
		 */
		public void onECGSampleCompleted(EcgAuthenticationController controller);

		/**
		 * Callback with ECG data
		 * @param controller
		 * @param samples
		 */
		public void onECG(EcgAuthenticationController controller, double[] samples);

	}

	/**
	 * Static and single-threaded, so match calls from every controller instance run one at a time,
	 * in submission order, off the callback thread.
	 */
	protected static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	/**
	 * HeartID ECG matching mode
	 */
	protected static final int MODE_ECG = 0;

	/**
	 * Authenticate with the stored key after a short ECG stream, without matching
	 */
	protected static final int MODE_PASSWORD_ONLY = 1;

	/** Wait after the first ECG samples before matching starts. */
	protected static final long ECG_WAIT_TIME_MILLIES = 3000L;

	/** After getting first ECG samples still waiting for some time. */
	protected static final long ECG_SHORT_WAIT_TIME_MILLIES = 200L;

	/** Authentication timeout. */
	protected static final int HEARTID_MATCH_TIMEOUT = 60000;

	/**
	 * Used here only to initialize HeartIdService in startECGAuthentication.
	 */
	protected Context context;

	/**
	 * Created lazily and registered on Nca. It is null whenever this controller holds no
	 * registration.
	 */
	protected NclCallback nclCallback;

	protected AadCallback aadCallback;

	protected EcgAuthenticationListener listener;
	/**
	 * Set to -1 by stopAuthentication and on disconnection. ECG, stop and disconnection events
	 * carrying any other handle are ignored.
	 */
	protected int nymiHandle;

	protected State state = null;

	protected Nca nca;

	/** HeartID start time in milliseconds */
	protected long heartIdStartTime = 0;

	/** First HeartID ECG time in milliseconds */
	protected long firstEcgTime = 0;
	/**
	 * Time of the most recent ECG event processed after the wait. It flags events arriving under 5
	 * ms apart and feeds the logged sample rate.
	 */
	protected long lastEcgTime = 0;
	/**
	 * Grows by NCL_ECG_SAMPLES_PER_EVENT for each processed event, duplicates included. It is used
	 * only for the rate log lines.
	 */
	protected long sampleCount = 0;

	/**
	 * MODE_ECG decrypts the model and matches samples. MODE_PASSWORD_ONLY streams for about 200 ms
	 * and then authenticates without matching.
	 */
	protected int mode = MODE_ECG;

	/**
	 * Stored only in MODE_ECG, when the key event arrives. authenticate(listener, handle, model)
	 * checks it to decide whether the key must be requested again.
	 */
	protected byte [] bioTemplateKey = null;

	/**
	 * Optional sample log, and each write to it is guarded by a null check.
	 */
	protected PrintStream samplesOut;

	protected HeartIdModel heartIdModel;

	protected Provision provision;

	protected byte [] heartIdModelData;

	/**
	 * Constructor for authentication
	 * @param context
	 * @param nymiHandle
	 * @param listener
	 */
	public EcgAuthenticationController(Context context, int nymiHandle, EcgAuthenticationListener listener) {
		// Only stores the arguments. No callbacks are registered until one of the start methods
		// runs.
		this.context = context;
		this.nymiHandle = nymiHandle;
        this.listener = listener;
    }

	/**
	 * Stops authentication and removes the callbacks
	 */
	public void stopAuthentication() {
		Log.d(LOG_TAG, "End heartID authentication.");
		if (nca != null) {
			// The stream is stopped only while streaming. In later states it has already been
			// stopped by the callbacks.
			if (state == State.STREAM_ECG) {
				nca.stopEcgStream(nymiHandle);
			}
			// Callbacks are removed before nca is nulled, because removal needs the instance.
			if (nclCallback != null) { nca.removeCallback(nclCallback); }
			if (aadCallback != null) { nca.removeCallback(aadCallback); }
		}
		nclCallback = null;
		aadCallback = null;
		nca = null;
		heartIdModel = null;

		closeSampleStream();
		nymiHandle = -1;
		// Resetting state to null means a later startECGAuthentication runs the full key-and-ECG
		// path rather than the FAILED_AUTHENTICATING retry branch.
		state = null;
	}

	/**
	 * Flushes and then closes the log. Any exception is logged and swallowed, so teardown callers
	 * carry on.
	 */
	protected void closeSampleStream() {
		if (samplesOut != null) {
			try {
				samplesOut.flush();
				FileUtil.safeClose(samplesOut);
				samplesOut = null;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to close sample stream, ignore the error!", e);
			}
		}
	}

    public EcgAuthenticationListener getECGAuthenticationListener() {
		return listener;
	}

	public void setECGAuthenticationListener(EcgAuthenticationListener listener) {
		this.listener = listener;
	}
	public HeartIdModel getHeartIdModel() {
		return heartIdModel;
	}

	public void setHeartIdModel(HeartIdModel heartIdModel) {
		this.heartIdModel = heartIdModel;
	}

    public void setNymiHandle(int nymiHandle) {
		this.nymiHandle = nymiHandle;
	}

	/**
	 * Start ECG authentication mode
	 * @param listener
	 * @param nymiHandle
	 * @param heartIdModel
	 * @return
	 */
	public boolean startECGAuthentication(EcgAuthenticationListener listener, int nymiHandle, HeartIdModel heartIdModel) {
		try {
			Log.d(LOG_TAG, "Start ECG authentication...");
			this.listener = listener;
			this.nymiHandle = nymiHandle;
			this.heartIdModel = heartIdModel;
			// Existing callback objects are reused, but both are passed to addCallback on every
			// call.
			if (nclCallback == null) {
				nclCallback = new MyNclCallback();
			}
			if (aadCallback == null) {
				aadCallback = new MyAadCallback();
			}

			nca = Nca.getInstance();
			nca.addCallback(nclCallback);
			nca.addCallback(aadCallback);

			// A retry after FAILED_AUTHENTICATING skips the ECG stage and goes straight to
			// authenticating with the model's auth key.
			if (state == State.FAILED_AUTHENTICATING) {
				authenticate();
			} else {
				HeartIdService heartIdService = HeartIdService.getSingleton();
				heartIdService.initialize(context);
				heartIdService.resetMatchSamples();

				// A fresh run clears the timing and key fields, so the ECG handler treats the next
				// event as the first one.
				state = null;
				heartIdStartTime = 0;
				firstEcgTime = 0;
				lastEcgTime = 0;
				sampleCount = 0;
				bioTemplateKey = null;

				mode = MODE_ECG;
				// The answer arrives as NclEventBiotemplateKey in MyAadCallback, which decrypts
				// the model and starts the stream.
				Nca.getInstance().getBiotemplateKey(this.nymiHandle);
			}
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to start Heart ID!", e);
			// On any exception both callbacks are unregistered, so no stray events reach a
			// half-started controller.
			if (nclCallback != null) {
				Nca.getInstance().removeCallback(nclCallback);
				Nca.getInstance().removeCallback(aadCallback);
				nclCallback = null;
				aadCallback = null;
			}
			closeSampleStream();
			state = null;
		}
		return false;
	}

	/**
	 * Start ECG Match mode.
	 * @param listener
	 * @param handle
	 * @param heartIdModel
	 * @return
	 */
	public boolean authenticate(EcgAuthenticationListener listener, int handle, HeartIdModel heartIdModel) {
		Log.d(LOG_TAG, "Authenticate " + handle);
		this.listener = listener;
		this.nymiHandle = handle;
		this.heartIdModel = heartIdModel;
		nca = Nca.getInstance();
		// Unlike startECGAuthentication, callbacks are registered only when they are newly created
		// here.
		if (nclCallback == null) {
			nclCallback = new MyNclCallback();
			nca.addCallback(nclCallback);
		}
		if (aadCallback == null) {
			aadCallback = new MyAadCallback();
			nca.addCallback(aadCallback);
		}

		mode = EcgAuthenticationController.MODE_PASSWORD_ONLY;
		heartIdStartTime = 0;

		// Without a stored key, the key request triggers a short password-only ECG stream that
		// leads to authenticate(). With a key already held, ECG is skipped entirely.
		if (bioTemplateKey == null) {
			if (!Nca.getInstance().getBiotemplateKey(nymiHandle)) {
				Log.e(LOG_TAG, "Unable to authenticate Nymi!");
				state = State.FAILED_AUTHENTICATING;
				if (listener != null) {
					listener.onFailure(this);
				}
				return false;
			}
		} else {
			authenticate();
		}
		return true;
	}

	public State getState() {
		return state;
	}

	public int getNymiHandle() {
		return nymiHandle;
	}

	/**
	 * Authenticate Nymi
	 */
	public void authenticate() {
		// Precondition: heartIdModel must be non-null. A true return only means the request was
		// accepted, and the outcome comes back as NclEventAuthentication.
		NclSk sk = new NclSk();
		Nymi.setKeyBytes(sk, this.heartIdModel.getAuthKey());
		if (Nca.getInstance().authenticate(nymiHandle, sk)) {
			state = State.AUTHENTICATING;
			if (listener != null) {
				listener.onStartAuthentication(this);
			}
		} else {
			Log.e(LOG_TAG, "Unable to authenticate Nymi!");
			state = State.FAILED_AUTHENTICATING;
			if (listener != null) {
				listener.onFailure(this);
			}
		}
	}


	/** NCL callback implementation for this class. */
	class MyNclCallback implements NclCallback {
		/**
		 * Dispatches on event type. Only ECG events take the lock, and error events are not
		 * filtered by handle.
		 */
		public void call(final NclEvent event, Object userObject) {
			Log.d(LOG_TAG, this.toString() + ": " + event.getClass().getName());
			if (event instanceof NclEventInit) {
				Log.d(LOG_TAG, "Init Success");

			} else if (event instanceof NclEventEcg) {
			    if (((NclEventEcg)event).handle == nymiHandle) {
					// Allocated fresh for every event, so each queued task and lastSamples keep
					// their own array.
					final double[] samples = new double[Nymi.NCL_ECG_SAMPLES_PER_EVENT];
					// Locks this callback object, which serializes concurrent ECG events. The
					// executor tasks do not take this lock.
					synchronized (this) {
						if (state == State.STREAM_ECG) {
							Log.d(LOG_TAG, "ECG received");
							// The first ECG event of a run only records the start time and clears
							// lastSamples, and its samples are discarded.
							if (heartIdStartTime == 0) {
								heartIdStartTime = System.currentTimeMillis();
								lastSamples = null;
							} else if (mode == MODE_PASSWORD_ONLY) {
								// Example: if streaming began at t and an event arrives at t+250
								// ms, state becomes ECG_COMPLETED and the stream is stopped.
								// authenticate() then follows from the NclEventEcgStop branch.
								if (System.currentTimeMillis() - heartIdStartTime > ECG_SHORT_WAIT_TIME_MILLIES) { // Wait 0.2 seconds.
									Log.d(LOG_TAG, "Authenticate Nymi");
									state = State.ECG_COMPLETED;
									if (!Nca.getInstance().stopEcgStream(nymiHandle)) {
										Log.e(LOG_TAG, "Failed to stop ECG streaming!");
										state = State.FAILED;
										if (listener != null) {
											listener.onFailure(EcgAuthenticationController.this);
										}
										stopAuthentication();
									}
								}
							} else {
								// Events in the first 3000 ms after heartIdStartTime are dropped
								// without reaching the matcher.
								if (System.currentTimeMillis() - heartIdStartTime < ECG_WAIT_TIME_MILLIES) { // Still waiting.
								} else {
									// Marks the first event past the wait, so onStartECG fires
									// once per run.
									if (firstEcgTime == 0) {
										firstEcgTime = System.currentTimeMillis();
										if (listener != null) {
											listener.onStartECG(EcgAuthenticationController.this);
										}
									}
									// Only marks the log line with '*'. It does not stop
									// processing.
									boolean skipped = (System.currentTimeMillis() - lastEcgTime) < 5;
									lastEcgTime = System.currentTimeMillis();
									sampleCount += Nymi.NCL_ECG_SAMPLES_PER_EVENT;

									if (samplesOut != null) {
										samplesOut.print(System.currentTimeMillis());
										if (skipped) {
											samplesOut.print("*" + event.hashCode() + " ");
										} else {
											samplesOut.print(" " + event.hashCode() + " ");
										}
									}

									// Check if samples are equal if so skip (callback side).
									boolean skip = lastSamples != null;
									// skip stays true only if every sample equals the previous
									// batch. The first processed batch has lastSamples null, so it
									// is never skipped.
									for (int i = 0; i < Nymi.NCL_ECG_SAMPLES_PER_EVENT; i ++) {
										samples[i] = ((NclEventEcg)event).getSamples(i);
										if (skip && lastSamples[i] != samples[i]) {
											skip = false;
										}
										if (samplesOut != null) {
											samplesOut.print(samples[i]);
											samplesOut.print(' ');
										}
									}

									if (skip) {
										if (samplesOut != null) {
											samplesOut.print(" skipped");
											samplesOut.print('\n');
										}
									} else {
										if (samplesOut != null) {
											samplesOut.print('\n');
										}
										lastSamples = samples;
										if (listener != null) {
											// Delivered on the main looper. listener is read again
											// inside because it may be reassigned in the meantime.
											SystemUtils.runOnMainLooper(new Runnable() {
												@Override
												public void run() {
													if (listener != null) listener.onECG(EcgAuthenticationController.this, samples);
												}
											});
										}
										// Matching runs on the executor. state is checked again
										// because the stream may have ended between queueing and
										// running.
										executor.execute(new Runnable() {
											@Override
											public void run() {
												if (state == State.STREAM_ECG) {
													HeartIdService heartIdService = HeartIdService.getSingleton();
													try {
														Log.d(LOG_TAG, "Adding matching samples..");
														heartIdService.addMatchSamples(samples);
														int match = heartIdService.match();
														// Any result other than a match or not decided yet
														// is ignored.
														switch (match) {
															case HeartIdService.MATCH: {
																// Rate is samples per second. For example, 1500
																// samples with lastEcgTime 6000 ms after
																// firstEcgTime logs 250.
																Log.d(LOG_TAG, "ECG match successful, rate: " + ((double) sampleCount) / ((double) (lastEcgTime - firstEcgTime) / 1000.0));
																state = State.ECG_COMPLETED;
																closeSampleStream();
																// If the stop succeeds, state stays ECG_COMPLETED,
																// and the NclEventEcgStop branch continues with
																// authenticate().
																if (!Nca.getInstance().stopEcgStream(nymiHandle)) {
																	Log.e(LOG_TAG, "Failed to stop ECG streaming!");
																	state = State.FAILED_AUTHENTICATING;
																	if (listener != null) {
																		listener.onFailure(EcgAuthenticationController.this);
																	}
																}
															}
															break;
															case HeartIdService.NOT_DECIDED:
																// Measured from heartIdStartTime, so the 3000 ms
																// wait counts toward the 60000 ms limit. A
																// NOT_DECIDED result at start+60001 ms times out.
																if (System.currentTimeMillis() - heartIdStartTime > HEARTID_MATCH_TIMEOUT) {
																	Log.d(LOG_TAG, "Match ECG timeout, rate: " + ((double) sampleCount) / ((double) (lastEcgTime - firstEcgTime) / 1000.0));
																	state = State.TIMEOUT;
																	closeSampleStream();
																	if (!Nca.getInstance().stopEcgStream(nymiHandle)) {
																		Log.e(LOG_TAG, "Failed to stop ECG streaming!");
																		state = State.FAILED_AUTHENTICATING;
																		if (listener != null) {
																			listener.onFailure(EcgAuthenticationController.this);
																		}
																		stopAuthentication();
																	} else {
																		// A timeout is reported through
																		// onAuthenticationFailed, and the callbacks remain
																		// registered.
																		state = State.TIMEOUT;
																		if (listener != null) {
																			listener.onAuthenticationFailed(EcgAuthenticationController.this);
																		}
																	}
																}
																Log.d(LOG_TAG, "Match ECG not completed.");
																break;
															// Any other match result leaves the stream running
															// for the next batch.
															default:
																break;
														}
													} catch (Exception e) {
														Log.e(LOG_TAG, "Unable to add enrollment samples!", e);
													}
												}
											}
										});
									}
								}
							}
						}
					}
				}
			} else if (event instanceof NclEventEcgStop) {
				if (((NclEventEcgStop)event).handle == nymiHandle) {
					// Acts only on ECG_COMPLETED, so stops issued during teardown, where state is
					// null, do not start authentication. authenticate() runs before
					// onECGSampleCompleted is delivered.
					if (state == State.ECG_COMPLETED) {
						Log.d(LOG_TAG, "Stopped ECG streaming.");
						authenticate();
						if (listener != null) {
							listener.onECGSampleCompleted(EcgAuthenticationController.this);
						}
					}
				}
			} else if (event instanceof NclEventDisconnection) {
				if (((NclEventDisconnection)event).handle == nymiHandle) {
					Log.e(LOG_TAG, "NCL disconnected!");
					// Any disconnection of this handle ends the flow. It is reported as onFailure
					// during streaming or authenticating, and as onDisconnected otherwise.
					nymiHandle = -1;
					if (state == State.STREAM_ECG || state == State.AUTHENTICATING) {

						if (state == State.STREAM_ECG) {
							state = State.FAILED;
						} else {
							state = State.FAILED_AUTHENTICATING;
						}
						if (listener != null) {
							listener.onFailure(EcgAuthenticationController.this);
						}
						stopAuthentication();
					} else {
						if (listener != null) {
							listener.onDisconnected(EcgAuthenticationController.this);
						}
						stopAuthentication();
					}
				}
			} else if (event instanceof NclEventError) {
				Log.e(LOG_TAG, "NCL failed: " + ((NclEventError)event).code + ", " + Ncl.getErrorCode());
				// Any error fails and tears down the flow, with FAILED when streaming and
				// FAILED_AUTHENTICATING in all other states.
				if (state == State.STREAM_ECG) {
					state = State.FAILED;
				} else {
					state = State.FAILED_AUTHENTICATING;
				}
				if (listener != null) {
					listener.onFailure(EcgAuthenticationController.this);
				}
				stopAuthentication();
			}
		}
	}



	/** AAD callback implementation for this class. */
	class MyAadCallback implements  AadCallback {
		/**
		 * Handles the key, authentication and time-sync results requested elsewhere in this class.
		 */
		public void call(NclEvent event, Object userObject) {
			Log.d(LOG_TAG, this.toString() + ": " + event.getClass().getName());
			if (event instanceof NclEventBiotemplateKey) {
				// SUCCEEDED holds only briefly, because STREAM_ECG or FAILED replaces it before
				// this branch returns.
				state = State.SUCCEEDED;
				try {
					// In password-only mode the key is neither stored nor used, and the stream
					// serves only for the short wait.
					if (mode != MODE_PASSWORD_ONLY) {
						bioTemplateKey = Nymi.getKeyBytes(((NclEventBiotemplateKey) event).getKey());
						Log.d(LOG_TAG, "NCL bio template returned.");
						byte [] encryptedModel = heartIdModel.getData();
						HeartIdService heartIdService = HeartIdService.getSingleton();
						heartIdService.resetModels();
						heartIdService.resetMatchSamples();
						// If decryption fails, it throws into the catch block below, which reports
						// FAILED through onFailure.
						heartIdService.setSerializedModel(CryptoUtil.decrypt(encryptedModel, bioTemplateKey));
					}

					if (!Nca.getInstance().startEcgStream(nymiHandle)) {
						Log.e(LOG_TAG, "Failed to start ECG streaming!");
						state = State.FAILED;
						if (listener != null) {
							listener.onFailure(EcgAuthenticationController.this);
						}
					} else {
						state = State.STREAM_ECG;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Failed to process BioTemplate", e);
					state = State.FAILED;
					if (listener != null) {
						listener.onFailure(EcgAuthenticationController.this);
					}
				}
			} else if (event instanceof NclEventAuthentication) {
				Log.d(LOG_TAG, "Nymi authenticated.");
				// Time sync is requested 1000 ms after authentication succeeds, and its result
				// arrives as NclEventSynch.
				SystemUtils.runSequentialTaskAfterMillies(new Runnable() {
					@Override
					public void run() {
						if (Nca.getInstance().syncTime(nymiHandle)) {
							state = State.SYNC_TIME;
						} else {
							Log.e(LOG_TAG, "Failed to synchronize time with Nymi!");
							state = State.FAILED;
							if (listener != null) {
								listener.onFailure(EcgAuthenticationController.this);
							}
						}
					}
				}, 1000L);

			} else if (event instanceof NclEventSynch) {
				Log.d(LOG_TAG, "Nymi time synchronized.");
				// This is the end of a successful run. The callbacks stay registered until
				// stopAuthentication is called.
				state = State.SUCCEEDED;
				if (listener != null) {
					listener.onAuthenticated(EcgAuthenticationController.this);
				}
			}
		}
	}

    /**
     * Last non-duplicate ECG batch, compared against each new batch to drop repeats.
     */
    double [] lastSamples = null;

}
