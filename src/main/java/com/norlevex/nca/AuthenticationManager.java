package com.norlevex.nca;

import com.norlevex.heartid.model.HeartIdModel;

public interface AuthenticationManager {

    int getNymiHandle();
    void setNymiHandle(int nymiHandle);

    HeartIdModel getModel();

    /**
     * Callback method when the band is enrolled
     */
    void onHeartIdCompleted();

    /**
     * Callback when the band is validated.
     *
     * @param handle - band handle
     */
    boolean onValidated(int handle, boolean status);

    /**
     * Callback method when the band is authenticated.
     */
    void onAuthenticated(int handle);

    /**
     * Callback method when the band fails to authenticate or validate.
     */
    void onFailure(int handle);

}
