/*
 * Holds a conference's current state, which stays null until setCurrentConfState is called.
 */
package com.calvodor.conference;

public class RKCloudConfInfo {
    private RKCloudConfState currentConfState;

    public RKCloudConfState getCurrentConfState() {
        return currentConfState;
    }

    public void setCurrentConfState(RKCloudConfState currentConfState) {
        this.currentConfState = currentConfState;
    }
}
