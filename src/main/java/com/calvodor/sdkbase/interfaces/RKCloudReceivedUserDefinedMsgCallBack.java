package com.calvodor.sdkbase.interfaces;

/**
 * Registered through RKCloudCore.setUserDefinedMsgCallBack and kept by EventBus.
 */
public interface RKCloudReceivedUserDefinedMsgCallBack {
}
