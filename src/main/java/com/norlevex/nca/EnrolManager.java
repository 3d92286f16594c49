/*
 * Lists the callbacks the enrolment screens send to their hosting activity, which also holds the
 * device handle and, through HeartIdModelProvider, the model.
 */
package com.norlevex.nca;

import com.norlevex.ncl.NclProvision;

public interface EnrolManager extends HeartIdModelProvider {

    void onEnrolled(int handle);

    void onAuthenticated(int handle);

    void onFailure(int handle);

    boolean onValidated(int handle, NclProvision provision);

    void onProvisioned(int handle, NclProvision provision);

    void setNymiHandle(int handle);

    int getNymiHandle();

    void onProfileNameProvided(String profileName);

    void onEcgSampleCompleted();

    void onHeartIdCompleted();
}
