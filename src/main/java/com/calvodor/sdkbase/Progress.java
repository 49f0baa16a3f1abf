package com.calvodor.sdkbase;

/**
 * Upload progress of a request, in percent.
 */
public class Progress {
    public int type;
    public String requesterId;
    public int value;

    public Progress(int type, String requesterId, int value) {
        this.type = type;
        this.requesterId = requesterId;
        this.value = value;
    }
}
