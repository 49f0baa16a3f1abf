/*
 * Starts one publishing and one receiving PeerVideoSession and records only two listener
 * callbacks: onSessionDescription as "publish <peer name>" and onDescriptionSent as "receive <peer
 * id>". A suffix is added when the SDP carries a=sendonly or a=recvonly. The test expects the
 * publisher to produce one sendonly description and the receiver one recvonly description, and
 * nothing else. It then closes the publisher and hands it an answer, which must not throw.
 */
package com.app.log;

import static com.selreren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.rtc.MediaConfig;
import com.app.room.RoomApi;
import com.app.room.RoomResponse;
import com.app.rtc.StreamEndpoint;
import com.selreren.MainApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class PeerVideoSessionTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * The callbacks left empty are ignored by this test.
     */
    private final PeerVideoSessionListener listener = new PeerVideoSessionListener() {
        @Override
        public void onIceCandidate(PeerVideoSession session, IceCandidate candidate, StreamEndpoint peerConnection) {
        }

        @Override
        public void onIceConnectionChanged(PeerVideoSession session, PeerConnection.IceConnectionState state, StreamEndpoint peerConnection) {
        }

        @Override
        public void onRemoteStream(PeerVideoSession session, MediaStream stream, StreamEndpoint peerConnection) {
        }

        @Override
        public void onRemoteStreamRemoved(PeerVideoSession session, MediaStream stream, StreamEndpoint peerConnection) {
        }

        @Override
        public void onSessionDescription(PeerVideoSession session, SessionDescription description, StreamEndpoint peerConnection) {
            calls.add("publish " + session.getPeerName() + (description.description.contains("a=sendonly") ? " sendonly" : ""));
        }

        @Override
        public void onDescriptionSent(PeerVideoSession session, SessionDescription description, StreamEndpoint peerConnection) {
            calls.add("receive " + peerConnection.getPeerId() + (description.description.contains("a=recvonly") ? " recvonly" : ""));
        }

        @Override
        public void onStats(PeerVideoSession session, StatsReport[] reports) {
        }
    };

    @Test
    public void publisherOffersToPublishAndReceiverOffersToReceive() throws Exception {
        MainApplication app = MainApplication.getInstance();
        // The second argument marks the publisher, with peer name "me".
        PeerVideoSession publisher = new PeerVideoSession(app, true, "me", listener);
        // The publisher gets a renderer only in the second slot and the receiver only in the
        // first.
        publisher.start(null, new SurfaceViewRenderer(app), "stun:localhost", new MediaConfig());
        new PeerVideoSession(app, false, "other", listener).start(new SurfaceViewRenderer(app), null, "stun:localhost", new MediaConfig());
        assertTrue(waitFor(() -> calls.size() == 2));
        assertTrue(calls.contains("publish me sendonly"));
        assertTrue(calls.contains("receive other recvonly"));
        // Waiting for two calls and then checking for exactly two means neither session sent a
        // second description.
        assertEquals(2, calls.size());
        // An answer that arrives after close is dropped.
        publisher.close();
        // A bare "v=0" answer for PUBLISH_VIDEO given to a closed session.
        publisher.handleAnswer(new RoomResponse(1, RoomApi.RequestType.PUBLISH_VIDEO, new JSONObject().put("sdpAnswer", "v=0")));
    }
}
