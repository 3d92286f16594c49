/*
 * Drives heart-signal enrolment and enhancement for one connected device. It streams ECG batches,
 * trains a model in HeartIdService, and then protects the serialized model with a key fetched from
 * the device. Two callback objects registered on the Nca instance move the shared `state` field
 * through the stages, and the listener is told of progress or failure. For a new model the events
 * arrive in this order: ECG batches, stream stop, PRG, biotemplate key, authentication.
 * Enhancement starts at the key step and decrypts the stored model before streaming begins. Fields
 * are read and written from the event thread, the executor thread, the main looper and sequential
 * tasks.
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
import com.norlevex.ncl.NclEventPrg;
import com.norlevex.ncu.AadCallback;
import com.norlevex.ncu.Nca;
import com.norlevex.ncu.Nymi;
import com.norlevex.utils.CryptoUtil;
import com.norlevex.utils.FileUtil;
import com.norlevex.utils.SystemUtils;

import java.io.PrintStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@SuppressLint("UseSparseArrays")
public class EnrolEcgController {
	protected static final String LOG_TAG = "Nymi NCA EnrollEcgController";
	/**
	 * Shared by every instance and has a single thread, so sample batches from all controllers are
	 * added to the model one at a time, in the order they are submitted.
	 */
	protected static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	/**
	 * Warm-up after the first ECG event during which batches are ignored; it is measured from
	 * heartIdStartTime.
	 */
	protected static final long ECG_WAIT_TIME_MILLIES = 3000;
	/**
	 * Quality is reported only once this many milliseconds have passed since heartIdStartTime, so
	 * the noisy start of a stream is not reported.
	 */
	protected static final long ECG_QUALITY_REPORT_DELAY_MILLIES = 6000;
	protected static final long ECG_MIN_SAMPLE_INTERVAL_MILLIES = 0;

	protected Context context;
	/**
	 * Stays null until a start method runs, and is reset to null after stopEnrollment or a start
	 * that throws.
	 */
	protected State state = null;
	/**
	 * When true, a heartIdModelData value that is already present does not end the stream early;
	 * samples keep training the decrypted model.
	 */
	protected boolean enhance = false;
	/**
	 * Set to -1 on disconnection, so later events carrying the old handle are ignored.
	 */
	protected int nymiHandle = -1;
	protected EcgEnrolListener listener;
	/**
	 * A value of 0 means no ECG event has arrived since startEcgStreaming; the first event sets it
	 * and starts the warm-up.
	 */
	protected long heartIdStartTime = 0;
	protected long firstEcgTime = 0;
	protected long lastEcgTime = 0;
	protected long sampleCount = 0;
	/**
	 * The previous accepted batch; a new batch equal to it element by element is dropped.
	 */
	protected double[] lastSamples = null;
	PrintStream samplesOut;
	protected Nca nca;
	protected NclCallback nclCallback;
	protected AadCallback aadCallback;
	protected HeartIdService service;
	protected Provision provision;
	protected HeartIdModel heartIdModel;
	/**
	 * The unencrypted serialized trained model; it is cleared after authentication and in
	 * stopEnrollment.
	 */
	protected byte[] heartIdModelData;
	protected byte[] biotemplateKey;
	protected double ecgPercent;
	/**
	 * Reset to null for each stream, so the first classified quality is always reported to the
	 * listener.
	 */
	protected ECGSignalQuality ecgSignalQuality;

	public enum ECGSignalQuality {
		OK,MOTION_NOISE,NO_TOUCH_NOISE,DRY_SKIN_NOISE,UNCLASSIFIED_NOISE
	}

	public enum State {
		STREAM_ECG,ECG_COMPLETED,GET_PRG,GET_BIOTEMPLATE_KEY,BIOTEMPLATE_KEY_RETRIEVED,AUTHENTICATED,
		FAILED_AUTHENTICATING,SUCCEEDED,NO_DEVICE,FAILED,NO_BLE,BLE_DISABLED,AIRPLANE_MODE
	}

	/**
	 * Only onECG is posted to the main looper; the other methods run on whichever thread raised
	 * the event, including the executor thread.
	 */
	public interface EcgEnrolListener {
		public void onStartECG(EnrolEcgController controller);
		public void onECG(EnrolEcgController controller,double[] samples,double percent);
		public void onECGSampleCompleted(EnrolEcgController controller);
		public void onHeartIdCompleted(EnrolEcgController controller);
		public void onHeartIdFailed(EnrolEcgController controller,boolean noisy);
		public void onECGQuality(EnrolEcgController controller,ECGSignalQuality signalQuality);
		public void onDisconnected(EnrolEcgController controller);
		public void onNymiEnrolled(EnrolEcgController controller);
		public void onNymiAuthenticated(EnrolEcgController controller);
		public void onFailure(EnrolEcgController controller);
	}

	public EnrolEcgController(Context context,EcgEnrolListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public EcgEnrolListener getECGEnrollListener() {
		return listener;
	}

	public void setECGEnrollListener(EcgEnrolListener listener) {
		this.listener = listener;
	}

	/**
	 * Resets the service's models and samples, registers both callbacks and starts streaming at
	 * once. It returns false only when something throws, and then it unregisters the callbacks and
	 * clears the state.
	 */
	public boolean startECGEnrollment(EcgEnrolListener listener,final int nymiHandle,final HeartIdModel providedModel,Provision provision) {
		boolean success;

		try {
			this.listener = listener;
			this.nymiHandle = nymiHandle;
			this.heartIdModel = providedModel;
			this.provision = provision;

			service = HeartIdService.getSingleton();
			service.initialize(context);
			service.resetModels();
			service.resetEnrollSamples();

			// Register callbacks
			if (nclCallback == null) {
				nclCallback = new MyNclCallback();
			}
			if (aadCallback == null) {
				aadCallback = new MyAadCallback();
			}

			// Clearing this matters because the same controller may have run an enhancement
			// before.
			enhance = false;
			nca = Nca.getInstance();
			nca.addCallback(nclCallback);
			nca.addCallback(aadCallback);

			startEcgStreaming();
			success = true;
		} catch (Throwable t) {
			success = false;
			Log.e(LOG_TAG,"Unable to start Heart ID!",t);

			// Unregister callbacks
			if (nclCallback != null) {
				nca.removeCallback(nclCallback);
			}
			if (aadCallback != null) {
				nca.removeCallback(aadCallback);
			}
			closeSampleStream();

			state = null;
			nclCallback = null;
			aadCallback = null;
		}
		return success;
	}

	/**
	 * Takes the provision from the model and does not stream yet. Streaming begins only when the
	 * key event arrives and the stored model has been decrypted. A refused key request still
	 * returns true, with state FAILED and onFailure already called.
	 */
	public boolean startECGEnhancement(EcgEnrolListener listener,final int nymiHandle,final HeartIdModel providedModel) {
		boolean success;

		try {
			this.listener = listener;
			this.nymiHandle = nymiHandle;
			this.heartIdModel = providedModel;
			this.provision = providedModel.getProvision();

			service = HeartIdService.getSingleton();
			service.initialize(context);
			service.resetModels();
			service.resetEnrollSamples();

			// Register callbacks
			if (nclCallback == null) {
				nclCallback = new MyNclCallback();
			}
			if (aadCallback == null) {
				aadCallback = new MyAadCallback();
			}

			enhance = true;
			nca = Nca.getInstance();
			nca.addCallback(nclCallback);
			nca.addCallback(aadCallback);

			if (!nca.getBiotemplateKey(this.nymiHandle)) {
				Log.e(LOG_TAG,"Failed to get BioTemplateKey!");
				state = State.FAILED;

				if (listener != null) {
					listener.onFailure(this);
				}
			} else {
				Log.d(LOG_TAG,"Retrieving Biotemplate key");
				state = State.GET_BIOTEMPLATE_KEY;
			}
			success = true;
		} catch (Throwable t) {
			success = false;
			Log.e(LOG_TAG,"Unable to start Heart ID!",t);

			// Unregister callbacks
			if (nclCallback != null) {
				nca.removeCallback(nclCallback);
			}
			if (aadCallback != null) {
				nca.removeCallback(aadCallback);
			}

			state = null;
			nclCallback = null;
			aadCallback = null;
		}
		return success;
	}

	class MyNclCallback implements NclCallback {
		/**
		 * Runs either on the executor thread once training completes (true) or on the event thread
		 * when model data already exists (false). In both cases it stops the stream and reports
		 * success only when model bytes exist.
		 */
		protected void handleECGComplete(boolean shallUpdateTrainedModel) {
			// Samples per second over the streaming window; for example, 2500 samples with
			// firstEcgTime 10000 and lastEcgTime 20000 gives 250.0.
			Log.d(LOG_TAG,"Enroll ECG samples completed, rate: "+(sampleCount/(((double)(lastEcgTime-firstEcgTime))/1000.0)));
			state = State.ECG_COMPLETED;
			closeSampleStream();
			ecgPercent = 100;

			if (shallUpdateTrainedModel) {
				// Updating HeartId model ...
				try {
					Log.d(LOG_TAG,"Update model ...");
					service.updateModel();
					Log.d(LOG_TAG,"Retrieve trained model ...");
					heartIdModelData = service.getSerializedModel();
					Log.d(LOG_TAG,"Trained  model retrieval: "+heartIdModelData.length);
				} catch (Throwable t) {
					// The state is set to FAILED, but the code below still stops the stream and
					// then checks the model data.
					state = State.FAILED;
					Log.e(LOG_TAG,"Failed to get heartId model!",t);
				}
			}

			// Stop the ECG data stream
			Log.e(LOG_TAG,"Stop ECG streaming ...");
			if (!nca.stopEcgStream(nymiHandle)) {
				Log.e(LOG_TAG,"Failed to stop ECG streaming!");
				state = State.FAILED;

				if (listener != null) {
					listener.onFailure(EnrolEcgController.this);
				}
			} else if ((heartIdModelData == null) || (heartIdModelData.length == 0)) {
				Log.e(LOG_TAG,"HeartId training failed!");
				state = State.FAILED;

				if (listener != null) {
					listener.onFailure(EnrolEcgController.this);
				}
			} else {
				Log.e(LOG_TAG,"HeartId training done: "+heartIdModelData.length);

				// Store encrypted model
				if ((biotemplateKey != null) && (heartIdModel.getId() != null)) {
					heartIdModel.setData(CryptoUtil.encrypt(heartIdModelData,biotemplateKey));
				}

				if (listener != null) {
					listener.onECGSampleCompleted(EnrolEcgController.this);
				}
			}
		}

		/**
		 * The listener is told only when the quality class changes, so a stream of equal results
		 * gives one callback.
		 */
		protected void processSignalQuality(int quality) {
			// The signal quality is carried in the upper bits of the result
			quality = quality>>16;

			switch (quality) {
				// HEART_ID_SIGNAL_GOOD
				case HeartIdService.QUALITY_GOOD:
				case 1:
					if (ecgSignalQuality != ECGSignalQuality.OK) {
						ecgSignalQuality = ECGSignalQuality.OK;

						if (listener != null) {
							listener.onECGQuality(EnrolEcgController.this,ecgSignalQuality);
						}
					}
					break;
				// HEART_ID_SIGNAL_MOTION_NOISY
				case HeartIdService.QUALITY_MOTION:
				case 3:
					if (ecgSignalQuality != ECGSignalQuality.MOTION_NOISE) {
						ecgSignalQuality = ECGSignalQuality.MOTION_NOISE;

						if (listener != null) {
							listener.onECGQuality(EnrolEcgController.this,ecgSignalQuality);
						}
					}
					break;
				// HEART_ID_SIGNAL_NO_TOUCH
				case HeartIdService.QUALITY_NO_TOUCH:
					if (ecgSignalQuality != ECGSignalQuality.NO_TOUCH_NOISE) {
						ecgSignalQuality = ECGSignalQuality.NO_TOUCH_NOISE;

						if (listener != null) {
							listener.onECGQuality(EnrolEcgController.this,ecgSignalQuality);
						}
					}
					break;
				// HEART_ID_SIGNAL_DRY_SKIN
				case 5:
					if (ecgSignalQuality != ECGSignalQuality.DRY_SKIN_NOISE) {
						ecgSignalQuality = ECGSignalQuality.DRY_SKIN_NOISE;

						if (listener != null) {
							listener.onECGQuality(EnrolEcgController.this,ecgSignalQuality);
						}
					}
					break;
				default:
					if (ecgSignalQuality != ECGSignalQuality.UNCLASSIFIED_NOISE) {
						ecgSignalQuality = ECGSignalQuality.UNCLASSIFIED_NOISE;

						if (listener != null) {
							listener.onECGQuality(EnrolEcgController.this,ecgSignalQuality);
						}
					}
					break;
			}

			Log.d(LOG_TAG,"ECG signal quality: "+quality+", "+ecgSignalQuality);
		}

		@Override
		public void call(final NclEvent event,Object data) { 
			double[] samples;

			Log.d(LOG_TAG,toString()+": "+event.getClass().getName());

			if (event instanceof NclEventInit) {
				Log.d(LOG_TAG,"Init Success");
			} else if (event instanceof NclEventEcg) {
				if (((NclEventEcg)event).handle == nymiHandle) {
					// The lock is the callback object, so only event deliveries that pass through
					// this same callback are serialised with one another.
					synchronized (this) {
						samples = new double[Nymi.NCL_ECG_SAMPLES_PER_EVENT];

						if (state == State.STREAM_ECG) {
							Log.d(LOG_TAG,"ECG received");
							// The first event only starts the warm-up clock; its samples are not
							// used.
							if (heartIdStartTime == 0) {
								heartIdStartTime = System.currentTimeMillis();
								lastSamples = null;
							} else if ((System.currentTimeMillis()-heartIdStartTime) >= ECG_WAIT_TIME_MILLIES) {
								// In a plain enrolment that already has model data, the first
								// event after the warm-up ends the stream with no further
								// training.
								if ((heartIdModelData != null) && !enhance) {
									handleECGComplete(false);
								} else {
									if (firstEcgTime == 0) {
										firstEcgTime = System.currentTimeMillis();
										if (listener != null) {
											listener.onStartECG(EnrolEcgController.this);
										} 
									}

									// Mark samples arriving within 5 ms of the previous ones in the samples output
									boolean skip = (System.currentTimeMillis()-lastEcgTime) < 5;

									lastEcgTime = System.currentTimeMillis();
									sampleCount += Nymi.NCL_ECG_SAMPLES_PER_EVENT;

									if (samplesOut != null) {
										samplesOut.print(System.currentTimeMillis());

										if (skip) {
											samplesOut.print("*"+event.hashCode()+" ");
										} else {
											samplesOut.print(" "+event.hashCode()+" ");
										}
									}

									// Drop batches identical to the previous one
									boolean sameAsLast = lastSamples != null;

									for (int k=0;k<Nymi.NCL_ECG_SAMPLES_PER_EVENT;k++) {
										samples[k] = ((NclEventEcg) event).getSamples(k);

										if (sameAsLast && (lastSamples[k] != samples[k])) {
											sameAsLast = false;
										}

										if (samplesOut != null) {
											samplesOut.print(samples[k]);
											samplesOut.print(' ');
										}
									}

									if (sameAsLast) {
										if (samplesOut != null) {
											samplesOut.print(" skipped");
											samplesOut.print('\n');
										}
									} else {
										if (samplesOut != null) {
											samplesOut.print('\n');
										}
										// The fresh array becomes the reference; it is not reused,
										// so the listener and the executor task can each keep hold
										// of it.
										lastSamples = samples;

										if (listener != null) {
											SystemUtils.runOnMainLooper(new Runnable() {
												@Override
												public void run() {
													if (listener != null) {
														listener.onECG(EnrolEcgController.this,samples,ecgPercent);
													}
												}
											});
										}

										// Handling HeartId Model on a separate thread to avoid jamming the ECG UI or ECG dispatcher
										executor.execute(new Runnable() {
											@Override
											public void run() {
												if (state == State.STREAM_ECG) {
													HeartIdService service = HeartIdService.getSingleton();

													try {
														int ret = service.addEnrollSamples(samples);
														// The low byte selects the outcome; the full value
														// goes to processSignalQuality, which uses the upper
														// bits.
														int mainReturnCode = ret&0xff;

														// Check for the noisy signals outside of the initial window
														if ((System.currentTimeMillis()-heartIdStartTime) > ECG_QUALITY_REPORT_DELAY_MILLIES) {
															processSignalQuality(ret);
														}

														switch (mainReturnCode) {
															case HeartIdService.STATUS_ADDED:
																ecgPercent = service.getCollectionStatus();
																Log.d(LOG_TAG,"Enroll ECG samples added.");
																break;
															case HeartIdService.STATUS_COMPLETE:
																handleECGComplete(true);
																break;
															case HeartIdService.STATUS_NOISY:
																Log.e(LOG_TAG,"Enroll ECG samples too noisy!");
																// Noisy or timed-out collections clear the collected
																// samples but leave the stream running, so enrolment
																// starts collecting again from zero.
																HeartIdService.getSingleton().resetEnrollSamples();

																if (listener != null) {
																	listener.onHeartIdFailed(EnrolEcgController.this,true);
																}
																break;
															case HeartIdService.STATUS_TIMEOUT:
																Log.d(LOG_TAG,"Enroll ECG samples timeout, rate: "+(sampleCount/(((double)(lastEcgTime-firstEcgTime))/1000.0)));
																HeartIdService.getSingleton().resetEnrollSamples();

																if (listener != null) {
																	listener.onHeartIdFailed(EnrolEcgController.this,false);
																}
																break;
															case 4:
																Log.e(LOG_TAG,"Enroll ECG samples unknown status!");
																break;
														}
													} catch (Exception e) {
														Log.e(LOG_TAG,"Unable to add enrollment samples!",e);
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
					// Only a stop that follows completion moves on; a stop in any other state is
					// ignored.
					if (state == State.ECG_COMPLETED) {
						Log.d(LOG_TAG,"Stopped ECG streaming.");

						SystemUtils.runSequentialTask(new Runnable() {
							@Override
							public void run() {
								// Request the PRG for a new model that has no ID yet
								if (((heartIdModel.getId() == null) && ((heartIdModelData != null) && (heartIdModelData.length > 0)))) {
									if (!nca.prg(nymiHandle)) {
										Log.e(LOG_TAG,"Unable to get PRG!");
										state = State.FAILED_AUTHENTICATING;

										if (listener != null) {
											listener.onFailure(EnrolEcgController.this);
										}
									} else {
										state = State.GET_PRG;
									}
								}
							}
						});
					}
				}
			}else if (event instanceof NclEventPrg) {
				if (((NclEventPrg)event).handle == nymiHandle) {
					Log.e(LOG_TAG,"NCL PRG returned.");
					// Stores the PRG bytes as the model's auth key before the biotemplate key is
					// requested.
					heartIdModel.setAuthKey(Nymi.getPrgBytes(((NclEventPrg)event).getValue()));
					state = State.GET_BIOTEMPLATE_KEY;
					SystemUtils.runSequentialTask(new Runnable() {
						@Override
						public void run() {
							if (!nca.getBiotemplateKey(nymiHandle)) {
								Log.e(LOG_TAG,"Unable to get BioTemplateKey!");

								// A new model fails with FAILED_AUTHENTICATING and an existing one
								// with FAILED; disconnection and the key-event handler follow the
								// same split.
								if (heartIdModel.getId() == null) {
									state = State.FAILED_AUTHENTICATING;
								} else {
									state = State.FAILED;
								}

								if (listener != null) {
									listener.onFailure(EnrolEcgController.this);
								}
							} else {
								state = State.GET_BIOTEMPLATE_KEY;
							}
						}
					});
				}
			} else if (event instanceof NclEventDisconnection) {
				if (((NclEventDisconnection)event).handle == nymiHandle) {
					nymiHandle = -1;

					// Disconnection during an active stage counts as failure; in any other state,
					// such as after success, only onDisconnected is called.
					if ((state == State.STREAM_ECG) || (state == State.GET_PRG) ||
							(state == State.GET_BIOTEMPLATE_KEY) || (state == State.BIOTEMPLATE_KEY_RETRIEVED)) {

						if (state == State.STREAM_ECG) {
							state = State.FAILED;
						} else {
							if (heartIdModel.getId() == null) {
								state = State.FAILED_AUTHENTICATING;
							} else {
								state = State.FAILED;
							}
						}

						Log.e(LOG_TAG,"Enrol failed, state: "+state);
						if (listener != null) {
							listener.onFailure(EnrolEcgController.this);
						}
					} else if (listener != null) {
						listener.onDisconnected(EnrolEcgController.this);
					}
				}

			} else if (event instanceof NclEventError) {
				// Any error event moves the controller to FAILED, whatever stage it had reached.
				Log.e(LOG_TAG,"NCL failed: "+((NclEventError)event).code+", "+Ncl.getErrorCode());
				state = State.FAILED;

				if (listener != null) {
					listener.onFailure(EnrolEcgController.this);
				}
			}
		}
	}

	/**
	 * Stops the device stream only while streaming and then unregisters both callbacks. Events
	 * that are already being handled or queued on the executor may still run afterwards.
	 */
	public void stopEnrollment() {
		Log.d(LOG_TAG,"End heartID enrollment.");

		if (state == State.STREAM_ECG) {
			nca.stopEcgStream(nymiHandle);
		}

		if (nclCallback != null) {
			nca.removeCallback(nclCallback);
		}
		if (aadCallback != null) {
			nca.removeCallback(aadCallback);
		}
		closeSampleStream();

		state = null;
		// Discards the unencrypted model so a stopped controller no longer holds it.
		heartIdModelData = null;
		nclCallback = null;
		aadCallback = null;
	}

	public byte[] getHeartIdModelData() {
		return heartIdModelData;
	}

	/**
	 * Errors raised while flushing or closing are logged and not rethrown, so a stop never fails
	 * because of the samples output.
	 */
	protected void closeSampleStream() {
		if (samplesOut != null) {
			try {
				samplesOut.flush();
				FileUtil.safeClose(samplesOut);
				samplesOut = null;
			} catch (Exception e) {
				// Ignore errors in closing the samples out
				Log.e(LOG_TAG,"Failed to close sample stream, ignore the error!",e);
			}
		}
	}

	/**
	 * Handles the key and authentication events that continue the flow after PRG, or that start
	 * enhancement.
	 */
	class MyAadCallback implements AadCallback {
		@Override
		public void call(final NclEvent event,Object data) { 
			Log.d(LOG_TAG,toString()+": "+event.getClass().getName());

			if (event instanceof NclEventBiotemplateKey) {
				try {
					// State changes before the key is decoded, so a failure below overwrites it
					// with FAILED.
					state = State.BIOTEMPLATE_KEY_RETRIEVED;
					biotemplateKey = Nymi.getKeyBytes(((NclEventBiotemplateKey)event).getKey());
					Log.d(LOG_TAG,"NCL bio template returned, key length: "+(biotemplateKey == null ? 0 : biotemplateKey.length));

					// A new model encrypts the freshly trained data; an existing model instead
					// uses the key to decrypt its stored data for enhancement.
					if (heartIdModel.getId() == null) {
						heartIdModel.setData(CryptoUtil.encrypt(heartIdModelData,biotemplateKey));

						if (listener != null) {
							listener.onHeartIdCompleted(EnrolEcgController.this);
						}
					} else {
						byte[] modelData = heartIdModel.getData();
						Log.d(LOG_TAG,"HeartId model size: "+modelData.length);

						// Make sure the models are reset
						service.resetModels();

						// Set the recall model data
						service.setSerializedModel(CryptoUtil.decrypt(modelData,biotemplateKey));

						// Start the ECG heartId sampling.
						startEcgStreaming();
					}
				} catch (Exception e) {
					Log.e(LOG_TAG,"Failed to process BioTemplate",e);
					state = State.FAILED;
					if (listener != null) {
						listener.onFailure(EnrolEcgController.this);
					}
				}
			} else if (event instanceof NclEventAuthentication) {
				Log.d(LOG_TAG,"Nymi authenticated.");

				// The final stage: the listener learns of the enrolment and the unencrypted model
				// is then dropped.
				state = State.SUCCEEDED;

				if (listener != null) {
					listener.onNymiEnrolled(EnrolEcgController.this);
				}

				heartIdModelData = null;
			}
		}
	}

	/**
	 * Resets all the per-stream counters only when the device accepts the start, so a refused
	 * start leaves the previous values in place.
	 */
	protected void startEcgStreaming() {
		if (nca.startEcgStream(nymiHandle)) {
			Log.d(LOG_TAG,"Started ECG streaming ...");
			state = State.STREAM_ECG;

			heartIdStartTime = 0;
			ecgSignalQuality = null;
			firstEcgTime = 0;
			lastEcgTime = 0;
			sampleCount = 0;
			ecgPercent = 0;
		} else {
			Log.e(LOG_TAG,"Failed to start ECG streaming!");

			// Failure is treated as an authentication failure when model data already exists, and
			// as a plain failure otherwise.
			if (heartIdModelData != null) {
				state = State.FAILED_AUTHENTICATING;
			} else {
				state = State.FAILED;
			}

			if (listener != null) {
				listener.onFailure(EnrolEcgController.this);
			}
		}
	}

	public State getState() {
		return state;
	}

	public int getNymiHandle() {
		return nymiHandle;
	}

	public Provision getProvision() {
		return provision;
	}
}
