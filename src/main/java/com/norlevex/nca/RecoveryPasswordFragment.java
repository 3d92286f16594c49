/*
 * Collects a new password twice, enables the save button only when both entries match and reach
 * the minimum length, then hashes the confirmation entry into the model supplied by the hosting
 * activity, stores it through the database helper and finishes that activity. onStart casts the
 * activity to HeartIdModelProvider and wires the views and listeners once. One text watcher on
 * both fields sends every edit through checkPasswords, which drives the confirmation field, the
 * info panel, the mismatch notice and the save button. The host can call restart to clear both
 * fields and bring the keyboard back.
 */
package com.norlevex.nca;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.utils.CryptoUtil;
import com.norlevex.utils.SystemUtils;

public class RecoveryPasswordFragment extends Fragment 
{
  /**
   * A password shorter than this keeps the confirmation field hidden and the save button disabled.
   */
  protected final static int MIN_PASSWORD_LENGTH = 6;
  
  protected View view;
  
  protected Button done;
  protected EditText password; 
  protected EditText confirmPassword; 
  protected ViewGroup passwordInfoContainer;
  protected FramedInfoTextHelper infoHelper;

  protected HeartIdModelProvider heartIdProvider;
  
  /**
   * Time of the last accepted click on the save button; starting at zero lets the first click
   * through.
   */
  protected long lastClickTime = 0;  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    view = inflater.inflate(R.layout.recovery_password, container, false);
    return view;
  }
  
  @Override
  public void onDestroy() 
  {
    super.onDestroy();
  }
    
  @Override
  public void onStart()
  {
    super.onStart();
    // The host activity must implement HeartIdModelProvider or this cast throws; it is re-read on
    // every start.
    heartIdProvider = (HeartIdModelProvider) getActivity();
    if (SystemUtils.hasHardwareKeyboard(getActivity())) {
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    } else {
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }
    
    // Only initialize these views and their listeners the first time through
    // (while passwordInfoContainer is still null).
    if (passwordInfoContainer == null) {
      
      passwordInfoContainer = getView().findViewById(R.id.passwordInfoContainer);
      infoHelper = new FramedInfoTextHelper(passwordInfoContainer);
      done = getView().findViewById(R.id.done);  
          
      password = getView().findViewById(R.id.password);
      confirmPassword = getView().findViewById(R.id.confirmPassword);
      
      password.setVisibility(View.VISIBLE);
      // INVISIBLE rather than GONE keeps the field's space in the layout, so revealing it later
      // does not shift the other views.
      confirmPassword.setVisibility(View.INVISIBLE);
      done.setText(R.string.save_password);
      
      done.setOnClickListener(new View.OnClickListener() {
        @Override 
        public void onClick(View v) {
          // Clicks closer together than Constants.DOUBLE_CLICK_TIME milliseconds to the last
          // accepted one are dropped, so the model is not saved and the activity not finished
          // twice.
          if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
            lastClickTime = System.currentTimeMillis();
            savePasswordAndFinish(false);
          }
        }
      });
      
      TextWatcher textWatcher = new TextWatcher() {
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void afterTextChanged(Editable s) { 
          // The same watcher is attached to both fields, so an edit to either one re-evaluates the
          // whole form.
          checkPasswords();
        }
      };
      
      View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
          
          boolean consumed = false;
          // Enter in the password field is consumed only once it holds at least six characters;
          // the keyboard is then shown for the confirmation field after 300 ms. Shorter input,
          // other keys and key-up events fall through to the field's normal handling.
          if (keyDown && keyCode == KeyEvent.KEYCODE_ENTER && v == password) {
            if (password.getText().length() >= MIN_PASSWORD_LENGTH) {
              consumed = true;
              SystemUtils.runOnMainLooper(new Runnable() {
                @Override 
                public void run() {
                  SystemUtils.showSoftKeyboard(confirmPassword);
                }              
              }, 300);
            }
          }
          
          return consumed;
        }
      };
      
      password.setOnKeyListener(keyListener);
      password.addTextChangedListener(textWatcher);
      confirmPassword.addTextChangedListener(textWatcher);
      
    }
    
    // Show the recovery password info.
    infoHelper.setImportant(true).setMessage(R.string.recovery_password_info);
    
  }
  
  public void hideSoftKeyboard()
  {
    SystemUtils.hideSoftKeyboard(getView());
  }
  
  public void restart()
  {
    // password is null until onStart has wired the views, so a call before then does nothing.
    if (password != null) {
      // Clearing the text fires the watcher, so checkPasswords runs with length zero and hides the
      // confirmation field and disables the save button.
      password.setText(null);
      getView().findViewById(R.id.mishmatch).setVisibility(View.GONE);
      confirmPassword.setText(null);
      
      SystemUtils.runOnMainLooper(new Runnable() {
        @Override 
        public void run() {
          SystemUtils.showSoftKeyboard(password);
        }              
      }, 300);
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  
  @Override 
  public void onPause() {
    SystemUtils.hideSoftKeyboard(getView());
    super.onPause();
  }
  
  
  /**
   * Example: "abcdef" and "abcdefg" have lengths 6 and 7 and differ, and the confirmation is not
   * shorter, so the mismatch notice shows; "abcdefgh" against "abcdef" hides it because the
   * confirmation is shorter and may still be typed. With a confirmation under six characters the
   * notice and info panel are left as they are.
   */
  protected void checkPasswords()   
  {
    if (password.getText().length() >= MIN_PASSWORD_LENGTH) {
      boolean passwordOk = password.getText().toString().equals(confirmPassword.getText().toString());
              
      if (password.getText().length() >= MIN_PASSWORD_LENGTH && confirmPassword.getText().length() >= MIN_PASSWORD_LENGTH) {
        if (passwordOk && passwordInfoContainer.getVisibility() == View.VISIBLE) {
          passwordInfoContainer.setVisibility(View.GONE);
        } 
        
        View pwMismatch = getView().findViewById(R.id.mishmatch);
        if (passwordOk) {
          pwMismatch.setVisibility(View.GONE);
        } else { 
          if (password.getText().length() > confirmPassword.getText().length()) {
            pwMismatch.setVisibility(View.GONE);
          } else {
            pwMismatch.setVisibility(View.VISIBLE);
          }
        }
      }
      
      if (confirmPassword.getVisibility() != View.VISIBLE) {
        confirmPassword.setVisibility(View.VISIBLE);
      }
      // Equal texts with a password of at least six characters are the only way the save button
      // becomes enabled.
      done.setEnabled(passwordOk);  
      
      // Hide the keyboard if the passwords match.
      if (passwordOk) {        
        if (password.isFocused()) {
          SystemUtils.hideSoftKeyboard(password);
        } else if (confirmPassword.isFocused()) {
          SystemUtils.hideSoftKeyboard(confirmPassword);
        }
      }
    } else {
      // Below the minimum length the info panel returns, the confirmation field is hidden again
      // and saving is blocked; the mismatch notice is not touched here.
      if (passwordInfoContainer.getVisibility() != View.VISIBLE) {
        passwordInfoContainer.setVisibility(View.VISIBLE);
      } 
      if (confirmPassword.getVisibility() == View.VISIBLE) {
        confirmPassword.setVisibility(View.INVISIBLE);
      }
      done.setEnabled(false);
    }
  }
  
  
  protected void savePasswordAndFinish(boolean showToast)
  {
    HeartIdModel model = heartIdProvider.getModel();
    // The confirmation text is hashed; when the save button is enabled it equals the password
    // text.
    model.setPassword(CryptoUtil.hashPassword(confirmPassword.getText().toString()));
    HeartIdDBHelper helper = HeartIdDBHelper.getHelper(getActivity());
    helper.saveUpdateModel(model);
    
    if (showToast) {
      Toast.makeText(getActivity().getApplicationContext(), R.string.password_saved, Toast.LENGTH_LONG).show();
    }
    
    // Finishing the host activity ends the flow once the model is stored.
    getActivity().finish(); 
  }
  
}
