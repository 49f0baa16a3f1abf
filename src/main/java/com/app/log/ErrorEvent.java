/*
 * Holds an integer error code together with its Error object.
 */
package com.app.log;

public class ErrorEvent {

    public int code;
    public Error error;

    public ErrorEvent(int code, Error error) {
        this.code = code;
        this.error = error;
    }
}
