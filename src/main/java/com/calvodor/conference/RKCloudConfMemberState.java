package com.calvodor.conference;

/**
 * JavaScript receives these names as the member state text.
 */
public enum RKCloudConfMemberState {
    CONF_MEMBER_STATE_JOIN,
    CONF_MEMBER_STATE_LEAVE,
    CONF_MEMBER_STATE_EVICTED,
    CONF_MEMBER_STATE_CLOSE,
    CONF_MEMBER_STATE_WEAKNET,
    CONF_MEMBER_STATE_AMUTE,
    CONF_MEMBER_STATE_UNAMUTE,
    CONF_MEMBER_STATE_VMUTE,
    CONF_MEMBER_STATE_UNVMUTE
}
