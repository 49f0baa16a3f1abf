/*
 * Mute targets passed to mute: audio, video, or all.
 */
package com.calvodor.conference;

public enum RKConfMuteType {
    CONF_MUTE_TYPE_AUDIO, CONF_MUTE_TYPE_VIDEO, CONF_MUTE_TYPE_ALL
}
