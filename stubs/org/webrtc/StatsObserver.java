// Stand-in for the WebRTC media engine (org.webrtc): no media is captured, coded or sent.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
