/*
 * Receives the error code of a fatal SDK exception.
 */
package com.calvodor.sdkbase.interfaces;

public interface RKCloudFatalExceptionCallBack {
    void onRKCloudFatalException(int errorCode);
}
