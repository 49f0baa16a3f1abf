package com.calvodor.conference.impl;

import com.calvodor.sdkbase.Type;

/**
 * Request type ids of the conference calls.
 */
class RequestType extends Type {
    static final int GET_CONFERENCE = base.getAndIncrement();
    static final int GET_CONFERENCE_INFO = base.getAndIncrement();
    static final int UPDATE_MEMBER_STATE = base.getAndIncrement();
}
