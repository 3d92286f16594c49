/*
 * Makes the done button on the recovery password screen save the hash of the confirmed password
 * into the shared model, then ask the band to authenticate with the model's key. The hosting
 * activity supplies the model and the band handle through EnrolManager. Only a failure to send the
 * request is reported here, through onFailure.
 */
package com.norlevex.nca;

import android.util.Log;
import android.view.View;

import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.ncl.NclSk;
import com.norlevex.ncu.Nca;
import com.norlevex.ncu.Nymi;
import com.norlevex.utils.CryptoUtil;

public class CreateRecoveryPasswordFragment extends RecoveryPasswordFragment {

    protected EnrolManager manager;

    @Override
    public void onStart() {
        super.onStart();

        // The host activity must implement EnrolManager, otherwise this cast throws.
        manager = (EnrolManager)getActivity();

        done.setText(R.string.got_it);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a tap within 1000 ms of the last accepted tap is ignored, so taps at 0
                // and 600 ms run the action once.
                if(System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
                    lastClickTime = System.currentTimeMillis();

                    HeartIdModel model = manager.getModel();

                    // Only the hash of the confirmed text is stored in the model, and this happens
                    // before the key is built.
                    model.setPassword(CryptoUtil.hashPassword(confirmPassword.getText().toString()));

                    // authenticate the enrolled band
                    int nymiHandle = manager.getNymiHandle();
                    NclSk sk = new NclSk();
                    Nymi.setKeyBytes(sk, model.getAuthKey());

                    if (!Nca.getInstance().authenticate(nymiHandle, sk)) {
                        Log.d("NCA", "Failed to invoke authenticate on " + nymiHandle);
                        manager.onFailure(nymiHandle);
                    }
                }
            }
        });
    }
}
