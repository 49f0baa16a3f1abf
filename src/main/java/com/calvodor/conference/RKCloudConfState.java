/*
 * Three conference states, with ordinals following the declared order INIT, START, END.
 */
package com.calvodor.conference;

public enum RKCloudConfState {
    CONF_STATE_INIT, CONF_STATE_START, CONF_STATE_END
}
