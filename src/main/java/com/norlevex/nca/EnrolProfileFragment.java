/*
 * Collects a profile name during enrolment and greets the user once a name is present. Views are
 * looked up and listeners wired a single time in onStart, and the host activity must be an
 * EnrolManager. Each text change runs processName, which trims the input and shows or hides the
 * greeting. A tap on the start view hands the trimmed name to the manager's onProfileNameProvided.
 */
package com.norlevex.nca;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norlevex.utils.SystemUtils;

public class EnrolProfileFragment extends Fragment {

	protected static final String LOG_TAG = "NCA Profile";
	protected static final int MIN_NAME_LENGTH = 1;
	protected static final boolean ENABLE_AUTO_NAME = false;
	
	/**
	 * Host activity, refreshed on every onStart; the cast fails if the activity is not an
	 * EnrolManager.
	 */
	protected EnrolManager manager;
	protected ViewGroup greetingContainer;
	protected TextView greeting;
	protected View startSetup;
	protected EditText nameInput;

	/**
	 * Time of the last accepted tap on the start view, used to drop rapid repeat taps.
	 */
	protected long lastClickTime;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.enrol_profile_stage, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		manager = (EnrolManager) getActivity();
		 
		// onStart can run many times, so the null nameInput marks the first run and keeps
		// listeners from being added twice.
		if (nameInput == null) {
			
		    ViewGroup view = (ViewGroup)getView();
			nameInput = view.findViewById(R.id.name);
			greetingContainer = view.findViewById(R.id.greetingContainer);
			greeting = greetingContainer.findViewById(R.id.greeting);
			startSetup = greetingContainer.findViewById(R.id.beginSetting);
			// INVISIBLE rather than GONE keeps the greeting's space in the layout, so the form
			// does not shift when it appears.
			greetingContainer.setVisibility(View.INVISIBLE);
	
			// With a hardware keyboard the soft keyboard is kept hidden; otherwise the window's
			// default behaviour applies.
			if (SystemUtils.hasHardwareKeyboard(getActivity())) {
		    	getActivity().getWindow().setSoftInputMode(
		    			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		    } else {
		    	getActivity().getWindow().setSoftInputMode(
		    			WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		    }
			
	        nameInput.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            }
	       
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            }
	       
	            @Override
	            public void afterTextChanged(Editable s) {
	            	processName();
	            }
	        });

	        startSetup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap only counts when more than Constants.DOUBLE_CLICK_TIME has passed
					// since the last accepted one, so a quick double tap reaches the manager once.
					if ((System.currentTimeMillis() - lastClickTime) > Constants.DOUBLE_CLICK_TIME) {
						lastClickTime = System.currentTimeMillis();
						String name = nameInput.getText().toString().trim();
						if (name.length() >= MIN_NAME_LENGTH) {
							manager.onProfileNameProvided(name); 
						}
					}
				}
			});
            
	        // Brings the greeting into line with any text already in the field before the user
	        // types.
	        processName();
	        
	        // Asks for the soft keyboard on the name field after a delay argument of 500, rather
	        // than right away.
	        SystemUtils.runOnMainLooper(new Runnable() {
				@Override
				public void run() {
					SystemUtils.showSoftKeyboard(nameInput);						
				}
			}, 500);
	        
		}
	}
	
	// Re-evaluate the entered name and update the greeting
	public void restart() {
		processName();
	}
	
	protected void processName() {
		
    	// The text is trimmed, so "  Ann " becomes "Ann" with length 3 and shows the greeting,
    	// while "   " trims to length 0 and hides it.
    	String name = nameInput.getText().toString().trim();
    	if (name.length() >= MIN_NAME_LENGTH) {
			greeting.setText(getActivity().getString(R.string.greeting, name));
			greetingContainer.setVisibility(View.VISIBLE);     			
    	} else
			greetingContainer.setVisibility(View.INVISIBLE);     			
	}
}
