/*
 * Runs the on-screen flow that confirms the user owns a band. startAuthentication has the
 * validation controller search for and validate the device while a progress view is shown.
 * onValidated then either suspends (until continueAuthentication is called) or calls
 * authenticateNymi, which shows a choice of ECG, password or skipping. The ECG path streams
 * samples into a waveform view, and the password path checks the text against the stored hash
 * before asking the ECG controller to authenticate. Failures from either controller, or
 * disconnection and error events from the Nca callback, switch the ViewFlipper to a failure view;
 * success is reported to the hosting activity through AuthenticationManager.
 */
package com.norlevex.nca;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.heartid.model.Provision;
import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncu.Nca;
import com.norlevex.ncu.Nymi;
import com.norlevex.ncu.ValidationController;
import com.norlevex.utils.CryptoUtil;
import com.norlevex.utils.SystemUtils;
import com.norlevex.view.CustomFontButton;
import com.norlevex.view.GifView;
import com.norlevex.view.WaveFormSurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * Fragment whose single ViewFlipper hosts all the screens of the flow, and which receives
 * callbacks from both the validation controller and the ECG controller. Each callback first
 * compares the controller passed in with the stored field, so events from a replaced controller
 * are ignored.
 */
public class AuthenticatNymiFragment extends Fragment implements ValidationController.ValidationProcessListener,
        EcgAuthenticationController.EcgAuthenticationListener {
    protected static final String LOG_TAG = "Nymi NCA Authentication";

    protected static final float SAMPLING_FREQUENCY_RATIO = 1;

    protected static final int MAX_ECG_MATCH_ATTEMPTS = 3;

    /**
     * The *_VIEW_INDEX constants are child positions inside the flipper, so they must match the
     * order of children in the authenticate_nymi layout.
     */
    protected static final int AUTH_PROGRESS_VIEW_INDEX = 0;

    protected static final int AUTH_OPTION_VIEW_INDEX = 1;

    protected static final int AUTH_ECG_VIEW_INDEX = 2;

    protected static final int AUTH_PASSWORD_VIEW_INDEX = 3;

    protected static final int AUTH_CONNECT_FAIL_VIEW_INDEX = 4;

    protected static final int AUTHENTICATED_VIEW_INDEX = 5;

    protected static final int ECG_FAIL_VIEW_INDEX = 6;

    /**
     * Passed to startValidation as the finding timeout, next to VALIDATION_TIMEOUT.
     */
    protected static final long FINDING_TIMEOUT = 3000;

    protected static final long VALIDATION_TIMEOUT = 12000;

    protected ViewGroup ecgContainer;

    protected ViewGroup ecgProgressAnimationContainer;

    protected ProgressBar heartIdProgress;

    protected ViewGroup findNymiProgressContainer;

    protected ViewGroup authenticateFailedContainer;

    protected WaveFormSurfaceView ecgView;

    protected ImageView scanIllustration;

    protected GifView ecgProgressAnimation;

    protected View skipActivation;

    protected View activateWithPassword;

    protected View activateWithEcg;

    protected View activatedView;

    protected View goSupport;

    protected View tryAgain;

    protected ViewFlipper viewFlipper;

    protected EditText password;

    protected View verifyPassword;

    /**
     * Drives the "searching" and "connecting" messages on the progress view; it is created in
     * onStart, so startAuthentication needs onStart to have run first.
     */
    protected ProgressHelper progressHelper;

    protected Nca nca;

    protected HeartIdModel model;

    /**
     * Set when the band is reported as authenticated, and cleared each time a new attempt starts.
     */
    protected boolean authenticated = false;

    /**
     * The hosting activity, which must implement AuthenticationManager or the cast in onStart
     * throws.
     */
    protected AuthenticationManager manager;

    protected EcgAuthenticationController ecgAuthenticationController;

    /**
     * Listener registered with Nca only while the option, ECG or password views are live; code
     * that removes it also nulls this field, so the null checks elsewhere decide whether to
     * register it again.
     */
    MyNclCallback nclCallback;

    protected AuthenticationController validationController;

    /**
     * Handle of the validated band, copied from the validation controller in onValidated; -1 is
     * treated as "no handle" by the skip button and the NCL callback.
     */
    protected int nymiHandle;

    /**
     * True when the activity asked to postpone authentication after validation;
     * continueAuthentication clears it and resumes.
     */
    protected boolean authenticationSuspended = false;

    /**
     * Time of the first sample of the current ECG run; 0 means "not started yet" and is reset
     * whenever a run begins, so progress is measured from the first sample.
     */
    protected long firstECGTime = 0;

    protected long lastECGTime = 0;

    /**
     * Shared by every guarded button, so an accepted click on any of them also blocks a click on
     * another within DOUBLE_CLICK_TIME.
     */
    protected long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the flipper itself; setDisplayedChild on it slides between the
        // child screens with the two animations set below.
        viewFlipper = (ViewFlipper)inflater.inflate(R.layout.authenticate_nymi, container, false);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));

        return viewFlipper;
    }

    @Override
    public void onDestroy() {
        // Stops the helper and both controllers so none of them keep running after the fragment is
        // gone.
        stopAuthenticationProcess();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so callbacks always talk to the current activity.
        manager = (AuthenticationManager)getActivity();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // Views are looked up and wired only once; ecgContainer being non-null marks that this has
        // already been done, so a later onStart does not add listeners again.
        if (ecgContainer == null) {
            ecgContainer = viewFlipper.findViewById(R.id.authEcgContainer);
            ecgProgressAnimationContainer = ecgContainer.findViewById(R.id.progressAnimationContainer);
            heartIdProgress = ecgContainer.findViewById(R.id.heartIdProgress);
            findNymiProgressContainer = viewFlipper.findViewById(R.id.progressContainer);
            authenticateFailedContainer = ecgContainer.findViewById(R.id.authenticateFailedContainer);
            progressHelper = new ProgressHelper(findNymiProgressContainer, 0, R.string.searching_nymi);

            ecgView = ecgContainer.findViewById(R.id.ecgView);
            scanIllustration = ecgContainer.findViewById(R.id.scanIllustration);
            ecgView.initializeRender(Constants.ECG_BACKGROUND_COLOR);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // initialize the wave sample buffer: 1.5 samples per dp of screen width, capped to 1024 points,
            // plus filter width extra samples
            int filterWidth = Constants.ECG_RENDERING_FILTER_WIDTH;
            // Screen width in dp is widthPixels / density: for example 1080 px at density 3 gives
            // 360 dp. That width is scaled by the rendering factor, capped at 1024, and the filter
            // width is added so the filter has samples at the edge.
            int bufferSize = Math.min(1024, (int)(Constants.ECG_RENDERING_FREQUENCE_FACTOR * displayMetrics.widthPixels / displayMetrics.density)) + filterWidth;
            Log.d(LOG_TAG, "ECG buffer size: " + bufferSize + ", filter width: " + filterWidth);
            ecgView.initializeSampleDrawing(bufferSize, 0.95f, 3, Constants.ECG_LINE_COLOR, filterWidth);
            ecgProgressAnimation = viewFlipper.findViewById(R.id.progressAnimation);

            activatedView = viewFlipper.findViewById(R.id.activatedView);
            goSupport = viewFlipper.findViewById(R.id.goSupport);
            tryAgain = viewFlipper.findViewById(R.id.retryConnect);
            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click within DOUBLE_CLICK_TIME of the last accepted click is ignored, so a
                    // double tap does not start two searches.
                    if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
                        lastClickTime = System.currentTimeMillis();
                        restartAuthentication();
                    }
                }
            });

            goSupport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Validation is stopped before leaving so the controller does not keep
                    // reporting to a finished activity.
                    if (validationController != null) {
                        validationController.stopValidation();
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://helpdesk.example"));
                    startActivity(browserIntent);
                    getActivity().finish();
                }
            });

            activatedView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Entry point for a new attempt: builds the provision from the model, restarts validation and
     * shows the searching progress. It needs onStart to have run so that progressHelper exists.
     */
    public void startAuthentication(HeartIdModel model) {
        try {
            // If no instance is available the error is only logged and nca stays as before; later
            // calls such as addCallback use this field.
            nca = Nca.getInstance();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "No Nca!", e);
        }

        this.model = model;
        final Provision provision = model.getProvision();
        // Copies the stored band id and key into the provision that validation uses to find and
        // check the band.
        NclProvision p = new NclProvision();
        Nymi.setProvisionIdBytes(p, provision.getNymiId());
        Nymi.setProvisionKeyBytes(p, provision.getKey());

        // An existing controller is stopped and reused, so validation callbacks keep matching the
        // stored field; only the first call creates one.
        if (validationController != null) {
            validationController.stopValidation();
        }
        else {
            validationController = new AuthenticationController(getActivity());
        }

        authenticated = false;
        // Clears the result before validation starts, so a stale success from an earlier attempt
        // is not kept.
        validationController.startValidation(this, p, true, true, FINDING_TIMEOUT, VALIDATION_TIMEOUT);
        // setDisplayedChild is called only when the index differs, which avoids a needless change
        // of screen; the same check is used throughout.
        if (viewFlipper.getDisplayedChild() != AUTH_PROGRESS_VIEW_INDEX) {
            viewFlipper.setDisplayedChild(AUTH_PROGRESS_VIEW_INDEX);
        }

        progressHelper.setLowerMessage(getString(R.string.searching_nymi));
        progressHelper.showProgress();
    }

    @Override
    public void onPause() {
        if (ecgView != null) {
            ecgView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ecgView != null) {
            ecgView.onResume();
        }
    }

    /**
     * Safe to call before onStart or twice in a row, because every helper and controller is
     * null-checked.
     */
    public void stopAuthenticationProcess() {
        Log.d(LOG_TAG, "Stop authentication.");
        if (progressHelper != null) {
            progressHelper.hideProgress();
        }

        if (ecgAuthenticationController != null) {
            ecgAuthenticationController.stopAuthentication();
        }

        if (validationController != null) {
            validationController.stopValidation();
        }
    }

    protected void showProgress(int progress) {
        if (heartIdProgress != null) {
            heartIdProgress.setProgress(progress);
        }
    }

    /**
     * Shown on the ECG screen when matching fails: the progress animation and bar are hidden and
     * the failure panel with its password option is revealed.
     */
    protected void showAuthFailed() {
        // The NCL listener is registered again here if an earlier step removed it, so
        // disconnections are still caught while the user decides.
        if (nclCallback == null) {
            nclCallback = new MyNclCallback();
            nca.addCallback(nclCallback);
        }
        ecgProgressAnimationContainer.setVisibility(View.GONE);
        heartIdProgress.setVisibility(View.GONE);
        authenticateFailedContainer.setVisibility(View.VISIBLE);

        // The listener is set again on every failure; each call replaces the previous one rather
        // than adding a second.
        View enterPassword = authenticateFailedContainer.findViewById(R.id.enterPassword);
        enterPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
                    lastClickTime = System.currentTimeMillis();
                    if (ecgView != null) {
                        ecgView.setVisibility(View.INVISIBLE);
                    }

                    showPasswordAuthentication();
                }
            }
        });
    }

    /**
     * Switches to the success view once and, the first time the app ever gets here, shows an
     * information dialog.
     */
    protected void showAuthenticated() {
        if (AUTHENTICATED_VIEW_INDEX != viewFlipper.getDisplayedChild()) {
            viewFlipper.setDisplayedChild(AUTHENTICATED_VIEW_INDEX);

            Context context = getActivity();
            if (context != null) {
                // An empty marker file in the app's files directory records that the dialog was
                // shown. If creating it fails the dialog still appears, and it will appear again
                // on the next success.
                File dialogShownFile = new File(context.getFilesDir(), "show-hid-ad-dialog");
                if (!dialogShownFile.exists()) {
                    try {
                        dialogShownFile.createNewFile();
                    } catch (IOException e) {
                        Log.e(LOG_TAG,
                                "Unable to create file " + context.getFilesDir() + "/show-hid-ad-dialog");
                    }
                    new AlertDialog.Builder(context)
                            .setTitle("Coming Soon")
                            .setMessage("Soon, you can activate your Nymi Band with just your finger! No Companion required. " +
                                    "Stay tuned for the firmware update!")
                            .setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
    }

    /**
     * Shows the password screen, registering the NCL listener if none is registered, and brings up
     * the keyboard after a short delay.
     */
    protected void showPasswordAuthentication() {
        if (nclCallback == null) {
            nclCallback = new MyNclCallback();
            nca.addCallback(nclCallback);
        }
        if (viewFlipper.getDisplayedChild() != AUTH_PASSWORD_VIEW_INDEX) {
            viewFlipper.setDisplayedChild(AUTH_PASSWORD_VIEW_INDEX);
        }

        // With a hardware keyboard the soft keyboard is kept hidden; otherwise the system decides.
        if (SystemUtils.hasHardwareKeyboard(getActivity())) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }

        // The password views and their listeners are wired only on the first call; later calls
        // reuse them.
        if (password == null) {
            password = viewFlipper.findViewById(R.id.password);
            View.OnKeyListener keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Enter on key-down checks the password at once and consumes the key, without
                    // the double-click check, but it still sets lastClickTime so a quick tap on
                    // the verify button is ignored.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER: {
                            lastClickTime = System.currentTimeMillis();
                            checkPassword();
                            return true;
                        }

                        }
                    return false;
                }
            };
            password.setOnKeyListener(keyListener);

            verifyPassword = viewFlipper.findViewById(R.id.verifyPassword);
            verifyPassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
                        lastClickTime = System.currentTimeMillis();
                        checkPassword();
                    }
                }
            });
        }

        // Clears any earlier entry each time the screen is shown.
        password.setText(null);

        // Showing the keyboard is delayed 300 ms, so it is requested after the flipper has changed
        // screen.
        SystemUtils.runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                SystemUtils.showSoftKeyboard(password);
            }
        }, 300);
    }

    /**
     * Switches to the connection-fail view; the noDevice flag is only logged here and does not
     * change the view.
     */
    protected void showNymiFailed(boolean noDevice) {
        Log.d(LOG_TAG, "Show fail view: " + noDevice);

        // The keyboard is hidden only when leaving the password screen, since that is where it was
        // shown.
        if (viewFlipper.getDisplayedChild() == AUTH_PASSWORD_VIEW_INDEX) {
            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    SystemUtils.hideSoftKeyboard(password);
                }
            });
        }

        if (viewFlipper.getDisplayedChild() != AUTH_CONNECT_FAIL_VIEW_INDEX) {
            viewFlipper.setDisplayedChild(AUTH_CONNECT_FAIL_VIEW_INDEX);
        }

        // The waveform is hidden 100 ms later, after the flipper has begun switching away from it.
        if (ecgView != null) {
            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    ecgView.setVisibility(View.INVISIBLE);
                }
            }, 100);
        }

        ecgProgressAnimation.setVisibility(View.GONE);
    }

    /**
     * Switches to the ECG-fail view and wires its buttons: "next" restarts the whole attempt from
     * searching, and cancel finishes the activity.
     */
    protected void showEcgFailed() {
        Log.d(LOG_TAG, "Show ECG fail view.");
        if (ECG_FAIL_VIEW_INDEX != viewFlipper.getDisplayedChild()) {
            viewFlipper.setDisplayedChild(ECG_FAIL_VIEW_INDEX);
        }

        if (ecgView != null) {
            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    ecgView.setVisibility(View.INVISIBLE);
                }
            }, 100);
        }

        // The buttons are looked up and their listeners replaced on each call, so repeated
        // failures do not stack listeners.
        ViewGroup container = viewFlipper.findViewById(R.id.ecgFailedContainer);
        CustomFontButton btnTryAgain = container.findViewById(R.id.next);
        CustomFontButton btnCancel = container.findViewById(R.id.cancel);
        btnCancel.setVisibility(View.VISIBLE);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartAuthentication();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        ecgProgressAnimation.setVisibility(View.GONE);
    }


    @Override
    public void onStop() {
        // Stops all work before the NCL listener is removed, so no further events reach this
        // fragment once it is stopped.
        stopAuthenticationProcess();

        if (nclCallback != null) {
            nca.removeCallback(nclCallback);
            nclCallback = null;
        }

        super.onStop();
    }

    /**
     * Called by the activity to resume after onValidated suspended the flow. It returns true only
     * when a suspended flow was resumed with a controller present; without a controller the fail
     * view is posted instead and false is returned.
     */
    public boolean continueAuthentication() {
        boolean suspended = false;

        if (authenticationSuspended) {
            authenticationSuspended = false;
            if (validationController != null) {
                authenticateNymi();
                suspended = true;
            } else {
                SystemUtils.runOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        showNymiFailed(false);
                    }
                });
            }
        }

        return suspended;
    }

    /**
     * Runs after validation. A band that still needs authenticating gets the option screen, and
     * one that is already authenticated is reported as authenticated at once. Validation is
     * stopped either way.
     */
    protected void authenticateNymi() {
        // The NCL listener is added on every call, even when the field already held one.
        if (!validationController.isNymiAuthenticated()) {
            if (nclCallback == null) {
                nclCallback = new MyNclCallback();
            }
            nca.addCallback(nclCallback);
            if (viewFlipper.getDisplayedChild() != AUTH_OPTION_VIEW_INDEX) {
                viewFlipper.setDisplayedChild(AUTH_OPTION_VIEW_INDEX);
            }

            activateWithEcg = viewFlipper.findViewById(R.id.activateWithEcg);
            activateWithPassword = viewFlipper.findViewById(R.id.activateWithPassword);
            skipActivation = viewFlipper.findViewById(R.id.activateNone);
            // Vibrates once (repeat index -1) to draw the user to the choice.
            SystemUtils.vibrate(getActivity(), Constants.ATTENTION_VIBRAT_PATTERN, -1);

            // A new ECG controller replaces any earlier one, so callbacks from the old one fail
            // the identity checks below.
            ecgAuthenticationController = new EcgAuthenticationController(getActivity(), manager.getNymiHandle(), this);

            activateWithEcg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
                        lastClickTime = System.currentTimeMillis();
                        // Starting an ECG run resets the result, the sample clock and the
                        // waveform, and shows a bar at 0 before the controller starts.
                        authenticated = false;
                        firstECGTime = 0;
                        ecgView.clearSamples();
                        progressHelper.hideProgress();
                        showProgress(0);
                        scanIllustration.setVisibility(View.VISIBLE);
                        heartIdProgress.setVisibility(View.VISIBLE);
                        authenticateFailedContainer.setVisibility(View.GONE);
                        ecgAuthenticationController.startECGAuthentication(AuthenticatNymiFragment.this, nymiHandle, model);
                        if (viewFlipper.getDisplayedChild() != AUTH_ECG_VIEW_INDEX) {
                            viewFlipper.setDisplayedChild(AUTH_ECG_VIEW_INDEX);
                        }
                        ecgProgressAnimationContainer.setVisibility(View.VISIBLE);
                        ecgProgressAnimation.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "Animate: " + ecgProgressAnimation);
                        // After 3 s the illustration is swapped for the live waveform, but only if
                        // the ECG screen is still shown, because a failure may already have
                        // switched away.
                        SystemUtils.runOnMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                if (viewFlipper.getDisplayedChild() == AUTH_ECG_VIEW_INDEX) {
                                    ecgView.setVisibility(View.VISIBLE);
                                    scanIllustration.setVisibility(View.GONE);
                                }
                            }
                        }, 3000);
                    }
                }
            });

            activateWithPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
                        lastClickTime = System.currentTimeMillis();
                        authenticated = false;
                        showPasswordAuthentication();
                    }
                }
            });

            // Skipping removes the listener first, so the session ending is not reported as a
            // failure, and ends the session only when a handle is known.
            skipActivation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (nclCallback != null) {
                        nca.removeCallback(nclCallback);
                        nclCallback = null;
                    }
                    validationController.stopValidation();
                    if (nymiHandle != -1) {
                        nca.endSession(nymiHandle);
                    }
                    getActivity().finish();
                }
            });
        }
        else {
            // Already authenticated: the activity is told directly, with no option screen.
            authenticated = true;
            manager.onAuthenticated(nymiHandle);
        }
        // Clears the suspended flag, since the flow is now running.
        authenticationSuspended = false;
        validationController.stopValidation();
    }

    @Override
    public void onStartProcess(ValidationController controller) {
    }

    /**
     * Validation callbacks may arrive off the main thread, so every view change is posted to the
     * main looper.
     */
    @Override
    public void onFound(ValidationController controller) {
        SystemUtils.runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                progressHelper.setLowerMessage(getString(R.string.connecting_nymi));
            }
        });
    }

    /**
     * Stores the handle and firmware version, gives them to the activity, then either suspends or
     * goes on according to what manager.onValidated returns.
     */
    @Override
    public void onValidated(ValidationController controller) {
        if (validationController == controller) {
            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "Nymi validated, authenticate it ...");
                    progressHelper.hideProgress();

                    nymiHandle = controller.getNymiHandle();
                    UpdateFirmwareController.setFirmwareVersion(controller.getFirmwareVersion());
                    manager.setNymiHandle(nymiHandle);
                    // A true return means the activity will call continueAuthentication later;
                    // false authenticates at once.
                    if (manager.onValidated(controller.getNymiHandle(), validationController.isNymiAuthenticated())) {
                        authenticationSuspended = true;
                    } else {
                        authenticationSuspended = false;
                        authenticateNymi();
                    }
                }
            });
        }
    }

    /**
     * The fail view is shown only while validation was running or the state is FAILED or
     * NO_DEVICE; the controller is stopped in every case where it is the current one.
     */
    @Override
    public void onFailure(ValidationController controller) {
        if (validationController == controller) {
            ValidationController.State state = validationController.getState();
            Log.d(LOG_TAG, "Validation failed: " + state);
            if (validationController.isValidating() || state == ValidationController.State.FAILED || state == ValidationController.State.NO_DEVICE) {
                SystemUtils.runOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        showNymiFailed(state == ValidationController.State.NO_DEVICE);
                    }
                });
            }

            validationController.stopValidation();
        }
    }

    /**
     * Handled the same way as a validation failure: the fail view is shown under the same states
     * and the controller is stopped.
     */
    @Override
    public void onDisconnected(ValidationController controller) {
        if (validationController == controller) {
            ValidationController.State state = validationController.getState();
            if (validationController.isValidating() || state == ValidationController.State.FAILED || state == ValidationController.State.NO_DEVICE) {
                SystemUtils.runOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        showNymiFailed(state == ValidationController.State.NO_DEVICE);
                    }
                });
            }
            validationController.stopValidation();
        }
    }

    /**
     * Once ECG capture starts the NCL listener is removed, so disconnect events during capture go
     * through this controller's onDisconnected instead.
     */
    @Override
    public void onStartECG(EcgAuthenticationController that) {
        if (ecgAuthenticationController == that) {
            Log.d(LOG_TAG, "ECG started...");
            if (nclCallback != null) {
                nca.removeCallback(nclCallback);
                nclCallback = null;
            }

            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    firstECGTime = 0;
                    ecgView.clearSamples();
                    heartIdProgress.setVisibility(View.VISIBLE);
                    showProgress(0);
                }

            });
        }
    }

    /**
     * Appends each block of samples and maps the elapsed time onto a 60 s scale for the progress
     * bar.
     */
    @Override
    public void onECG(EcgAuthenticationController that, double[] samples) {
        if (ecgAuthenticationController == that) {
            if (firstECGTime == 0) {
                firstECGTime = System.currentTimeMillis();
            }
            lastECGTime = System.currentTimeMillis();
            ecgView.appendSamples(samples, samples.length);
            // For example 30 000 ms after the first sample gives 30 000 × 100 / 60 000 = 50; the
            // value goes past 100 if samples keep arriving after 60 s.
            int progress = (int) (lastECGTime - firstECGTime) * 100 / (60 * 1000);
            showProgress(progress);
        }
    }

    /**
     * Fills the bar when sampling completes, however long it took.
     */
    @Override
    public void onECGSampleCompleted(EcgAuthenticationController that) {
        if (ecgAuthenticationController == that) {
            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    showProgress(100);
                }
            });
        }
    }

    @Override
    public void onStartAuthentication(EcgAuthenticationController that) {
    }

    /**
     * Reports success with the stored handle, stops the ECG controller, and drops the NCL listener
     * since the flow is over.
     */
    @Override
    public void onAuthenticated(EcgAuthenticationController that) {
        if (ecgAuthenticationController == that) {
            authenticated = true;
            manager.onAuthenticated(nymiHandle);
            ecgAuthenticationController.stopAuthentication();
            if (nclCallback != null) {
                nca.removeCallback(nclCallback);
                nclCallback = null;
            }
        }
    }

    /**
     * The controller is stopped on the main thread before the retry options appear.
     */
    @Override
    public void onAuthenticationFailed(EcgAuthenticationController that) {
        if (ecgAuthenticationController == that) {
            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    that.stopAuthentication();
                    showAuthFailed();
                }
            });
        }
    }

    /**
     * Shows the ECG-fail view only in failure, no-device, authenticating or ECG-completed states.
     */
    @Override
    public void onFailure(EcgAuthenticationController that) {
        if (ecgAuthenticationController == that) {
            EcgAuthenticationController.State state = ecgAuthenticationController.getState();
            if (state == EcgAuthenticationController.State.FAILED || state == EcgAuthenticationController.State.FAILED_AUTHENTICATING || state == EcgAuthenticationController.State.NO_DEVICE || state == EcgAuthenticationController.State.AUTHENTICATING || state == EcgAuthenticationController.State.ECG_COMPLETED) {
                SystemUtils.runOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        showEcgFailed();
                    }

                });
            }


            // In FAILED_AUTHENTICATING the controller is left running; any other state stops it.
            if (state != EcgAuthenticationController.State.FAILED_AUTHENTICATING) {
                ecgAuthenticationController.stopAuthentication();
            }
        }
    }

    /**
     * Same state filter as onFailure, but it ends on the connection-fail view, marked as no-device
     * when the state is NO_DEVICE.
     */
    @Override
    public void onDisconnected(EcgAuthenticationController that) {
        if (ecgAuthenticationController == that) {
            EcgAuthenticationController.State state = ecgAuthenticationController.getState();
            if (state == EcgAuthenticationController.State.FAILED || state == EcgAuthenticationController.State.FAILED_AUTHENTICATING || state == EcgAuthenticationController.State.NO_DEVICE || state == EcgAuthenticationController.State.AUTHENTICATING || state == EcgAuthenticationController.State.ECG_COMPLETED) {
                SystemUtils.runOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        showNymiFailed(state == EcgAuthenticationController.State.NO_DEVICE);
                    }

                });
            }

            if (state != EcgAuthenticationController.State.FAILED_AUTHENTICATING) {
                ecgAuthenticationController.stopAuthentication();
            }
        }
    }

    /**
     * Compares the typed text with the stored password through CryptoUtil. On a match it hides the
     * keyboard and asks the ECG controller to authenticate; on a mismatch it shows a toast and
     * selects the text for retyping.
     */
    protected void checkPassword() {
        String pass = password.getText().toString();
        if (CryptoUtil.matchPassword(pass, model.getPassword())) {
            SystemUtils.hideSoftKeyboard(verifyPassword);
            // Needs authenticateNymi to have created ecgAuthenticationController; the result
            // arrives through onAuthenticated or a failure callback.
            ecgAuthenticationController.authenticate(AuthenticatNymiFragment.this, nymiHandle, model);

            if (nclCallback != null) {
                nca.removeCallback(nclCallback);
                nclCallback = null;
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
            password.selectAll();
            // The keyboard is shown again after 300 ms, since the toast and selection may have
            // dismissed it.
            SystemUtils.runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    SystemUtils.showSoftKeyboard(password);
                }
            }, 300);
        }
    }

    /**
     * Does nothing before startAuthentication has stored a model; otherwise the same model is used
     * again.
     */
    protected void restartAuthentication() {
        if (model != null) {
            if (validationController != null) {
                validationController.stopValidation();
            }
            startAuthentication(model);
        }
    }

    /**
     * Listens to all Nca events, but acts only while the user is on the option, ECG or password
     * view.
     */
    class MyNclCallback implements NclCallback {

        @Override
        public void call(NclEvent event, Object userData) {
            Log.d(LOG_TAG, this.toString() + ": " + event.getClass().getName());

            // Events are ignored on other screens, and on the ECG screen when the controller is
            // missing or already failed, so a failure already shown is not replaced by the
            // connection-fail view.
            int currentView = viewFlipper.getDisplayedChild();
            if ((currentView != AUTH_OPTION_VIEW_INDEX) && (currentView != AUTH_ECG_VIEW_INDEX) && (currentView != AUTH_PASSWORD_VIEW_INDEX)) {
                return;
            }
            else if (currentView == AUTH_ECG_VIEW_INDEX &&
                     (ecgAuthenticationController == null ||
                      ecgAuthenticationController.getState() == EcgAuthenticationController.State.FAILED ||
                      ecgAuthenticationController.getState() == EcgAuthenticationController.State.FAILED_AUTHENTICATING)) {
                return;
            }

            if (event instanceof NclEventDisconnection) {
                // The fail view is shown when the event's handle is the stored one, and a handle
                // other than -1 is stored.
                if (((NclEventDisconnection) event).handle == nymiHandle && nymiHandle != -1) {
                    SystemUtils.runOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            showNymiFailed(false);
                        }
                    });
                }
            }
            else if (event instanceof NclEventError) {
                Log.e(LOG_TAG, "NCL failed: " + ((NclEventError) event).code + ", " + Ncl.getErrorCode());
                // This branch runs when the event comes from the band whose handle is stored, or
                // whenever a handle other than -1 is stored, and it ends on the connection-fail
                // view like a disconnection.
                if (((NclEventError) event).handle == nymiHandle || nymiHandle != -1) {
                    SystemUtils.runOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            showNymiFailed(false);
                        }
                    });
                }
            }
        }
    }
}
