/*
 * Manages one WebRTC peer connection for a named peer, either publishing local media or receiving
 * a remote user's stream, and passes the peer's callbacks on to a PeerVideoSessionListener with
 * the session attached. Callers construct it, call start to create and initialize the WebRtcPeer,
 * then feed it signaling results through handleAnswer and handleRemoteCandidate, and finally call
 * close or closeWithFlag. The shared state field decides how local descriptions are reported, how
 * answers are applied and which endpoint name remote ICE candidates are added under. Each local
 * description also takes a new id from the shared RequestTracker counter, which getSequenceNumber
 * exposes.
 */
package com.app.log;

import android.content.Context;

import java.util.Map;

import com.app.rtc.MediaConfig;
import com.app.rtc.StreamEndpoint;
import com.app.rtc.WebRtcPeer;
import com.app.room.RoomNotification;
import com.app.room.RoomResponse;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

public class PeerVideoSession implements WebRtcPeer.Observer {

    private Context context;
    private boolean publisher;
    private PeerVideoSessionListener listener;

    private WebRtcPeer peer;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private String peerName;
    private boolean closed = false;

    /**
     * Holds the request id taken for the most recent local description; it stays zero until the
     * first one is produced.
     */
    private int sequenceNumber;

    /**
     * Null until start runs; a null state falls into the non-publishing branches of
     * onSessionDescription and handleRemoteCandidate.
     */
    private SessionState state;

    public PeerVideoSession(Context context, boolean publisher, String peerName, PeerVideoSessionListener listener) {
        this.context = context;
        this.publisher = publisher;
        this.peerName = peerName;
        this.listener = listener;
    }

    /**
     * Most peer-dependent methods return early or do nothing while peer is null, so start must run
     * before they have any effect.
     */
    public void start(SurfaceViewRenderer localRenderer,
                      SurfaceViewRenderer remoteRenderer,String ice_url,MediaConfig mediaConfig) {

        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
        // IDLE holds only while the peer is being set up; after initialize the state is PUBLISHING
        // for subscriber sessions as well as publisher sessions.
        state = SessionState.IDLE;

        peer = new WebRtcPeer(mediaConfig, context, this.remoteRenderer, this, publisher
                , peerName);
        peer.setLocalRenderer(this.localRenderer);

        MveLog.logInfo("PeerVideoSession","Initializing nbmWebRTCPeer...");
        // Only URLs containing stun are registered. Any other non-null value is dropped without a
        // log entry, and a null value skips the call.
        if(ice_url != null && ice_url.contains("stun"))
            peer.addIceServer(ice_url);
        peer.initialize();
        state = SessionState.PUBLISHING;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getPeerName() {
        return peerName;
    }

    /**
     * A publisher negotiates at once with ICE restart and also schedules a second ICE-restarting
     * negotiation 1000 ms later; a null or empty peerName skips both. A subscriber calls callPeer
     * instead, which moves the state to WAITING_REMOTE_USER.
     */
    @Override
    public void onNegotiationNeeded() {
        if (publisher) {

            if (peer != null) {
                if (this.peerName!= null && this.peerName.length() > 0) {
                    boolean restartIce = true;
                    peer.negotiate(this.peerName,restartIce);
                }
            }

            if (peer != null) {
                if (this.peerName != null&& this.peerName.length() > 0) {
                    boolean restartIce = true;
                    long delayIceRestartMs = 1000;
                    peer.scheduleNegotiation(this.peerName, restartIce, delayIceRestartMs);
                }
            }
        } else {
            callPeer(this.peerName);
        }
    }

    /**
     * Both branches take the next shared request id. The state only picks the listener method:
     * onSessionDescription for PUBLISHING or PUBLISHED, and onDescriptionSent for any other state,
     * including WAITING_REMOTE_USER.
     */
    @Override
    public void onSessionDescription(SessionDescription sessionDescription, StreamEndpoint peerConnection) {
        if (state == SessionState.PUBLISHING || state== SessionState.PUBLISHED)
        {
            MveLog.logDebug("PeerVideoSession","Sending " + sessionDescription.type);
            sequenceNumber = ++RequestTracker.requestId;
            if (listener != null) {
                listener.onSessionDescription(this, sessionDescription, peerConnection);
            }
        } else {
            MveLog.logDebug("PeerVideoSession","Sending " + sessionDescription.type);
            sequenceNumber = ++RequestTracker.requestId;

            if (listener != null) {
                listener.onDescriptionSent(this, sessionDescription, peerConnection);
            }
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate, StreamEndpoint peerConnection) {
        if (listener != null) {
            listener.onIceCandidate(this, iceCandidate, peerConnection);
        }

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state, StreamEndpoint peerConnection) {

        MveLog.logInfo("PeerVideoSession","onIceStatusChanged for peer " + peerConnection.getConnectionId());
        if(listener != null)
        {
            listener.onIceConnectionChanged(this,state,peerConnection);
        }
    }

    @Override
    public void onRemoteStreamAdded(MediaStream mediaStream, StreamEndpoint peerConnection) {
        MveLog.logInfo("PeerVideoSession","onRemoteStreamAdded for peer " + peerConnection.getConnectionId());
        // The stream is handed to the peer before the listener is notified.
        peer.addRemoteStream(mediaStream);

        if(listener != null)
        {
            listener.onRemoteStream(this, mediaStream, peerConnection);

        }
    }

    @Override
    public void onRemoteStreamRemoved(MediaStream mediaStream, StreamEndpoint peerConnection) {
        MveLog.logInfo("PeerVideoSession","onRemoteStreamRemoved for peer " + peerConnection.getConnectionId());
        if(listener != null)
        {
            listener.onRemoteStreamRemoved(this, mediaStream, peerConnection);
        }
    }

    /**
     * The error is only logged; the state does not change and the listener is not told.
     */
    @Override
    public void onPeerConnectionError(String error) {

        MveLog.logInfo("PeerVideoSession","onPeerConnectionError for peer " + this.peerName+ "---"+error);

    }

    @Override
    public void onDataChannel(DataChannel dataChannel, StreamEndpoint peerConnection) {
        MveLog.logInfo("PeerVideoSession","onDataChannel for peer " + peerConnection.getConnectionId());  
    }

    @Override
    public void onPeerConnectionStats(StatsReport[] statsReports, StreamEndpoint peerConnection) {

        MveLog.logInfo("PeerVideoSession", "onPeerConnectionStats for peer " + peerConnection.getConnectionId());
        if(listener != null)
        {
            listener.onStats(this,statsReports);
        }
    }

    /**
     * Takes the first sdpAnswer value as the answer SDP. PUBLISHING moves to PUBLISHED and
     * WAITING_REMOTE_USER moves to RECEIVING_REMOTE_USER before the answer is applied. In any
     * other state, for example a second answer after PUBLISHED, the answer is dropped.
     */
    public void handleAnswer(RoomResponse roomResponse) {

        SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, (String)roomResponse.getValues("sdpAnswer").get(0));
        if (state == SessionState.PUBLISHING) {
            state = SessionState.PUBLISHED;
            if (peer != null) {
                peer.setRemoteDescription(sdp,peerName);
            }
        } else if (state == SessionState.WAITING_REMOTE_USER) {
            state = SessionState.RECEIVING_REMOTE_USER;

            if (peer != null) {
                peer.setRemoteDescription(sdp,peerName);
            }
        }
    }

    /**
     * sdpMLineIndex is parsed from its string form, so both the number 0 and the text "0" give
     * index 0. A missing key fails while the candidate is being built, which happens before the
     * null-peer check.
     */
    public void handleRemoteCandidate(RoomNotification roomNotification) {
        Map m = roomNotification.getParams();

        IceCandidate candidate = new IceCandidate(m.get("sdpMid").toString(),
                Integer.valueOf(m.get("sdpMLineIndex").toString()), m.get("candidate").toString());

        if(peer == null)
        {
            MveLog.logError("PeerVideoSession","ProcessRemoteCandidate Peer is null return");
            return;
        }

        // Publishing sessions add candidates under their own peerName; other states use the
        // endpointName carried in the notification.
        if (state == SessionState.PUBLISHING || state == SessionState.PUBLISHED){
            peer.addRemoteIceCandidate(candidate,this.peerName);
        } else {
            peer.addRemoteIceCandidate(candidate,roomNotification.getParam("endpointName").toString());

        }
    }

    /**
     * Negotiates without ICE restart for the given name, which may differ from this session's
     * peerName, and then waits for the remote answer. Before start or after close it returns
     * without changing the state.
     */
    public void callPeer(String peerName) {

        if(peer == null)
        {
            return;

        }
        peer.negotiate(peerName,false);
        state = SessionState.WAITING_REMOTE_USER;
    }

    /**
     * This setter and the three below it log an error and return without effect while peer is
     * null.
     */
    public void setVideoEnabled(boolean enabled) {
        if(peer == null) {
            MveLog.logError("PeerVideoSession", "ControlVideo Peer is null return");
            return;
        }

        peer.setVideoEnabled(enabled);
    }

    public void setRemoteVideoEnabled(boolean enabled) {
        if(peer == null) {
            MveLog.logError("PeerVideoSession", "ControlRemoteVideo Peer is null return");
            return;
        }

        peer.setRemoteVideoEnabled(enabled);
    }

    public void setAudioEnabled(boolean enabled) {
        if(peer == null) {
            MveLog.logError("PeerVideoSession", "ControlAudio Peer is null return");
            return;
        }

        peer.setAudioEnabled(enabled);
    }

    public void setRemoteAudioEnabled(boolean enabled) {
        if(peer == null) {
            MveLog.logError("PeerVideoSession", "ControlRemoteAudio Peer is null return");
            return;
        }

        peer.setRemoteAudioEnabled(enabled);
    }

    /**
     * Returns false when there is no peer; otherwise returns whatever the peer reports.
     */
    public boolean stopCamera() {
        if(peer == null) {
            MveLog.logError("PeerVideoSession", "stopCamera nbmWebRTCPeer is null return");
            return false;
        }

        MveLog.logInfo("PeerVideoSession", "stopCamera ");
        return peer.stopCamera();
    }

    public boolean startCamera() {
        if(peer == null) {
            MveLog.logError("PeerVideoSession", "startCamera nbmWebRTCPeer is null return");
            return false;
        }

        MveLog.logInfo("PeerVideoSession", "startCamera ");
        return peer.startCamera();
    }

    /**
     * A null camera name is ignored.
     */
    public void switchCamera(String cameraName) {
        // Also does nothing before start and after close.
        if(peer != null && cameraName != null)
        {
            peer.switchCamera(cameraName);
        }
    }

    /**
     * After the first call peer is null, so later calls do nothing. A publisher schedules a
     * non-restart negotiation 5000 ms ahead and stops capture before the connections close. The
     * peer is then disposed and the renderers, context and listener are released, so later
     * callbacks reach no listener.
     */
    public void close() {

        if (peer != null) {
            closed = true;
            if (publisher) {
                peer.scheduleNegotiation(peerName, false,5000L);
                peer.stopCapture();
            }
            peer.closeConnections(publisher);
            peer.dispose();
            peer = null;

            releaseResources();
        }
    }

    /**
     * Runs the same teardown steps as close, and likewise does nothing once peer is null.
     */
    public void closeWithFlag(boolean deleteRenderer) {

        if (peer != null) {
            closed = true;
            if (publisher) {
                peer.scheduleNegotiation(peerName, false,5000L);
                peer.stopCapture();
            }
            peer.closeConnections(publisher);
            peer.dispose();
            peer = null;

            releaseResources();
        }
    }

    /**
     * Each renderer is released before its field is cleared; once listener is null, the callbacks'
     * null checks skip notification.
     */
    private void releaseResources()
    {
        peer = null;

        if(this.localRenderer != null) {
            this.localRenderer.release();
            this.localRenderer = null;
        }

        if(this.remoteRenderer != null) {
            this.remoteRenderer.release();
            this.remoteRenderer = null;
        }
        context = null;
        listener = null;
    }

    @Override
    public void onSessionAnswer(SessionDescription sessionDescription, StreamEndpoint peerConnection) {
    }

    /**
     * Publisher path: IDLE, then PUBLISHING, then PUBLISHED. Receiving path through callPeer:
     * WAITING_REMOTE_USER, then RECEIVING_REMOTE_USER once an answer arrives.
     */
    public enum SessionState {
        IDLE, PUBLISHING, PUBLISHED, WAITING_REMOTE_USER, RECEIVING_REMOTE_USER
    }

}
