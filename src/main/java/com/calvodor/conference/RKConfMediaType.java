/*
 * The two media types that switchMediaTo takes: audio and video.
 */
package com.calvodor.conference;

public enum RKConfMediaType {
    CONF_MEDIA_TYPE_AUDIO, CONF_MEDIA_TYPE_VIDEO
}
