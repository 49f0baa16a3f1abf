package com.app.log;

/**
 * Holds a message and a status code. The errorCode parameter becomes statusCode.
 */
public class StatusInfo {
    public String message;
    public Integer statusCode;

    public StatusInfo(String message, Integer errorCode) {
        this.message = message;
        this.statusCode = errorCode;
    }
}
