// Stand-in: part of the replacement for the push client (LPS) that the SDK links against.
package com.calvodor.android.lps;

public enum ConnectState {
    CONNECTING, CONNECTED, DISCONNECTED
}
