package com.calvodor.conference;

/**
 * JavaScript selects a quality by its ordinal.
 */
public enum RKConfVideoQuality {
    CONF_VIDEO_QUALITY_LOW, CONF_VIDEO_QUALITY_MEDIUM, CONF_VIDEO_QUALITY_HIGH, CONF_VIDEO_QUALITY_VERYHIGH
}
