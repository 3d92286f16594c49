/*
 * Runs the heart-signal recording screen, either to create a first profile model or to enhance one
 * that already has an id, and acts as the listener of an EnrolEcgController. onStart binds the
 * views once and sizes the waveform buffer. startRecording creates or restarts the controller and
 * begins recording. The controller's callbacks feed samples, progress and signal quality back, and
 * most UI work is posted through SystemUtils.runOnMainLooper. Results go to the hosting activity
 * as EnrolManager, and every callback except onECGQuality ignores events from a controller other
 * than the current one.
 */
package com.norlevex.nca;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.utils.SystemUtils;
import com.norlevex.view.GifView;
import com.norlevex.view.WaveFormSurfaceView;

public class EnrolEcgFragment extends Fragment implements
		EnrolEcgController.EcgEnrolListener {
	protected static final String LOG_TAG = "Nymi NCA EnrolECGFragment";
	/**
	 * Once onHeartIdFailed has counted this many failures, the failure is reported instead of
	 * showing a retry toast.
	 */
	protected static final int MAX_ECG_ENROLL_ATTEMPTS = 3;
	/**
	 * Milliseconds between guidance-text changes when showProgress is not forced.
	 */
	protected static final long ECG_INFO_ROTATION_TIME = 8000;
	/**
	 * Milliseconds after startEcgTime before the instruction panel fades. While the controller has
	 * no model data, it is also the delay before unforced progress calls touch the panels.
	 */
	protected static final long PRE_ECG_SHOW_TIME = 6000;
	/**
	 * The shorter unforced delay, used once the controller already holds model data.
	 */
	protected static final long RE_ECG_TIME = 500;

	/**
	 * Incremented on every failed attempt and compared with MAX_ECG_ENROLL_ATTEMPTS.
	 */
	protected int ecgStartCount = 0;
	/**
	 * Set by onECG and reset to zero by onStartECG and onHeartIdFailed, along with sampleCount and
	 * ecgShown.
	 */
	protected long firstECGTime = 0;
	protected long lastECGTime = 0;
	protected long sampleCount = 0;
    protected boolean ecgShown = false;
	/**
	 * onHeartIdCompleted reads this to choose between showing the completion view and notifying
	 * the manager directly.
	 */
	protected boolean isShown;
    /**
     * True when the model already has an id. Enhancement mode skips the instruction fade and the
     * guidance rotation.
     */
    protected boolean enhance = false;
    /**
     * Last progress value, replayed by onECGQuality when it forces a redraw.
     */
    protected int progress = 0;

	/**
	 * Shown in turn while quality is OK. The entry is guideInfoCounter modulo the length, so a
	 * counter of 7 picks index 1.
	 */
	protected static int[] goodEcgInfos = new int[] {
		R.string.recording_good_progress_text1,
		R.string.recording_good_progress_text2,
		R.string.recording_good_progress_text3,
		R.string.recording_good_progress_text4,
		R.string.recording_good_progress_text5,
		R.string.recording_good_progress_text6
	};

	/**
	 * Shown in turn for any quality other than OK. The entry is badInfoCounter modulo 4.
	 */
	protected static int[] badEcgInfos = new int[] {
		R.string.recording_bad_progress_text1,
		R.string.recording_bad_progress_text2,
		R.string.recording_bad_progress_text3,
		R.string.recording_bad_progress_text4,
	};

	/**
	 * Parallel to goodEcgInfos, read with the same index, so both arrays must keep the same
	 * length. Each flag goes to FramedInfoTextHelper.setImportant.
	 */
	protected static boolean[] goodImportance = new boolean[] {
		false,
		false,
		false,
		false,
		false,
		false
	};

	/**
	 * Parallel to badEcgInfos; all four messages are flagged important.
	 */
	protected static boolean[] badImportance = new boolean[] {
		true,
		true,
		true,
		true
	};

	protected ViewGroup enrollEcgContainer;
	protected ViewGroup ecgInstructionContainer;
	protected ViewGroup ecgInformationContainer;
	/**
	 * Created only when the layout contains the info container.
	 */
	protected FramedInfoTextHelper ecgInfoTextHelper;
	protected ViewGroup completeECGContainer;
	protected ProgressBar heartIdProgress;
	protected WaveFormSurfaceView ecgView;
	protected ImageView ecgCompletedImage;
	protected TextView ecgInfoText;
	protected ImageView connectNymiImage;
	protected GifView waitEcgAnimation;
	protected TextView enrolCompletedMessage;
	protected Button beginRecording;
	protected Button ecgCompletedNext;
	protected EnrolEcgController enrollEcgController;
	protected EnrolManager manager;
	protected HeartIdModel model;
	protected int guideInfoCounter = 0;
	protected int badInfoCounter = 0;
	protected long lastGuideChangeTime = 0;
	protected long startEcgTime = 0;
	protected long lastClickTime = 0;
	/**
	 * Starts as a non-OK value, so the first forced guidance comes from the bad list and the line
	 * is drawn in the noisy colour.
	 */
	protected EnrolEcgController.ECGSignalQuality quality = EnrolEcgController.ECGSignalQuality.NO_TOUCH_NOISE;

	/**
	 * These flags keep a second fade from starting while one runs. The animation-end listeners and
	 * startRecording clear them.
	 */
	protected boolean animateInstruction = false;
	protected boolean animateInformation = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The hosting activity must implement EnrolManager; otherwise this cast throws.
		this.manager = (EnrolManager) getActivity();
		this.model = this.manager.getModel();
		// A model with an id selects the enhancement layout, and no model or no id selects the
		// enrolment layout.
		this.enhance = (this.model != null) && (this.model.getId() != null);
        return enhance ? inflater.inflate(R.layout.enhance_ecg, container, false) : inflater.inflate(
        	R.layout.enrol_ecg, container, false);

	}
	@Override
	public void onStop() {
		// Stops any running recording before the fragment leaves view.
		endHeartIdProcess();
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Views are bound only on the first start, with enrollEcgContainer as the marker, so
		// listeners and render setup are not repeated.
		if (this.enrollEcgContainer == null) {
			ViewGroup view = (ViewGroup) getView();
			this.enrollEcgContainer = view
				.findViewById(R.id.enrollEcgContainer);

			this.ecgInstructionContainer =
				view.findViewById(R.id.ecgInstructionContainer);
			this.ecgInformationContainer =
				view.findViewById(R.id.ecgInfoContainer);
			if (this.ecgInformationContainer != null) {
				this.ecgInfoTextHelper = new FramedInfoTextHelper(this.ecgInformationContainer);
			}

			this.completeECGContainer = view
				.findViewById(R.id.enrolCompleteContainer);

            this.enrolCompletedMessage = this.completeECGContainer.findViewById(R.id.enrolCompletedMessage);
			this.ecgCompletedNext = this.completeECGContainer
				.findViewById(R.id.ecgCompletedNext);
            ecgCompletedNext.setText(R.string.done);

			this.heartIdProgress = view
				.findViewById(R.id.heartIdProgress);

			this.ecgView = this.enrollEcgContainer
				.findViewById(R.id.ecgView);
			this.ecgView.initializeRender(Constants.ECG_BACKGROUND_COLOR);
			this.ecgCompletedImage = view
					.findViewById(R.id.ecgCompletedImage);
			this.ecgInfoText = view.findViewById(R.id.ecgInfoText);
			this.connectNymiImage = view.findViewById(R.id.connectNymiImage);

			this.waitEcgAnimation = view.findViewById(R.id.waitEcgAnimation);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Screen width in dp times the rendering factor, capped at 1024. For example, a
			// product of 1500 becomes 1024, and the filter width is then added to give the buffer
			// length.
			int ecgBufferSize = (int) (Constants.ECG_RENDERING_FREQUENCE_FACTOR * metrics.widthPixels / metrics.density);
			int ecgRenderBufferSize = Math.min(1024, ecgBufferSize);
			ecgBufferSize = ecgRenderBufferSize + Constants.ECG_RENDERING_FILTER_WIDTH;
			Log.d(LOG_TAG, "ECG buffer size: " + ecgBufferSize + ", filter width: " + Constants.ECG_RENDERING_FILTER_WIDTH);

			this.ecgView.initializeSampleDrawing(ecgBufferSize, 0.95f, 3f,
				Constants.ECG_LINE_COLOR, Constants.ECG_RENDERING_FILTER_WIDTH);

			// Completion button; taps within a second of the last one are ignored.
			this.ecgCompletedNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
						lastClickTime = System.currentTimeMillis();
						manager.onHeartIdCompleted();
					}
				}
			});
		}
	}

    /**
     * Does nothing when no controller has been created yet.
     */
    public void endHeartIdProcess() {
		Log.d(LOG_TAG, "End heartId process...");
		if (this.enrollEcgController != null) {
			this.enrollEcgController.stopEnrollment();
		}
	}

	/**
	 * True only while the controller is streaming, in GET_PRG or GET_BIOTEMPLATE_KEY, or in
	 * ECG_COMPLETED outside enhancement mode; false when no controller exists.
	 */
	public boolean isHeartIdInProgress() {
		EnrolEcgController.State state = null;
		if (this.enrollEcgController != null) {
			state = this.enrollEcgController.getState();
		}

		return (state != null) && (
			state == EnrolEcgController.State.STREAM_ECG ||
			!this.enhance && state == EnrolEcgController.State.ECG_COMPLETED ||
			state == EnrolEcgController.State.GET_PRG ||
			state == EnrolEcgController.State.GET_BIOTEMPLATE_KEY);
	}

	@Override
	public void onPause() {
		// Views are null until onStart has bound them.
		if (this.ecgView != null) {
			this.ecgView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.ecgView != null) {
			this.ecgView.onResume();
		}
    }

    /**
     * Returns true without starting anything when the views are not bound yet. Otherwise it clears
     * the progress bar and waveform, refreshes the model and mode, and returns startRecording's
     * result.
     */
    public boolean restart() {
		boolean ret = true;
		if (this.manager == null) {
			this.manager = (EnrolManager) getActivity();
		}
		if (this.enrollEcgContainer != null) {
			this.heartIdProgress.setProgress(0);
			this.ecgView.clearSamples();
			this.model = this.manager.getModel();
			this.enhance = (this.model != null) && (this.model.getId() != null);
			ret = startRecording();
		}

		return ret;
    }

	/**
	 * Resets guidance counters, quality and line colour, then forces progress 0 so a first
	 * guidance message is queued at once. lastGuideChangeTime is zeroed before that call.
	 */
	protected void showEcgRecording() {
		this.badInfoCounter = 0;
		this.guideInfoCounter = 0;
		this.lastGuideChangeTime = 0;
		this.quality = EnrolEcgController.ECGSignalQuality.NO_TOUCH_NOISE;
		this.ecgView.setLineColor(Constants.ECG_NOISY_LINE_COLOR);
		showProgress(0, true);

		// Instruction view needs to be shown first.
		this.ecgInstructionContainer.setVisibility(View.VISIBLE);
		// In enhancement mode the information panel's visibility is left as is, and only the
		// instruction text changes.
		if (this.enhance) {
			this.ecgInfoText.setText(R.string.enhancing);
		} else {
			this.ecgInformationContainer.setVisibility(View.GONE);
			this.connectNymiImage.setVisibility(View.VISIBLE);
			this.ecgInfoText.setText(R.string.heartid_ecg_instruction);
		}
		this.enrollEcgContainer.setVisibility(View.VISIBLE);

		this.completeECGContainer.setVisibility(View.GONE);
	}

	/**
	 * Returns false and starts nothing when a first model is being created, meaning there is no id
	 * but the controller already holds model data. A manager with no model leaves everything
	 * untouched and still returns true.
	 */
	public boolean startRecording() {
		this.isShown = true;
		if (this.manager == null) {
			this.manager = (EnrolManager) getActivity();
		}
		if (this.enrollEcgController != null) {
			// The existing controller is stopped and reused rather than replaced, so the
			// controller identity checks in the callbacks keep matching.
			if ((this.model != null && this.model.getId() != null) || (this.enrollEcgController.getHeartIdModelData() == null)) {
				Log.d(LOG_TAG, "End heartId process to restart Recording...");
				this.enrollEcgController.stopEnrollment();
			} else {
				// First Heart ID model creation is in progress --> Ignored this request.
				this.isShown = false;
				return this.isShown;
			}
		} else {
			this.enrollEcgController = new EnrolEcgController(getActivity(), this);
		}
		this.model = this.manager.getModel();
		if (this.model != null) {
			// Both timestamps are the reference points for the delays in showProgress.
			this.startEcgTime = System.currentTimeMillis();
			this.lastGuideChangeTime = this.startEcgTime;
			// With no id a first profile is recorded, with provisioning data; with an id the
			// existing model is enhanced.
			if (this.model.getId() == null) {
				Log.d(LOG_TAG, "Start ECG recording ...");
				this.enhance = false;
                this.enrolCompletedMessage.setText(R.string.heartid_created);
                this.ecgCompletedNext.setText(R.string.next);
				this.ecgCompletedImage
					.setImageResource(R.drawable.ecg_profile_done);
				this.enrollEcgController.startECGEnrollment(
					this, this.manager.getNymiHandle(), this.model,
					this.model.getProvision());
			} else {
				Log.d(LOG_TAG, "Start ECG enhancwement ...");
				this.enhance = true;
                this.enrolCompletedMessage.setText(R.string.enhance_completed);
				this.ecgCompletedImage.setImageResource(R.drawable.complete);
                this.ecgCompletedNext.setText(R.string.done);
				this.enrollEcgController.startECGEnhancement(this, this.manager
					.getNymiHandle(), this.model);
			}

			// A restart can cut a fade short, so the flags and alphas are reset before the panels
			// are shown again.
			this.animateInstruction = false;
			this.animateInformation = false;
			this.ecgInstructionContainer.setAlpha(1);
			if (this.ecgInformationContainer != null) {
				this.ecgInformationContainer.setAlpha(1);
            }

            showEcgRecording();

			this.ecgView.onResume();
			this.waitEcgAnimation.setVisibility(View.VISIBLE);
		}

		return this.isShown;
	}

	/**
	 * Stops the controller under the same condition startRecording uses to allow a restart, then
	 * reports the failure with the current handle.
	 */
	protected void showFailure() {
		if (this.enrollEcgController != null) {
			if ((this.model.getId() != null) ||
				(this.enrollEcgController.getHeartIdModelData() == null)) {
				Log.d(LOG_TAG, "End heartId process due to failure...");
				endHeartIdProcess();
			}
		}
		Log.d(LOG_TAG, "Show failure...");

		this.manager.onFailure(this.manager.getNymiHandle());
	}

	/**
	 * The field is stored on the caller's thread, while all view work is posted to the main
	 * looper.
	 */
	protected void showProgress(final int progress, final boolean force) {
		this.progress = progress;
		SystemUtils.runOnMainLooper(new Runnable() {
			public void run() {
				heartIdProgress.setProgress(progress);
				// Unforced calls only update the bar until the delay has passed. For example, 3000
				// ms after start with no model data is below 6000, so the panels stay unchanged.
				if (force ||
					(System.currentTimeMillis() - startEcgTime >
						((enrollEcgController.getHeartIdModelData() != null) ?
							RE_ECG_TIME : PRE_ECG_SHOW_TIME))) {
					// The instruction fade always waits the full 6000 ms, even when forced.
					if ((System.currentTimeMillis() - startEcgTime > PRE_ECG_SHOW_TIME)) {
						if (!enhance &&
							!animateInstruction &&
							ecgInstructionContainer.getVisibility() == View.VISIBLE) {
							Log.d(LOG_TAG, "hide ecgInstructionContainer ...");
							animateInstruction = true;
							// Fades the instruction panel out over one second, hides it and the
							// wait animation, and restores its alpha. It then fades the
							// information panel in over one second.
							ecgInstructionContainer.animate().alpha(0.0f).setDuration(1000).setListener(
								new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										animateInstruction = false;
										ecgInstructionContainer.setVisibility(View.GONE);
										waitEcgAnimation.setVisibility(View.GONE);
										ecgInstructionContainer.setAlpha(1);
										if (!animateInformation &&
											ecgInformationContainer.getVisibility() != View.VISIBLE) {
											// The rotation clock restarts at both the start and
											// the end of the fade-in, so the next message waits a
											// full rotation period after the panel appears.
											lastGuideChangeTime = System.currentTimeMillis();
											animateInformation = true;
											ecgInformationContainer.setVisibility(View.VISIBLE);
											ecgInformationContainer.setAlpha(0);
											ecgInformationContainer.animate().alpha(1).setDuration(1000).setListener(new AnimatorListenerAdapter() {
												@Override
												public void onAnimationEnd(Animator animation) {
													lastGuideChangeTime = System.currentTimeMillis();
													animateInformation = false;
													waitEcgAnimation.setVisibility(View.INVISIBLE);
													waitEcgAnimation.setAlpha(1);
												}
											}).start();
										}
									}
								}
							).start();
						}
					}

					// In enrolment mode the guidance changes when forced or after 8000 ms. A
					// signal that is not OK switches to the bad list with its own counter.
					if (!enhance &&
						(force ||
						System.currentTimeMillis() - lastGuideChangeTime >
							ECG_INFO_ROTATION_TIME)) {
						lastGuideChangeTime = System.currentTimeMillis();
						int[] guideInfos = goodEcgInfos;
						boolean[] importance = goodImportance;
						int index = 0;
						if (quality == EnrolEcgController.ECGSignalQuality.OK) {
							guideInfos = goodEcgInfos;
							importance = goodImportance;
							index = guideInfoCounter++ % guideInfos.length;
						} else {
							guideInfos = badEcgInfos;
							importance = badImportance;
							index = badInfoCounter++ % guideInfos.length;
						}
						ecgInfoTextHelper.setImportant(importance[index]);
						ecgInfoTextHelper.setMessage(Html.fromHtml(getString(guideInfos[index])));
						ecgInfoTextHelper.setBackgroundResource(0);
					}
				}
			}
		});
	}

	@Override
	public void onStartECG(EnrolEcgController enrollEcgController) {
		// Every callback below first checks that the event comes from the current controller.
		if (this.enrollEcgController == enrollEcgController) {
			SystemUtils.runOnMainLooper(new Runnable() {
				public void run() {
					firstECGTime = 0;
					sampleCount = 0;
					ecgShown = false;
					ecgView.clearSamples();
					heartIdProgress.setProgress(0);
					heartIdProgress.setVisibility(View.VISIBLE);
					// Unforced, so the guidance rotation timing is kept.
					showProgress(0, false);
				}
			});
		}
	}

	@Override
	public void onHeartIdFailed(EnrolEcgController enrollEcgController, final boolean noisy) {
		if (this.enrollEcgController == enrollEcgController) {
			SystemUtils.runOnMainLooper(new Runnable() {
				public void run() {
					firstECGTime = 0;
					sampleCount = 0;
					ecgShown = false;
					ecgView.clearSamples();

					heartIdProgress.setProgress(0);
					heartIdProgress.setVisibility(View.VISIBLE);

					// With a limit of 3, the first two failures show a noisy or timeout toast and
					// the third reports failure.
					if (++ecgStartCount >= MAX_ECG_ENROLL_ATTEMPTS) {
						showFailure();
					} else {
						Toast.makeText(getActivity(),
							noisy ? R.string.enrol_ecg_noisy : R.string.enrol_ecg_timeout,
							Toast.LENGTH_LONG).show();
						showProgress(0, false);
					}
				}
			});
		}
	}

	@Override
	public void onECG(EnrolEcgController enrollEcgController, double[] samples,
			double progress) {
		// Runs on the caller's thread. Samples are appended directly, and progress is truncated,
		// so 42.9 shows as 42.
		if (this.enrollEcgController == enrollEcgController) {
			if (firstECGTime == 0) {
				firstECGTime = System.currentTimeMillis();
			}
			lastECGTime = System.currentTimeMillis();
			sampleCount += samples.length;
			this.ecgView.appendSamples(samples, samples.length);
			showProgress((int) progress, false);
		}
	}

	@Override
	public void onECGQuality(EnrolEcgController enrollEcgController, EnrolEcgController.ECGSignalQuality quality) {
		Log.d(LOG_TAG, "ECG quality: " + this.quality + "<-" + quality);
		// A null or unchanged quality is ignored. A change forces a redraw with the stored
		// progress, so the guidance switches lists at once.
		if ((quality != null) && (this.quality != quality)) {
			this.quality = quality;
			Log.d(LOG_TAG, "ECG quality: " + this.quality);
			showProgress(this.progress, true);
			switch (quality) {
			case OK:
				this.ecgView.setLineColor(Constants.ECG_LINE_COLOR);
				break;
			default:
				this.ecgView.setLineColor(Constants.ECG_NOISY_LINE_COLOR);
				break;
			}
		}
	}

	@Override
	public void onECGSampleCompleted(EnrolEcgController enrollEcgController) {
		Log.d(LOG_TAG, "onECGSampleCompleted: " + (this.enrollEcgController == enrollEcgController));

		if (this.enrollEcgController == enrollEcgController) {
			// In enhancement mode the completion view is shown here. In enrolment mode the bar
			// only reaches 100.
			if (this.enhance) {
				SystemUtils.runOnMainLooper(new Runnable() {
					public void run() {
						showProgress(100, false);
						SystemUtils.vibrate(getActivity(),
							Constants.ATTENTION_VIBRAT_PATTERN, -1);
						enrollEcgContainer.setVisibility(View.GONE);
						completeECGContainer.setVisibility(View.VISIBLE);
					}
				});
			} else {
				// Need to show the ECG sampled completed on the screen.
				SystemUtils.runOnMainLooper(new Runnable() {
					public void run() {
						Log.d(LOG_TAG, "Show HeartId sampled completed.");
						showProgress(100, false);
					}
				});
			}

			// NOTE: No more to change UI.
			this.manager.onEcgSampleCompleted();
		}
	}

	@Override
	public void onHeartIdCompleted(EnrolEcgController enrollEcgController) {
		Log.d(LOG_TAG, "onHeartIdCompleted: " + (this.enrollEcgController == enrollEcgController));
		if (this.enrollEcgController == enrollEcgController) {
			// Enhancement ends here, so the controller is stopped.
			if (this.enhance) {
				enrollEcgController.stopEnrollment();
			}
			SystemUtils.vibrate(getActivity(),
				Constants.ATTENTION_VIBRAT_PATTERN, -1);
			// When the screen was shown, the completion view waits for the button to notify the
			// manager; otherwise the manager is told directly.
			if (this.isShown) {
				SystemUtils.runOnMainLooper(new Runnable() {
					public void run() {
						Log.d(LOG_TAG, "Show HeartId completed view");
						enrollEcgContainer.setVisibility(View.GONE);
						completeECGContainer.setVisibility(View.VISIBLE);
					}
				});
			} else {
				this.manager.onHeartIdCompleted();
			}
		}
	}

	@Override
	public void onNymiAuthenticated(EnrolEcgController enrollEcgController) {
		if (this.enrollEcgController == enrollEcgController) {
			SystemUtils.runOnMainLooper(new Runnable() {
				public void run() {
					Log.d(LOG_TAG, "Nymi authenticated.");
					manager.onAuthenticated(manager.getNymiHandle());
				}
			});
		}
	}

	@Override
	public void onNymiEnrolled(EnrolEcgController enrollEcgController) {
		if (this.enrollEcgController == enrollEcgController) {
			// The controller is stopped before the manager is told the device is enrolled.
			enrollEcgController.stopEnrollment();
			SystemUtils.runOnMainLooper(new Runnable() {
				public void run() {
					Log.d(LOG_TAG, "Nymi enrolled.");
					manager.onEnrolled(manager.getNymiHandle());
				}
			});
		}
	}

	@Override
	public void onFailure(EnrolEcgController enrollEcgController) {
		if (this.enrollEcgController == enrollEcgController) {
			// The failure screen is posted, but the controller is stopped synchronously when there
			// is an id or no model data yet.
			SystemUtils.runOnMainLooper(new Runnable() {
				public void run() {
					showFailure();
				}
			});
			if ((this.model.getId() != null) ||
				(enrollEcgController.getHeartIdModelData() == null)) {
				this.enrollEcgController.stopEnrollment();
			}
		}
	}

	@Override
	public void onDisconnected(EnrolEcgController enrollEcgController) {
		if (this.enrollEcgController == enrollEcgController) {
			EnrolEcgController.State state = enrollEcgController.getState();
			// A disconnect in any state other than SUCCEEDED is treated as a failure.
			if (state != EnrolEcgController.State.SUCCEEDED) {
				SystemUtils.runOnMainLooper(new Runnable() {
					public void run() {
						showFailure();
					}
				});
			}
		}
	}
}
