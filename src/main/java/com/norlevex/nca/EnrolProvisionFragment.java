/*
 * Runs the device provisioning step of enrolment and then validates the newly provisioned device
 * before reporting success. A ViewFlipper switches between instruction, LED pattern, progress,
 * failure and two help pages. ProvisionController callbacks lead through discovery, an LED pattern
 * the user must copy with switches, and provisioning. On success an AuthenticationController
 * starts validation, and its callbacks either complete the process, suspend it while the manager
 * decides, or show the failure page. Controller callbacks hand UI work to
 * SystemUtils.runOnMainLooper, and each one ignores events from controllers other than the ones
 * held here.
 */
package com.norlevex.nca;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norlevex.heartid.model.Provision;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncu.Nymi;
import com.norlevex.ncu.ProvisionController;
import com.norlevex.ncu.ValidationController;
import com.norlevex.utils.SystemUtils;
import com.norlevex.view.GifView;

public class EnrolProvisionFragment extends Fragment
							implements ProvisionController.ProvisionProcessListener, ValidationController.ValidationProcessListener {

	protected static final String LOG_TAG = "Nymi Enrol";

    /**
     * These indexes must match the order of the ViewFlipper's children in enrol_provision_stage.
     */
    protected static final int INSTRUCTION_VIEW_INDEX = 0;
    protected static final int PATTERN_VIEW_INDEX = 1;
    protected static final int PROGRESS_VIEW_INDEX = 2;
    protected static final int PROVISION_FAILED_VIEW_INDEX = 3;
    protected static final int HELP1_VIEW_INDEX = 4;
    protected static final int HELP2_VIEW_INDEX = 5;
    
    protected static final long DISCOVERY_WAIT_TIME = 5000;
    /**
     * Works out to 5000 * 2 + 2000 = 12000, in the same units as the other wait times.
     */
    protected static final long CONNECTION_WAIT_TIME = DISCOVERY_WAIT_TIME * 2 + 2000;
    protected static final long PROVISION_WAIT_TIME = DISCOVERY_WAIT_TIME;
    protected static final long TIME_TO_WAIT_AFTER_PROVISION = 2000;
    protected static final boolean LED_PATTERN_UNIDIRECTIONAL = true;

    protected ProvisionController provisionController;
	protected AuthenticationController validationController;
	/**
	 * Set when manager.onValidated returns true; continueProvision later clears it and finishes or
	 * fails the process.
	 */
	protected boolean provisionSuspended = false;
	protected boolean searchAnother = false;
	/**
	 * Handle reported by the controllers; -1 until provisioning or validation supplies one.
	 */
	protected int nymiHandle = -1;
	protected ViewFlipper viewFlipper;
    protected ViewGroup instructionContainer;
    protected GifView discoverProgress;
    protected EnrolManager  manager;
    protected ViewGroup ledContainer;
    protected View tryAgain;
    protected ProgressHelper progressHelper;
    protected Button confirm;
    protected Button noPattern;
    protected GifView helpAnimation;
    protected View help;
    protected View next1;
    protected View next2;
    protected View goSupport1;
    protected View goSupport2;
    protected ImageView connectNymiImage;
    protected ViewGroup progressContainer;
    protected ViewGroup patternContainer;
    protected long lastClickTime = 0;
    protected NclProvision nclProvision;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	viewFlipper = (ViewFlipper) inflater.inflate(R.layout.enrol_provision_stage, container, false);
    	viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));

    	return viewFlipper;
	}

	@Override
    public void onStop() {
		// Stops any running provisioning or validation when the fragment leaves the screen.
		endProcess();
        super.onStop();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
	
		manager = (EnrolManager) getActivity();
		 
		// Views are cached only on the first onStart; a non-null instructionContainer means the
		// lookups are already done.
		if (instructionContainer == null) {
			
			ViewGroup view = (ViewGroup) getView();
			instructionContainer = view.findViewById(R.id.instructionContainer);
			progressContainer = view.findViewById(R.id.progressContainer);
			patternContainer = view.findViewById(R.id.patternContainer);
			progressHelper = new ProgressHelper(progressContainer);
			discoverProgress = view.findViewById(R.id.discoverProgress);
			helpAnimation = viewFlipper.findViewById(R.id.help2Animation);			
			connectNymiImage = view.findViewById(R.id.connectNymiImage);
		}
    }
    
    // Restart the provisioning process
	public void restart(boolean onFailure) {
		endProcess();
		startProvision(onFailure);
	}
	
	public void endProcess() {
		
		Log.d(LOG_TAG, "End provisioning process");
		
		// Either controller may still be null if its stage never started, so each is checked
		// before it is stopped.
		if (provisionController != null)
			provisionController.stopProvision();
		
		if (validationController != null)
			validationController.stopValidation();
	}

	public boolean isProvisionSuspended() {
		return provisionSuspended;
	}
	
	public boolean isProvisionInProgress() {
		
		// A null controller counts as not in progress; DISCOVERING, PROVISIONING, AGREEING and
		// AGREED all count as active.
		ProvisionController.State state = (provisionController != null)? provisionController.getState() : null;
		return state!= null && (state == ProvisionController.State.DISCOVERING || state == ProvisionController.State.PROVISIONING ||
								state == ProvisionController.State.AGREEING || state == ProvisionController.State.AGREED);
	}
	
	public boolean isValidationInProgress() {
		
		// Returns false with no validation controller; FINDING, VALIDATING and both RETRIEVE
		// states count as active.
		ValidationController.State state = (validationController != null)? validationController.getState() : null;
		return state!= null && (state == ValidationController.State.FINDING ||
								state == ValidationController.State.VALIDATING ||
								state == ValidationController.State.RETRIEVE_AUTHENTICATION_STATUS ||
								state == ValidationController.State.RETRIEVE_FIRMWARE_VERSION);
	}

	protected void startProvision(boolean restart) {
	
		Log.d(LOG_TAG, "Start provisioning process ..");
		
		// Each attempt starts back on the instruction page with the discovery animation showing.
		if (viewFlipper.getDisplayedChild() != INSTRUCTION_VIEW_INDEX)
			viewFlipper.setDisplayedChild(INSTRUCTION_VIEW_INDEX);
		
		discoverProgress.setVisibility(View.VISIBLE);
		helpAnimation.setVisibility(View.INVISIBLE);
		
		// The controller is created once and reused, and any provisioning still running is stopped
		// before a new run starts.
		if (provisionController == null)
			provisionController = new ProvisionController(getActivity());
		if (provisionController.isProvisioning())
			provisionController.stopProvision();
			
		updateProvisionMessages(false);
		
		// The controller calls back into this fragment through the ProvisionProcessListener
		// methods below.
		provisionController.startProvisionProcess(this, DISCOVERY_WAIT_TIME, CONNECTION_WAIT_TIME, PROVISION_WAIT_TIME);
	}
	    
	protected void updateProvisionMessages(boolean connecting) {

		TextView connectionStatus = instructionContainer.findViewById(R.id.connectionStatus);
	
		if (connecting)
			connectionStatus.setText(R.string.connecting_nymi);	
		else
			connectionStatus.setText(R.string.searching_nymi);	
	}	
	
	protected void showProgress(String upperMessage, String lowerMessage) {
		
        discoverProgress.setVisibility(View.INVISIBLE);
        helpAnimation.setVisibility(View.INVISIBLE);
        
        // Switches to the progress page only if it is not already showing.
        if (PROGRESS_VIEW_INDEX != viewFlipper.getDisplayedChild())
        	viewFlipper.setDisplayedChild(PROGRESS_VIEW_INDEX);
        
        progressHelper.setUpperMessage(upperMessage);
        progressHelper.setLowerMessage(lowerMessage);
        progressHelper.showProgress();
	}
	
	protected void showFailure(boolean noNymi) {
		
		Log.d(LOG_TAG, "Show failure view: " + noNymi);
		
        if (PROVISION_FAILED_VIEW_INDEX != viewFlipper.getDisplayedChild())
            viewFlipper.setDisplayedChild(PROVISION_FAILED_VIEW_INDEX);
        
        // The failure and help buttons are looked up and wired only the first time the failure
        // page is shown, since goSupport1 stays set afterwards.
        if (goSupport1 == null) {
            goSupport1 = viewFlipper.findViewById(R.id.goSupport1);
            goSupport2 = viewFlipper.findViewById(R.id.goSupport2);
            help = viewFlipper.findViewById(R.id.help);
            next1 = viewFlipper.findViewById(R.id.next1);
            next2 = viewFlipper.findViewById(R.id.next2);
            tryAgain = viewFlipper.findViewById(R.id.retryConnect);
            
            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if ((System.currentTimeMillis() - lastClickTime) > Constants.DOUBLE_CLICK_TIME) {
                		lastClickTime = System.currentTimeMillis();
                		startProvision(true);
                	}
                }
            });
           
            View.OnClickListener goSupportListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if ((System.currentTimeMillis() - lastClickTime) > Constants.DOUBLE_CLICK_TIME) {
                		// Validation is stopped before the browser opens, so it does not keep
                		// running in the background.
                		if (validationController != null)
                			validationController.stopValidation();
                		
                		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                											Uri.parse("http://helpdesk.example"));
                		startActivity(browserIntent);
                	}
                }
            };

            goSupport1.setOnClickListener(goSupportListener);
            goSupport2.setOnClickListener(goSupportListener);
                        
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if ((System.currentTimeMillis() - lastClickTime) > Constants.DOUBLE_CLICK_TIME) 
                		showHelp(0);
                }
            });
            
            View.OnClickListener nextListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if ((System.currentTimeMillis() - lastClickTime) > Constants.DOUBLE_CLICK_TIME) {
                		
	                	// From the first help page, Next goes to the second one; from any other
	                	// page it starts a new provisioning attempt.
	                	if (HELP1_VIEW_INDEX == viewFlipper.getDisplayedChild())
	                		showHelp(1);
	                	else 
	                		startProvision(true);
                	}
                }
            };
            
            next1.setOnClickListener(nextListener);
            next2.setOnClickListener(nextListener);
		}
	}
	
	protected void showHelp(int id) {
	
		// Page 0 hides the help animation and any other id shows the second page with the
		// animation visible.
		if (id == 0) {
	        if (HELP1_VIEW_INDEX != viewFlipper.getDisplayedChild())
	            viewFlipper.setDisplayedChild(HELP1_VIEW_INDEX);
	        helpAnimation.setVisibility(View.INVISIBLE);
		} else {
	        if (HELP2_VIEW_INDEX != viewFlipper.getDisplayedChild())
	            viewFlipper.setDisplayedChild(HELP2_VIEW_INDEX);
	        helpAnimation.setVisibility(View.VISIBLE);
		}
	}
	
	public void showLeds() {
		
		SystemUtils.vibrate(getActivity(), 
							Constants.ATTENTION_VIBRAT_PATTERN, -1);
		
		// Lookups repeat on every call because the pattern page is entered again after each
		// rejected pattern.
		viewFlipper.setDisplayedChild(PATTERN_VIEW_INDEX);

		ledContainer = patternContainer.findViewById(R.id.ledContainer);
		confirm = patternContainer.findViewById(R.id.confirmPattern);
		noPattern = patternContainer.findViewById(R.id.noPattern);
		
		// Confirm stays disabled until the switches match the device's LED pattern, which the
		// checked-change listener re-checks after each toggle.
		confirm.setEnabled(false);
		
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (provisionController != null && ((System.currentTimeMillis() - lastClickTime) > Constants.DOUBLE_CLICK_TIME)) {
					lastClickTime = System.currentTimeMillis();
					// Accepting the agreement lets provisioning go on; the result arrives later in
					// onProvisioned or onFailure.
					provisionController.acceptAgreement(false);						
			    	showProgress(getString(R.string.awesome), getString(R.string.one_moment));				
				}
			}
		});
		
		noPattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (provisionController != null && ((System.currentTimeMillis() - lastClickTime) > Constants.DOUBLE_CLICK_TIME)) {
					lastClickTime = System.currentTimeMillis();
					provisionController.rejectAgreement();
					// After a rejection a new provisioning attempt starts, with a delay argument
					// of 1000 rather than at once.
					SystemUtils.runOnMainLooper(new Runnable() {
						@Override
							public void run() {
							startProvision(true);
						}
					}, 1000);
				}
			}
		});
		
		// Update confirm button state when there is status change in any switch
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				confirm.setEnabled(validatePattern());
			}
		};

		// Each switch is cleared before its listener is attached, so the reset does not run
		// validatePattern.
		for (int i = 0; i < ledContainer.getChildCount(); i++) {
			((CompoundButton)ledContainer.getChildAt(i)).setChecked(false);
			((CompoundButton)ledContainer.getChildAt(i)).setOnCheckedChangeListener(listener);
		}
	}

	/**
	 * Returns true only when every switch matches the pattern exactly. For example, {true, false,
	 * true} needs switches 0 and 2 on and switch 1 off. It also returns true when there is no
	 * controller or no pattern. The LED container must have at least as many children as the
	 * pattern has entries.
	 */
	boolean validatePattern() {
	
		if (provisionController != null) {
			
			boolean[] ledPattern = provisionController.getLedPatterns();
	        if (ledPattern != null) {
		        boolean match = true;
		        for (int i = 0; i < ledPattern.length; i++) {
		        	if (ledPattern[i]) {
		        		if (!((CompoundButton)ledContainer.getChildAt(i)).isChecked())
		        			match = false;
		        	} else if (((CompoundButton)ledContainer.getChildAt(i)).isChecked())
		        		match = false;
		        }
		        if (!match)
		        	return false;
	        }
		}
		return true;
	}
	
	public void continueProvision() {
		
		// Does nothing unless onValidated suspended the process. Otherwise it finishes with
		// completeProcess or, with no validation controller, reports failure to the manager.
		if (provisionSuspended) {
			Log.d(LOG_TAG, "Continue provision..");
			provisionSuspended = false;
			if (validationController != null)
				completeProcess();
			else
				manager.onFailure(nymiHandle);
		}
	}

	/**
	 * Expects nclProvision to be set and validationController to be non-null. It stores the
	 * provision's id and key bytes in the model, tells the manager on the main looper, then stops
	 * validation.
	 */
	protected void completeProcess() {
	
		Log.d(LOG_TAG, "Complete provision process.");
		
		Provision provision = new Provision();
		provision.setNymiId(Nymi.getProvisionIdBytes(nclProvision));
		provision.setKey(Nymi.getProvisionKeyBytes(nclProvision));
		manager.getModel().setProvision(provision);
		
		SystemUtils.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				manager.onProvisioned(nymiHandle, nclProvision);
			}
		});
		
		validationController.stopValidation();
		provisionSuspended = false;
	}

	@Override
	public void onStartProcess(ProvisionController controller) {
	}
	
	@Override
	public void onNymiDiscovered(ProvisionController controller) {
		SystemUtils.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				updateProvisionMessages(true);					
			}
		});		
	}

	@Override
	public void onAgreement(ProvisionController controller) {
		
		// Stores the handle with the manager before showing the LED page, where the user copies
		// the pattern.
		if (provisionController == controller) {
			manager.setNymiHandle(controller.getNymiHandle());
			SystemUtils.runOnMainLooper(new Runnable() {
				@Override
				public void run() {
					showLeds();
				}
			});
		}
	}

	@Override
	public void onProvisioned(ProvisionController controller) {
		
		if (provisionController == controller) {
			
			// The handle and provision are captured before stopProvision runs below, since that
			// runs right away while validation starts only after the delay.
			nymiHandle = controller.getNymiHandle();
			nclProvision = controller.getProvision();
			
			if (nclProvision != null) {
				SystemUtils.runOnMainLooper(new Runnable() {
					@Override
					public void run() {
						
						// The validation controller is created once on first use, and this
						// fragment is its listener.
						if (validationController == null)
							validationController = new AuthenticationController(getActivity());
						
			        	validationController.startValidation(EnrolProvisionFragment.this, nclProvision, true, false);
					}
				}, TIME_TO_WAIT_AFTER_PROVISION);
			}
			provisionController.stopProvision();
		}
	}

	@Override
	public void onFailure(ProvisionController controller) {

		if (provisionController == controller) {

			final ProvisionController.State state = provisionController.getState();

			Log.d(LOG_TAG, "Provisioning failed: " + state);
			
			// The failure page is shown only while provisioning was still active or the state is
			// FAILED or NO_DEVICE. In every case the controller is stopped afterwards.
			if (provisionController.isProvisioning() ||
				state == ProvisionController.State.FAILED || state == ProvisionController.State.NO_DEVICE) {
				SystemUtils.runOnMainLooper(new Runnable() {
					@Override
					public void run() {
						showFailure(state == ProvisionController.State.NO_DEVICE);
					}
				});
			}
			provisionController.stopProvision();
		}
	}

	@Override
	public void onDisconnected(ProvisionController controller) {
		
		if (provisionController == controller) {
		
			// A disconnect counts as a failure only while provisioning is under way.
			if (provisionController.isProvisioning()) {
				provisionController.stopProvision();
				SystemUtils.runOnMainLooper(new Runnable() {
					@Override
					public void run() {
						showFailure(false);
					}
				});
			}
		}
	}
	
	@Override
	public void onStartProcess(ValidationController controller) {
	}
	
	@Override
	public void onFound(ValidationController controller) {
	}

	@Override
	public void onValidated(ValidationController controller) {
		
		if (validationController == controller) {
			Log.d(LOG_TAG, "Nymi validated");
			nymiHandle = controller.getNymiHandle();
			nclProvision = controller.getProvision();
			manager.setNymiHandle(nymiHandle);
			// With a provision, the firmware version is recorded and the manager chooses: true
			// suspends until continueProvision, false completes now. Without a provision,
			// validation is only stopped.
			if (controller.getProvision() != null) {
				UpdateFirmwareController.setFirmwareVersion(controller.getFirmwareVersion());
				if (manager.onValidated(nymiHandle, nclProvision))
					provisionSuspended = true;
				else {
					provisionSuspended = false;
					completeProcess();
				}
			} else {
				validationController.stopValidation();
			}
		}
	}

	@Override
	public void onFailure(ValidationController controller) {
		if (validationController == controller) {
			
			final ValidationController.State state = validationController.getState();
			Log.d(LOG_TAG, "Validation failed: " + state);
			
			// Follows the same rule as provisioning failures: the page shows while validating or
			// in the FAILED or NO_DEVICE state, and validation is always stopped.
			if (validationController.isValidating() ||
				state == ValidationController.State.FAILED || state == ValidationController.State.NO_DEVICE) {
				SystemUtils.runOnMainLooper(new Runnable() {
					@Override
					public void run() {
						showFailure(state == ValidationController.State.NO_DEVICE);
					}
				});
			}
			validationController.stopValidation();
		}
	}

	@Override
	public void onDisconnected(ValidationController controller) {
		
		if (validationController == controller) {
			if (controller.isValidating()) {
				
				// While suspended, the disconnect goes to the manager as a failure instead of
				// showing the failure page.
				if (provisionSuspended)
					manager.onFailure(nymiHandle);
				else {
					SystemUtils.runOnMainLooper(new Runnable() {
						@Override
						public void run() {
							showFailure(false);
						}
					});
				}
			}
			validationController.stopValidation();
		}
	 }

}
