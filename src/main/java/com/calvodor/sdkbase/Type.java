package com.calvodor.sdkbase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Source of request and message type ids. Subclasses draw their ids from base, so every type
 * constant in the process is distinct.
 */
public class Type {
    protected static final AtomicInteger base = new AtomicInteger(1);

    public static final int GET_PROFILE = base.getAndIncrement();
    public static final int GET_PROFILE_WITH_MID = base.getAndIncrement();
    public static final int GET_MESSAGE = base.getAndIncrement();
    public static final int ACK_MESSAGE = base.getAndIncrement();
}
