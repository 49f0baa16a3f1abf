// Stand-in: part of the replacement for the push client (LPS) that the SDK links against.
package com.calvodor.android.lps;

/**
 * Called on the push connection's thread; type is the name the listener was registered under.
 */
public interface RKPushMessageListener {
    void onReciveMessage(String type, String message);

    void onReciveAuthResult(String type, boolean result);

    void onConnectionChange(String type, ConnectState connectState);
}
