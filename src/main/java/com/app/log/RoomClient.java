/*
 * Runs a WebRTC conference room client over a signaling socket. join() builds the RoomApi, starts
 * connecting (up to three attempts through connectRoom and onConnected), and registers the local
 * PeerVideoSession. Once connected it sends a join request and starts a keep-alive ping thread;
 * the JOIN_ROOM response posts offerRunnable to publish local video and subscribeRunnable to
 * subscribe to peers that already publish. Session callbacks forward SDP and ICE to the server and
 * record each request id in RequestTracker, so that answers reach the session with that sequence
 * number. Concurrent maps keyed by peer id hold the shared state, and leave() tears it all down.
 */
package com.app.log;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.app.rtc.MediaConfig;
import com.app.rtc.StreamEndpoint;
import com.app.room.RoomApi;
import com.app.room.RoomErrorEvent;
import com.app.room.RoomNotification;
import com.app.room.RoomObserver;
import com.app.room.RoomResponse;
import com.app.stats.CallStatsCollector;
import com.app.stats.SignalingSocket;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

public class RoomClient implements PeerVideoSessionListener, RoomObserver, RendererCommon.RendererEvents {

    protected String tag = getClass().getSimpleName();

    /**
     * reconnectCount is raised before each connect, so three connect calls are made; the call that
     * finds the count at 3 reports onRoomError instead.
     */
    private static final Integer MAX_RECONNECT_ATTEMPTS = 3;

    private RoomCallback callback = null;

    /**
     * Created anew by each initRoomApi and set to null by leave(); that null makes leave() return
     * early on a second call and ends keepAliveLoop.
     */
    private RoomApi roomApi = null;

    /**
     * Keyed by peer id. It also holds the local session under the local peer id, which is why the
     * loops skip roomConfig.localPeer's id.
     */
    private Map<String, PeerVideoSession> peerSessions = null;

    private String roomId = null;

    /**
     * Counts connect attempts. It is reset to 0 when onConnected finds a live connection, and
     * again in leave().
     */
    private Integer reconnectCount = 0;

    /**
     * Only read under the local peer id, by createLocalRenderer. When no container is stored
     * there, the local renderer is still created and started but is not attached to any view.
     */
    private Map<String, ViewGroup> remoteViewGroups = null;

    /**
     * Holds one renderer per peer id, and also the local renderer under the local peer id.
     */
    private Map<String, SurfaceViewRenderer> remoteRenderers = null;

    private SignalingSocket signalingSocket = null;

    private Context context = null;

    /**
     * Set in initRoomApi. Methods that read roomConfig.localPeer without a null check, such as
     * setRemoteVideoEnabled and sendTextMessage, need join() to have been called first.
     */
    private RoomInfo roomConfig = null;

    /**
     * Created in the constructor, so offerRunnable and subscribeRunnable run on the constructing
     * thread's Looper. leave() removes any of them still queued.
     */
    private Handler mainHandler = null;

    private MediaConfig mediaconfig = null;

    private PeerVideoSession localPeerSession = null;

    /**
     * Maps a peer id to true while a receiving session still has to be created for it.
     * subscribeRunnable sets the value to false after calling generateOfferFor, so later runs skip
     * that peer.
     */
    public Map<String, Boolean> pendingSubscribe = null;

    /**
     * Only the entry under the local peer id is acted on, by offerRunnable, which publishes local
     * video and then sets the entry to false.
     */
    public Map<String, Boolean> pendingOffer = null;

    /**
     * Maps a peer id to its display name. The local peer is included from the JOIN_ROOM response
     * on. Lookups by display name scan this map.
     */
    public Map<String, String> remoteNames = null;

    /**
     * Holds one EGL context per renderer, keyed like remoteRenderers. leave() releases every
     * context; closeLeavePeer leaves them in the map.
     */
    public Map<String, EglBase> eglBases = null;

    /**
     * Created on the first stats report and then shared by all sessions, so the reported quality
     * follows whichever session reported most recently.
     */
    private CallStatsCollector networkStats = null;

    /**
     * Read only when a renderer is created, so setVideoRenderMode changes only renderers made
     * after the call.
     */
    private boolean clipMode = false;

    /**
     * Despite its name, this thread runs keepAliveLoop. leave() interrupts it.
     */
    private Thread reconnectThread = null;

    /**
     * The maps are concurrent because handler runnables, session callbacks, the keep-alive thread
     * and leave() read and change them from different threads, and iteration must not fail while
     * entries are added or removed.
     */
    public RoomClient(RoomCallback callback, String roomId, Context context) {
        this.callback = callback;
        this.roomId = roomId;
        this.context = context;
        this.peerSessions = new ConcurrentHashMap<>();
        this.remoteRenderers = new ConcurrentHashMap<>();
        this.remoteViewGroups = new ConcurrentHashMap<>();
        this.pendingSubscribe = new ConcurrentHashMap<>();
        this.pendingOffer = new ConcurrentHashMap<>();
        this.remoteNames = new ConcurrentHashMap<>();
        this.eglBases = new ConcurrentHashMap<>();
        this.reconnectCount = 0;
        // A no-argument Handler binds to the calling thread's Looper, so the client must be
        // constructed on a thread that has one, such as the main thread.
        this.mainHandler = new Handler();
    }


    /**
     * Connecting is asynchronous: initRoomApi only starts it, and the join request follows later
     * from onConnected. The local session is created once and registered under the local peer id,
     * so a repeated join reuses the session and its map entry.
     */
    public void join(RoomInfo roomInfo, MediaConfig mediaConfig) {
        this.mediaconfig = mediaConfig;
        // secure is false here, so the certificate branch in initRoomApi does not run on this
        // path.
        initRoomApi(roomInfo, false);
        if (this.localPeerSession == null) {
            this.localPeerSession = new PeerVideoSession(this.context, true, roomInfo.localPeer.getId(), this);
        }
        if (!this.peerSessions.containsKey(roomInfo.localPeer.getId())) {
            this.peerSessions.put(roomInfo.localPeer.getId(), localPeerSession);
        }
    }

    /**
     * Tears down in a fixed order: unsubscribe from every remote peer and unpublish local video,
     * send the leave request, close the sessions, then clear the maps, release the EGL contexts
     * and shut the socket. It returns early when roomApi is null, that is before join() or after
     * an earlier leave().
     */
    public void leave() {
        if (roomApi == null) {
            MveLog.logError(tag, "leaveRoom  roomAPI null error");
            return;
        }
        // Interrupting only wakes the keep-alive sleep, and keepAliveLoop catches that. The loop
        // ends once it sees roomApi null or disconnected, which the last line of this method
        // brings about.
        if (reconnectThread != null) {
            reconnectThread.interrupt();
            reconnectThread = null;
        }
        if (peerSessions != null && peerSessions.size() > 0) {
            for (Map.Entry<String, PeerVideoSession> entry : peerSessions.entrySet()) {
                PeerVideoSession session = entry.getValue();
                // The local session is skipped here because it is handled next with local=true,
                // which unpublishes instead of unsubscribing.
                if (session != null && !session.equals(localPeerSession)) {
                    closeLocalOrRemote(session, false);
                }
            }
        }
        closeLocalOrRemote(this.localPeerSession, true);
        // The leave request is not recorded in requestTypes, so onRoomResponse can route its
        // response only if the response carries its own type.
        RequestTracker.requestId++;
        this.roomApi.leaveRoom(RequestTracker.requestId);
        if (this.peerSessions != null && this.peerSessions.size() > 0) {
            for (Map.Entry<String, PeerVideoSession> entry : peerSessions.entrySet()) {
                PeerVideoSession session = entry.getValue();
                if (session != null && !session.equals(localPeerSession)) {
                    session.close();
                }

            }
        }
        if (localPeerSession != null) {
            localPeerSession.close();
        }
        if (mainHandler != null) {
            // A null token removes every pending callback and message, so a queued offerRunnable
            // or subscribeRunnable cannot create new sessions or renderers after the teardown.
            mainHandler.removeCallbacksAndMessages(null);
        }
        remoteViewGroups.clear();
        remoteRenderers.clear();
        pendingSubscribe.clear();
        peerSessions.clear();
        pendingOffer.clear();
        remoteNames.clear();
        // The EGL contexts are released only after the sessions using those renderers have been
        // closed above.
        if (eglBases != null && eglBases.size() > 0) {
            for (Map.Entry<String, EglBase> entry : eglBases.entrySet()) {
                EglBase base = entry.getValue();
                if (base != null) {
                    base.release();
                }
            }
        }
        eglBases.clear();
        // requestTypes is static, so clearing it also drops the entries of any other RoomClient
        // instance.
        RequestTracker.requestTypes.clear();
        localPeerSession = null;
        reconnectCount = 0;
        // After the socket is shut down, roomApi is set to null, which stops the keep-alive loop.
        signalingSocket.shutdown();
        signalingSocket.interrupt();
        signalingSocket = null;
        roomApi = null;
    }

    public void switchCamera(String cameraName) {
        if (localPeerSession != null) {
            localPeerSession.switchCamera(cameraName);
        }
    }

    public void setLocalVideoEnabled(boolean state) {
        if (localPeerSession != null) {
            localPeerSession.setVideoEnabled(state);
        }
    }

    /**
     * Applies the state locally, then sends one pause or resume request per remote peer. The local
     * peer id is skipped, and each request takes a fresh id by pre-increment: with requestId at 10
     * and two remote peers, the ids sent are 11 and 12.
     */
    public void setRemoteVideoEnabled(boolean state) {
        if (localPeerSession != null) {
            localPeerSession.setRemoteVideoEnabled(state);
        }
        if (state) {
            if (peerSessions != null && peerSessions.size() > 0) {
                for (Map.Entry<String, PeerVideoSession> entry : peerSessions.entrySet()) {
                    if (entry.getKey().equals(roomConfig.localPeer.getId())) {
                        continue;
                    }
                    if (roomApi != null) {
                        roomApi.resumeVideo(entry.getKey(), ++RequestTracker.requestId);
                    }
                }
            }
        } else {
            if (peerSessions != null && peerSessions.size() > 0) {
                for (Map.Entry<String, PeerVideoSession> entry : peerSessions.entrySet()) {
                    if (entry.getKey().equals(roomConfig.localPeer.getId())) {
                        continue;
                    }
                    if (roomApi != null) {
                        roomApi.pauseVideo(entry.getKey(), 1, ++RequestTracker.requestId);
                    }
                }
            }
        }


    }

    /**
     * Resolves the display name to a peer id through remoteNames and sends a pause or resume
     * request only for that peer. The local setRemoteVideoEnabled call is still made whatever the
     * name.
     */
    public void setRemoteVideoEnabled(boolean state, String peerName) {
        String currentKey = null;
        if (remoteViewGroups != null) {
            if (remoteNames != null) {
                MveLog.logInfo(tag, "enableRemoteVideoStream -- " + peerName);
                for (Map.Entry<String, String> entry : remoteNames.entrySet()) {
                    // No break follows a match, so with duplicate display names the last match
                    // wins, and ConcurrentHashMap iteration order is unspecified.
                    if (entry.getValue().equals(peerName)) {
                        currentKey = entry.getKey();
                    }
                }
            }
        }

        if (localPeerSession != null) {
            localPeerSession.setRemoteVideoEnabled(state);
        }
        if (state) {
            if (peerSessions != null && peerSessions.size() > 0) {
                for (Map.Entry<String, PeerVideoSession> entry : peerSessions.entrySet()) {
                    if (entry.getKey().equals(roomConfig.localPeer.getId())) {
                        continue;
                    }
                    if (roomApi != null) {
                        // When the name matched no peer, the loop stops at the first remote entry
                        // and no request is sent.
                        if (currentKey == null) {
                            break;
                        }
                        if (entry.getKey().equals(currentKey)) {
                            roomApi.resumeVideo(entry.getKey(), ++RequestTracker.requestId);
                            break;
                        }
                    }
                }
            }
        } else {
            if (peerSessions != null && peerSessions.size() > 0) {
                for (Map.Entry<String, PeerVideoSession> entry : peerSessions.entrySet()) {
                    if (entry.getKey().equals(roomConfig.localPeer.getId())) {
                        continue;
                    }
                    if (roomApi != null) {
                        if (currentKey == null) {
                            break;
                        }
                        if (entry.getKey().equals(currentKey)) {
                            roomApi.pauseVideo(entry.getKey(), 1, ++RequestTracker.requestId);
                            break;
                        }
                    }
                }
            }
        }
    }


    public void setLocalAudioEnabled(boolean state) {
        if (localPeerSession != null) {
            localPeerSession.setAudioEnabled(state);
        }
    }

    /**
     * Remote audio plays in each receiving session, so every session gets the state.
     */
    public void setRemoteAudioEnabled(boolean state) {
        // peerSessions also holds the local session under the local peer id, so that session
        // receives the state too.
        for (PeerVideoSession session : peerSessions.values()) {
            session.setRemoteAudioEnabled(state);
        }

    }

    /**
     * peerName is a display name, mapped back to a peer id through remoteNames; only that peer's
     * session gets the state.
     */
    public void setRemoteAudioEnabled(boolean state, String peerName) {
        // Every entry whose display name matches and has a session gets the state, so duplicate
        // names affect all of those peers, unlike the video variant, which picks one.
        for (Map.Entry<String, String> entry : remoteNames.entrySet()) {
            PeerVideoSession session = peerSessions.get(entry.getKey());
            if (entry.getValue().equals(peerName) && session != null) {
                session.setRemoteAudioEnabled(state);
            }
        }

    }


    /**
     * Returns false when there is no local session, that is before join() or after leave();
     * otherwise it returns the session's own result.
     */
    public boolean stopCamera() {
        if (localPeerSession == null) {
            MveLog.logError(this.tag, "stopCamera localPeerSession is null return");
            return false;
        } else {
            MveLog.logInfo(this.tag, "stopCamera ");
            return localPeerSession.stopCamera();
        }
    }

    public boolean startCamera() {
        if (localPeerSession == null) {
            MveLog.logError(this.tag, "startCamera localPeerSession is null return");
            return false;
        } else {
            MveLog.logInfo(this.tag, "startCamera ");
            return localPeerSession.startCamera();
        }
    }


    /**
     * When roomApi is null the message is dropped with only the log line above. Otherwise
     * roomConfig must already be set by join().
     */
    public void sendTextMessage(String message) {
        MveLog.logInfo(this.tag, "sendTextMessage -- " + message);
        if (roomApi != null) {
            RequestTracker.requestId++;
            roomApi.sendMessage(roomConfig.roomName, roomConfig.localPeer.getId(), message, RequestTracker.requestId);
        }
    }


    /**
     * peerName is compared with the display names in remoteNames, not the keys. A renderer that
     * already has a parent is detached by clearing that parent, and nothing is added. Only an
     * unattached renderer is added, centred, to remoteRender. Errors are logged, not thrown.
     */
    public void setRenderForPeer(ViewGroup remoteRender, String peerName) {
        if (remoteViewGroups != null) {
            if (remoteNames != null) {
                MveLog.logInfo(tag, "setRenderForPeer -- " + peerName);
                String currentKey = null;
                // As in setRemoteVideoEnabled, the last display-name match in unspecified
                // iteration order decides the peer id.
                for (Map.Entry<String, String> entry : remoteNames.entrySet()) {
                    if (entry.getValue().equals(peerName)) {
                        currentKey = entry.getKey();
                    }
                }
                if (roomConfig != null) {
                    if (currentKey != null) {
                        if (remoteRenderers.get(currentKey) != null) {
                            try {
                                ViewParent parent = remoteRenderers.get(currentKey).getParent();
                                if (parent != null) {
                                    ((ViewGroup) parent).removeAllViews();
                                } else {
                                    // The renderer is given wrap-content size and a
                                    // CENTER_IN_PARENT rule.
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    remoteRender.addView(remoteRenderers.get(currentKey), params);
                                }
                            } catch (Exception e) {
                                MveLog.logError(tag, "setRenderForPeer  " + peerName + "  error---" + e);
                            }
                        }
                    }
                }
            }
        }
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Only records the mode; renderers that already exist keep their scaling.
     */
    public void setVideoRenderMode(boolean isClip) {
        MveLog.logDebug(tag, "setVideoRenderMode  " + (isClip ? "ClipMode" : "FitMode"));
        clipMode = isClip;
    }


    @Override
    public void onRoomResponse(RoomResponse response) {
        MveLog.logDebug(this.tag, "onRoomResponse" + response);
        int requestId = response.getId();
        RoomApi.RequestType type = response.getRequestType();
        if (type == null) {
            type = RequestTracker.requestTypes.get(requestId);
        }
        if (type != null) {
            switch (type) {
                case JOIN_ROOM:
                    if (callback != null) {
                        callback.onConnectError(this, new Error("null"));
                    }
                    this.remoteNames.put(roomConfig.localPeer.getId(), roomConfig.localPeer.getName());
                    // The local id is marked false in pendingSubscribe so subscribeRunnable never
                    // opens a receiving session for ourselves, and true in pendingOffer so
                    // offerRunnable publishes local video.
                    this.pendingSubscribe.put(this.roomConfig.localPeer.getId(), false);
                    this.pendingOffer.put(this.roomConfig.localPeer.getId(), true);
                    mainHandler.post(offerRunnable);
                    if (response != null) {
                        if (response.getPublishedPeers() != null && response.getPublishedPeers().size() > 0) {
                            // Peers the server lists as already published are merged in with their
                            // flags, so subscribeRunnable subscribes to those marked true.
                            this.pendingSubscribe.putAll(response.getPublishedPeers());
                        }
                        this.remoteNames.putAll(response.getPeerNames());
                    }
                    // offerRunnable is posted at once and subscribeRunnable 2000 ms later, so on
                    // the handler thread local publishing starts before any subscription.
                    mainHandler.postDelayed(subscribeRunnable, 2000L);
                    break;
                case RECEIVE_VIDEO:
                    for (Map.Entry<String, PeerVideoSession> entry : this.peerSessions.entrySet()) {
                        // Publish and receive requests are sent with the session's sequence number
                        // as their id. For example, a session numbered 7 sends publishVideo with
                        // id 7 and records PUBLISH_VIDEO under 7, so a response with id 7 reaches
                        // that session's handleAnswer.
                        if (requestId == entry.getValue().getSequenceNumber()) {
                            entry.getValue().handleAnswer(response);
                            break;
                        }
                    }
                    break;
                case PUBLISH_VIDEO:
                    for (Map.Entry<String, PeerVideoSession> entry : this.peerSessions.entrySet()) {
                        if (requestId == entry.getValue().getSequenceNumber()) {
                            entry.getValue().handleAnswer(response);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onRoomError(RoomErrorEvent event) {
        MveLog.logError(tag, event.toString());
        int errCode = event.getCode();
        if (callback != null) {
            callback.onConnectStatus(this, errCode);
        }
    }

    @Override
    public void onRoomNotification(RoomNotification notification) {
        MveLog.logInfo(tag, notification.toString());
        Map<String, Object> data = notification.getParams();

        switch (notification.getMethod()) {
            case "iceCandidate":
                // The candidate goes to the session stored under the endpoint name. Candidates for
                // peers with no session are dropped.
                String endpointName = data.get("endpointName").toString();
                for (Map.Entry<String, PeerVideoSession> entry : this.peerSessions.entrySet()) {
                    if (entry.getKey().equals(endpointName)) {
                        PeerVideoSession videoSession = entry.getValue();
                        if (videoSession != null) {
                            MveLog.logInfo(tag, "I'm " + roomConfig.localPeer.getId() + " DERP: receive candidate from " + endpointName);
                            videoSession.handleRemoteCandidate(notification);
                        }
                        break;
                    }
                }
                break;
            case "participantJoined":
                // A join only records the display name and notifies the app; a receiving session
                // is created later, after participantPublished.
                String id = data.get("id").toString();
                String name = data.get("name").toString();
                this.remoteNames.put(id, name);
                if (this.callback != null) {
                    this.callback.onPeerJoined(this, new RemoteParticipant(id, this.remoteNames.get(id), null));
                }
                break;
            case "participantLeft":
                String peerId = data.get("name").toString();
                // A notification naming the local peer (compared case-insensitively) is ignored,
                // so leaving never tears down our own session through this path.
                if (peerId.equalsIgnoreCase(localPeerSession.getPeerName())) {
                    MveLog.logInfo(tag, "onRoomNotification local peer left error return ");
                    return;
                }
                // The callback runs before closeLeavePeer, which removes the peer from
                // remoteNames, so the participant still carries its display name.
                if (callback != null) {
                    callback.onPeerLeft(this, new RemoteParticipant(peerId, remoteNames.get(peerId), null));
                }
                closeLeavePeer(peerId, true);
                break;
            case "participantPublished":
                String publishedId = data.get("id").toString();
                // The subscribe is queued 500 ms later. Posting subscribeRunnable several times
                // creates no duplicates, because each run acts only on entries still true and sets
                // them to false.
                this.pendingSubscribe.put(publishedId, true);
                MveLog.logInfo(tag, "I'm " + roomConfig.localPeer.getId() + " DERP: Other peer published already:" + notification.toString());
                mainHandler.postDelayed(subscribeRunnable, 500);
                break;
            case "participantUnpublished":
                break;
            case "mediaError":
                break;
            case "sendMessage":
                // The sender's display name comes from remoteNames, and is null for an id the map
                // does not hold.
                String from = data.get("user").toString();
                String message = data.get("message").toString();
                if (callback != null) {
                    callback.onMessageReceived(this, message, new RemoteParticipant(from, remoteNames.get(from), null));
                }
                break;

        }

    }


    @Override
    public void onConnected() {
        if (roomApi.isConnected()) {                          // 设置重连机制，如果join失败，则重连。重连3次后再失败，抛出错误消息
            reconnectCount = 0;
            joinRoomRequest();
            reconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    keepAliveLoop();
                }
            });
            reconnectThread.start();
        } else {
            connectRoom(roomConfig.roomUrl);
        }
    }

    @Override
    public void onDisconnected() {
        MveLog.logError(tag, "You have been disconnected from room.");
    }

    @Override
    public void onSessionDescription(PeerVideoSession session, SessionDescription sessionDescription, StreamEndpoint endPoint) {
        MveLog.logDebug(tag, "I'm " + roomConfig.localPeer.getId() + " DERP: Publish video ");
        roomApi.publishVideo(sessionDescription.description, false, session.getSequenceNumber());
        RequestTracker.requestTypes.put(session.getSequenceNumber(), RoomApi.RequestType.PUBLISH_VIDEO);
    }


    @Override
    public void onDescriptionSent(PeerVideoSession session, SessionDescription sessionDescription, StreamEndpoint endPoint) {
        MveLog.logDebug(tag, "I'm " + roomConfig.localPeer.getId() + " DERP: Receive video from " + endPoint.getPeerId());
        roomApi.receiveVideoFrom(endPoint.getPeerId(), "webcam", sessionDescription.description, session.getSequenceNumber());
        RequestTracker.requestTypes.put(session.getSequenceNumber(), RoomApi.RequestType.RECEIVE_VIDEO);
    }

    @Override
    public void onIceCandidate(PeerVideoSession session, IceCandidate candidate, StreamEndpoint endpoint) {
        int currentId = ++RequestTracker.requestId;
        MveLog.logDebug(tag, "I'm " + roomConfig.localPeer.getId() + " DERP: send candidate for peer " + endpoint.getPeerId());
        roomApi.sendIceCandidate(endpoint.getPeerId(), candidate.sdp, candidate.sdpMid, Integer.toString(candidate.sdpMLineIndex), currentId);
    }

    @Override
    public void onIceConnectionChanged(PeerVideoSession session, PeerConnection.IceConnectionState newState, StreamEndpoint endPoint) {
        MveLog.logDebug(tag, endPoint.getPeerId() + "iceConnectedState changed " + newState);
        if (this.callback != null) {
            // 透出ICE状态
            String peerName = session.getPeerName();
            this.callback.onIceStateChanged(this, newState,
                    new RemoteParticipant(peerName, this.remoteNames.get(peerName), null));
        }
        String peerName = session.getPeerName();
        if (newState == PeerConnection.IceConnectionState.FAILED) {
            closeLeavePeer(peerName, false);
        }
    }

    @Override
    public void onRemoteStream(PeerVideoSession session, MediaStream stream, StreamEndpoint endPoint) {
        MveLog.logDebug(tag, endPoint.getPeerId() + "AddStream ");
        if (this.callback != null) {
            String peerName = session.getPeerName();
            this.callback.onStreamAdded(this, stream,
                    new RemoteParticipant(peerName, this.remoteNames.get(peerName), null));
        }
    }

    @Override
    public void onRemoteStreamRemoved(PeerVideoSession session, MediaStream stream, StreamEndpoint endPoint) {
        MveLog.logDebug(tag, endPoint.getPeerId() + "RemoveStream ");
        if (this.callback != null) {
            String peerName = session.getPeerName();
            this.callback.onStreamRemoved(this, stream,
                    new RemoteParticipant(peerName, this.remoteNames.get(peerName), null));
        }
    }

    // 离开房间
    public void closeLocalOrRemote(PeerVideoSession session, boolean local) {
        // Only sends the unpublish or unsubscribe request and records its type under the session's
        // sequence number; the session itself is closed later by the caller, as leave() does.
        // roomApi must not be null.
        if (local) {
            MveLog.logDebug(tag, session.getPeerName() + "---UnpublishVideo ");
            roomApi.unpublishVideo(session.getSequenceNumber());
            RequestTracker.requestTypes.put(session.getSequenceNumber(), RoomApi.RequestType.UNPUBLISH_VIDEO);
        } else {
            MveLog.logDebug(tag, session.getPeerName() + "---UnsubscribeFromVideo ");
            roomApi.unsubscribeFromVideo(session.getPeerName(), "webcam", session.getSequenceNumber());
            RequestTracker.requestTypes.put(session.getSequenceNumber(), RoomApi.RequestType.STOP_RECEIVE_VIDEO);
        }

    }

    @Override
    public void onFirstFrameRendered() {
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    }

    // Test Network Quality
    @Override
    public void onStats(PeerVideoSession session, StatsReport[] report) {
        if (networkStats == null) {
            this.networkStats = new CallStatsCollector();
        }
        networkStats.updateStats(report);
        boolean netWorkGood = networkStats.isNetworkGood();
        if (callback != null) {
            MveLog.logDebug(tag, "current netWork stats" + (netWorkGood ? "Good" : "Bad"));
            callback.onNetworkQuality(this, netWorkGood ? 1 : 0);
        }
    }


    /**
     * Builds a new socket and RoomApi on every call. In secure mode it first loads a CA
     * certificate from the app assets; any failure there is printed and connecting goes on.
     * setSecure is applied before connectRoom starts the connection.
     */
    private void initRoomApi(RoomInfo roomConfig, boolean secure) {
        this.roomConfig = roomConfig;
        this.signalingSocket = new SignalingSocket();
        this.signalingSocket.initialize();
        this.roomApi = new RoomApi(this.signalingSocket, roomConfig.roomUrl, this);
        if (secure) {
            CertificateFactory cf = null;
            Certificate ca;
            try {
                cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = new BufferedInputStream(this.context.getAssets().open("rkcloud_conference64.cer"));
                ca = cf.generateCertificate(caInput);
                this.roomApi.addCertificate("ca", ca);
            } catch (CertificateException | IOException e) {
                e.printStackTrace();

            }
        }
        this.roomApi.setSecure(secure);
        this.connectRoom(roomConfig.roomUrl);
    }

    private void connectRoom(final String roomUrl) {
        // Trace: initRoomApi calls this with the count at 0, so it becomes 1 and connect runs. Two
        // failed onConnected calls raise it to 2 and then 3, and the next call finds 3 not below 3
        // and reports onRoomError.
        boolean doRetry = this.reconnectCount < MAX_RECONNECT_ATTEMPTS;
        // When retries remain but the socket is already connected, nothing is done.
        if (doRetry && !this.roomApi.isConnected()) {
            this.reconnectCount += 1;
            this.roomApi.connect();
        } else if (!doRetry) {
            MveLog.logError(tag, "Connecting to room at " + roomUrl + "failed, erroring");
            Error error = new Error("Impossible to establish WebSocket connection to Room Server, check internet connection");
            if (this.callback != null) {
                this.callback.onRoomError(this, error);
            }
        }

    }

    private void joinRoomRequest() {
        // The id is consumed even when the socket is not connected and no join is sent.
        RequestTracker.requestId++;
        MveLog.logInfo(this.tag, "Joinroom: User: " + roomConfig.localPeer.getId() + ", Room: " + roomConfig.roomName + " id:" + RequestTracker.requestId);
        if (roomApi.isConnected()) {
            roomApi.joinRoom(roomConfig.localPeer.getId(), roomConfig.localPeer.getSessionId(), roomConfig.roomName, false, RequestTracker.requestId);
            // Recording JOIN_ROOM lets onRoomResponse recognise a join response that carries no
            // type of its own.
            RequestTracker.requestTypes.put(RequestTracker.requestId, RoomApi.RequestType.JOIN_ROOM);
        }

    }


    /**
     * Publishes local video only once per JOIN_ROOM response: only a true entry under the local
     * peer id is acted on, and it is set to false after the offer is generated.
     */
    private Runnable offerRunnable = new Runnable() {
        @Override
        public void run() {
            for (Map.Entry<String, Boolean> entry : pendingOffer.entrySet()) {
                if (entry.getValue() && entry.getKey().equals(roomConfig.localPeer.getId())) {
                    generateOfferFor(entry.getKey());
                    MveLog.logInfo(tag, "I'm " + roomConfig.localPeer.getId() + " DERP: Generating offer for peer " + entry.getKey());
                    entry.setValue(false);
                }
            }
        }
    };

    /**
     * The local id leads to the publishing path through createLocalRenderer, and any other id
     * creates a new receiving session through createRemoteRenderer.
     */
    private void generateOfferFor(String peerId) {
        if (peerId.equals(roomConfig.localPeer.getId())) {
            createLocalRenderer();
        } else {
            createRemoteRenderer(peerId);
        }
    }

    // 创建本地视频显示渲染器
    private void createLocalRenderer() {
        ViewGroup localViewGroup = null;
        for (Map.Entry<String, ViewGroup> entry : this.remoteViewGroups.entrySet()) {
            if (entry.getKey().equals(roomConfig.localPeer.getId())) {
                localViewGroup = entry.getValue();
                MveLog.logInfo(tag, "find UI render RelativeLayout for " + roomConfig.localPeer.getId());
                break;
            }
        }
        SurfaceViewRenderer localRenderer = new SurfaceViewRenderer(this.context);
        // Create egl context and init view renderer
        EglBase eglBase = EglBase.create();
        // Each renderer gets its own new EGL context, and this client receives its renderer
        // events.
        localRenderer.init(eglBase.getEglBaseContext(), this);
        localRenderer.setMirror(true);
        RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        localRenderer.setScalingType(clipMode ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : scalingType);
        if (this.remoteRenderers != null && roomConfig != null && roomConfig.localPeer != null && roomConfig.localPeer.getId() != null) {
            this.remoteRenderers.put(roomConfig.localPeer.getId(), localRenderer);
            eglBases.put(roomConfig.localPeer.getId(), eglBase);
        }
        if (localViewGroup != null) {
            localViewGroup.addView(localRenderer);
        }
        if (this.localPeerSession != null && this.roomId != null && this.mediaconfig != null) {
            // The renderer goes in the second argument as the local sink; createRemoteRenderer
            // passes it in the first argument instead.
            this.localPeerSession.start(null, localRenderer, this.roomId, this.mediaconfig);
        }
    }

    /**
     * Creates the renderer, EGL context and receiving session for one remote peer and starts it,
     * which leads to onDescriptionSent sending the receive request.
     */
    public void createRemoteRenderer(String peerId) {
        SurfaceViewRenderer remoteRenderer = new SurfaceViewRenderer(this.context);
        EglBase eglBase = EglBase.create();
        remoteRenderer.init(eglBase.getEglBaseContext(), this);
        RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        remoteRenderer.setScalingType(clipMode ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : scalingType);
        this.remoteRenderers.put(peerId, remoteRenderer);
        eglBases.put(peerId, eglBase);
        // The flag is false here, while join() passes true for the local session.
        PeerVideoSession session = new PeerVideoSession(this.context, false, peerId, this);
        this.peerSessions.put(peerId, session);
        session.start(remoteRenderer, null, this.roomId, this.mediaconfig);
    }

    private Runnable subscribeRunnable = new Runnable() {
        @Override
        public void run() {
            // An exception is logged and ends this run early; entries not yet reached keep their
            // true flag and are handled by the next posted run.
            try {
                for (Map.Entry<String, Boolean> entry : pendingSubscribe.entrySet()) {
                    if (entry.getValue()) {
                        generateOfferFor(entry.getKey());
                        MveLog.logInfo(tag, "I'm " + roomConfig.localPeer.getId() + " DERP: Generating offer for peer " + entry.getKey());
                        entry.setValue(false);
                    }
                }
            } catch (Exception e) {
                MveLog.logError(tag, "generatePublishOrReceiveStream error = " + e);
            }
        }
    };

    // 离开房间
    private void closeLeavePeer(String leavePeer, boolean deleteRenderer) {
        // Does nothing for the local peer name (compared case-insensitively) or when there is no
        // local session, as after leave(). For a remote peer it removes the renderer, pending
        // flag, display name and session, closing the session with the deleteRenderer flag. The
        // EGL context stays in eglBases until leave() releases it.
        if (this.localPeerSession != null && !leavePeer.equalsIgnoreCase(this.localPeerSession.getPeerName())) {
            MveLog.logInfo(this.tag, "closeLeavePeer peer" + leavePeer + " left room");
            if (this.remoteRenderers.get(leavePeer) != null) {
                this.remoteRenderers.remove(leavePeer);
            }
            if (this.pendingSubscribe.get(leavePeer) != null) {
                this.pendingSubscribe.remove(leavePeer);
            }
            if (this.remoteNames.get(leavePeer) != null) {
                this.remoteNames.remove(leavePeer);
            }
            if (this.peerSessions.get(leavePeer) != null) {
                // 取消订阅
                this.peerSessions.get(leavePeer).closeWithFlag(deleteRenderer);
                this.peerSessions.remove(leavePeer);
            }
        }

    }

    /**
     * Runs on the thread started in onConnected. Every 3000 ms it takes a request id and sends a
     * ping if still connected; the id is consumed even when no ping is sent. An interrupt is
     * caught and the loop goes on until roomApi is null or disconnected.
     */
    private void keepAliveLoop() {
        // Transmit ping to server to keep wss alive every 3 seconds
        while (this.roomApi != null && this.roomApi.isConnected()) {
            try {
                Thread.sleep(3000);
                RequestTracker.requestId++;
                if (this.roomApi != null && this.roomApi.isConnected()) {
                    this.roomApi.sendPing(RequestTracker.requestId);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
