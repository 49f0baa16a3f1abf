/*
 * Receives the outcome of RKCloud.init: success, or failure with an error code.
 */
package com.calvodor.sdkbase.interfaces;

public interface InitCallBack {
    void onSuccess();

    void onFail(int errorCode);
}
