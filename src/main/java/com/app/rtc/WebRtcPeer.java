/*
 * Wraps one WebRTC peer: initialize builds the factory and, for a publisher, the camera and
 * microphone stream, then starts a stats timer and reports that negotiation is needed. negotiate
 * creates one connection per id on first use, attaches a publisher's local stream and drives offer
 * creation and the local description; the caller then passes the server's answer to
 * setRemoteDescription and remote candidates to addRemoteIceCandidate. Engine callbacks, stats and
 * timer events pass through report or handler, so they run on the creating thread's looper.
 * dispose stops the timer, closes connections and releases media and the factory, after which
 * queued reports are dropped.
 */
package com.app.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.log.MveLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoTrack;

/**
 * The WebRTC side of one PeerVideoSession: the factory, the local camera and microphone of a
 * publisher, and one peer connection per connection id. A publisher's offers only send, a
 * receiver's only receive. Everything the engine reports reaches the Observer on the looper of the
 * thread that created this peer, after the call that caused it has returned.
 */
public class WebRtcPeer {
    private static final String TAG = "WebRtcPeer";
    /**
     * Stats are polled first 2000 ms after initialize and every 2000 ms after that.
     */
    private static final long STATS_PERIOD_MS = 2000;

    public interface Observer {
        void onNegotiationNeeded();

        void onSessionDescription(SessionDescription sessionDescription, StreamEndpoint peerConnection);

        void onSessionAnswer(SessionDescription sessionDescription, StreamEndpoint peerConnection);

        void onIceCandidate(IceCandidate iceCandidate, StreamEndpoint peerConnection);

        void onIceConnectionChange(PeerConnection.IceConnectionState state, StreamEndpoint peerConnection);

        void onRemoteStreamAdded(MediaStream mediaStream, StreamEndpoint peerConnection);

        void onRemoteStreamRemoved(MediaStream mediaStream, StreamEndpoint peerConnection);

        void onPeerConnectionError(String error);

        void onDataChannel(DataChannel dataChannel, StreamEndpoint peerConnection);

        void onPeerConnectionStats(StatsReport[] statsReports, StreamEndpoint peerConnection);
    }

    private final MediaConfig mediaConfig;
    private final SurfaceViewRenderer renderer;
    private final Observer observer;
    private final boolean publisher;
    private final String peerName;
    private final Handler handler;
    /**
     * A daemon thread, so the stats and negotiation timer does not keep the process alive.
     */
    private final Timer timer = new Timer("webrtc-peer-timer", true);
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Concurrent because the stats timer iterates it on its own thread while connections are added
     * and cleared on others.
     */
    private final Map<String, StreamEndpoint> endpoints = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so the enable loops can iterate while streams are added.
     */
    private final List<MediaStream> remoteStreams = new CopyOnWriteArrayList<>();
    private SurfaceViewRenderer localRenderer;
    private PeerConnectionFactory factory;
    private VideoCapturerAndroid capturer;
    private MediaStream localStream;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private int captureWidth;
    private int captureHeight;
    private int captureFps;
    private boolean capturing;
    /**
     * Set by dispose and read by report on the looper thread, hence volatile.
     */
    private volatile boolean disposed;

    public WebRtcPeer(MediaConfig mediaConfig, Context context, SurfaceViewRenderer renderer, Observer observer,
                      boolean publisher, String peerName) {
        this.mediaConfig = mediaConfig != null ? mediaConfig : new MediaConfig();
        this.renderer = renderer;
        this.observer = observer;
        this.publisher = publisher;
        this.peerName = peerName;
        // Events go to the creating thread's looper, or to the main looper when that thread has
        // none.
        this.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    /**
     * The view that shows this peer's video when the constructor was given none.
     */
    public void setLocalRenderer(SurfaceViewRenderer localRenderer) {
        this.localRenderer = localRenderer;
    }

    private SurfaceViewRenderer videoView() {
        // The constructor's renderer takes precedence over setLocalRenderer.
        return renderer != null ? renderer : localRenderer;
    }

    public void addIceServer(String url) {
        iceServers.add(new PeerConnection.IceServer(url));
    }

    private void report(Runnable event) {
        // Posting means an event runs after the call that caused it, and checking disposed at run
        // time drops events queued before dispose.
        handler.post(() -> {
            if (!disposed) {
                event.run();
            }
        });
    }

    /**
     * Opens the local media of a publisher, starts the stats timer and reports that negotiation is
     * needed.
     */
    public void initialize() {
        // Must run before negotiate: negotiate returns without effect while factory is null, and
        // endpoint needs the factory and, for a publisher, localStream.
        factory = new PeerConnectionFactory();
        if (publisher) {
            String camera = mediaConfig.getCameraName();
            // A named camera is tried first; a null name, or a name create cannot open, falls back
            // to the front-facing device.
            capturer = camera == null ? null : VideoCapturerAndroid.create(camera);
            if (capturer == null) {
                capturer = VideoCapturerAndroid.create(CameraEnumerationAndroid.getNameOfFrontFacingDevice());
            }
            MediaConfig.VideoParams params = mediaConfig.getVideoParams();
            // Zero or negative means default: the initial params (0, 0, 3, 0) give 640x480 at 15
            // fps.
            captureWidth = params.width > 0 ? params.width : MediaConfig.DEFAULT_WIDTH;
            captureHeight = params.height > 0 ? params.height : MediaConfig.DEFAULT_HEIGHT;
            captureFps = params.fps > 0 ? params.fps : MediaConfig.DEFAULT_FPS;
            localVideoTrack = factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(capturer));
            // Capture starts right away; startCamera later reuses these width, height and fps
            // values.
            capturer.startCapture(captureWidth, captureHeight, captureFps);
            capturing = true;
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints()));
            localStream = factory.createLocalMediaStream("ARDAMS");
            localStream.addTrack(localVideoTrack);
            localStream.addTrack(localAudioTrack);
            // Only the view known now gets the local video; a renderer set afterwards is not
            // attached.
            if (videoView() != null) {
                localVideoTrack.addSink(videoView());
            }
            MveLog.logInfo(TAG, "capture " + capturer.getDeviceName() + " " + captureWidth + "x" + captureHeight + "@" + captureFps);
        }
        // Each tick asks every current connection for stats; the engine's callback goes through
        // report, so the observer gets them on the looper and not after dispose.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (StreamEndpoint endpoint : endpoints.values()) {
                    endpoint.connection.getStats(reports -> report(() -> observer.onPeerConnectionStats(reports, endpoint)));
                }
            }
        }, STATS_PERIOD_MS, STATS_PERIOD_MS);
        // Posted, so the observer hears it after initialize returns.
        report(observer::onNegotiationNeeded);
    }

    private StreamEndpoint endpoint(String connectionId) {
        StreamEndpoint endpoint = endpoints.get(connectionId);
        if (endpoint == null) {
            // A one-element array lets the callbacks, built before the StreamEndpoint exists,
            // reach it; they read it only when the posted event runs.
            final StreamEndpoint[] created = new StreamEndpoint[1];
            PeerConnection connection = factory.createPeerConnection(iceServers, new MediaConstraints(), new PeerConnection.Observer() {
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    report(() -> observer.onIceCandidate(candidate, created[0]));
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    report(() -> observer.onIceConnectionChange(newState, created[0]));
                }

                @Override
                public void onAddStream(MediaStream stream) {
                    report(() -> observer.onRemoteStreamAdded(stream, created[0]));
                }

                @Override
                public void onRemoveStream(MediaStream stream) {
                    report(() -> observer.onRemoteStreamRemoved(stream, created[0]));
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                    report(() -> observer.onDataChannel(dataChannel, created[0]));
                }

                @Override
                public void onRenegotiationNeeded() {
                    // initialize() already reports it once for the whole peer.
                }
            });
            endpoint = new StreamEndpoint(connectionId, connection);
            created[0] = endpoint;
            // A publisher sends its one local stream on each connection.
            if (publisher) {
                connection.addStream(localStream);
            }
            // Stored only after setup, so the stats timer sees only complete endpoints.
            endpoints.put(connectionId, endpoint);
        }
        return endpoint;
    }

    /**
     * Makes an offer on the connection, which is created on first use; the offer reaches the
     * Observer once it is set as the local description.
     */
    public void negotiate(String connectionId, boolean iceRestart) {
        // Ignored before initialize or after dispose.
        if (disposed || factory == null) {
            return;
        }
        final StreamEndpoint endpoint = endpoint(connectionId);
        MediaConstraints constraints = new MediaConstraints();
        // A publisher offers to receive nothing and a receiver offers to receive audio and video:
        // the values are false and true.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(!publisher)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(!publisher)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", String.valueOf(iceRestart)));
        endpoint.connection.createOffer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                // Only a publisher's offer gets the bitrate line; the same sdp is set locally and
                // reported, so the engine and the server see one text.
                final SessionDescription sdp = publisher ? withBitrate(offer) : offer;
                endpoint.connection.setLocalDescription(new SdpAdapter() {
                    @Override
                    public void onSetSuccess() {
                        // A creation or set failure stops the chain with only a log line from
                        // SdpAdapter; the observer hears nothing.
                        report(() -> observer.onSessionDescription(sdp, endpoint));
                    }
                }, sdp);
            }
        }, constraints);
    }

    private SessionDescription withBitrate(SessionDescription offer) {
        // Zero or less means 500 kilobits per second.
        int bitrate = mediaConfig.getVideoBitrate() > 0 ? mediaConfig.getVideoBitrate() : MediaConfig.DEFAULT_BITRATE;
        String sdp = offer.description;
        int video = sdp.indexOf("m=video");
        int lineEnd = video < 0 ? -1 : sdp.indexOf("\r\n", video);
        // With no video section, or no line end after it, the offer goes back untouched.
        if (lineEnd < 0) {
            return offer;
        }
        // Inserts right after the first m=video line: with bitrate 800, the line m=video 9
        // UDP/TLS/RTP/SAVPF 96 and its \r\n are followed by b=AS:800\r\n and then the rest of the
        // text unchanged.
        sdp = sdp.substring(0, lineEnd + 2) + "b=AS:" + bitrate + "\r\n" + sdp.substring(lineEnd + 2);
        MveLog.logInfo(TAG, "offer of " + peerName + " with b=AS:" + bitrate);
        return new SessionDescription(offer.type, sdp);
    }

    public void scheduleNegotiation(final String connectionId, final boolean iceRestart, long delayMs) {
        // Also keeps from scheduling on a Timer that dispose cancelled, which would throw
        // IllegalStateException.
        if (disposed) {
            return;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so the negotiation is posted to the handler;
                // negotiate checks disposed again there.
                handler.post(() -> negotiate(connectionId, iceRestart));
            }
        }, delayMs);
    }

    public void setRemoteDescription(SessionDescription sdp, String connectionId) {
        StreamEndpoint endpoint = endpoints.get(connectionId);
        // A description for an id negotiate never created is reported as an error instead of
        // creating a connection; a failed set is only logged.
        if (endpoint == null) {
            report(() -> observer.onPeerConnectionError("no connection " + connectionId));
            return;
        }
        endpoint.connection.setRemoteDescription(new SdpAdapter(), sdp);
    }

    public void addRemoteIceCandidate(IceCandidate candidate, String connectionId) {
        StreamEndpoint endpoint = endpoints.get(connectionId);
        // Candidates for an unknown or closed connection are dropped without notice.
        if (endpoint != null) {
            endpoint.connection.addIceCandidate(candidate);
        }
    }

    /**
     * Shows the received stream's video in this peer's view.
     */
    public void addRemoteStream(MediaStream stream) {
        // Kept even without a view, so setRemoteVideoEnabled and setRemoteAudioEnabled reach its
        // tracks.
        remoteStreams.add(stream);
        if (videoView() != null && !stream.videoTracks.isEmpty()) {
            // Only the first video track is shown.
            stream.videoTracks.get(0).addSink(videoView());
        }
    }

    public void setVideoEnabled(boolean enabled) {
        // Acts only on a publisher after initialize; otherwise no local track exists.
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
            MveLog.logInfo(TAG, "localVideoTrack of " + peerName + " enabled " + enabled);
        }
    }

    public void setAudioEnabled(boolean enabled) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enabled);
            MveLog.logInfo(TAG, "localAudioTrack of " + peerName + " enabled " + enabled);
        }
    }

    public void setRemoteVideoEnabled(boolean enabled) {
        MveLog.logInfo(TAG, "remote video of " + peerName + " enabled " + enabled);
        // Applies to the streams kept so far; streams added later are not changed.
        for (MediaStream stream : remoteStreams) {
            for (VideoTrack track : stream.videoTracks) {
                track.setEnabled(enabled);
            }
        }
    }

    public void setRemoteAudioEnabled(boolean enabled) {
        MveLog.logInfo(TAG, "remote audio of " + peerName + " enabled " + enabled);
        for (MediaStream stream : remoteStreams) {
            for (AudioTrack track : stream.audioTracks) {
                track.setEnabled(enabled);
            }
        }
    }

    /**
     * Returns false when there is no camera or it is already stopped.
     */
    public synchronized boolean stopCamera() {
        // Synchronized with startCamera so the capturing flag matches the capturer when the two
        // are called from different threads.
        if (capturer == null || !capturing) {
            return false;
        }
        capturer.stopCapture();
        capturing = false;
        return true;
    }

    /**
     * Returns false when there is no camera or it is already capturing.
     */
    public synchronized boolean startCamera() {
        if (capturer == null || capturing) {
            return false;
        }
        // Restarts with the size and rate chosen in initialize.
        capturer.startCapture(captureWidth, captureHeight, captureFps);
        capturing = true;
        return true;
    }

    /**
     * Switches the capture to the named camera.
     */
    public void switchCamera(String cameraName) {
        // The new name is saved only when the capturer reports success, so a later initialize with
        // this MediaConfig opens the same camera.
        if (capturer != null && capturer.switchCamera(cameraName)) {
            mediaConfig.setCameraName(cameraName);
            MveLog.logInfo(TAG, "camera switched to " + cameraName);
        }
    }

    public void stopCapture() {
        stopCamera();
    }

    /**
     * Closes every connection; true also releases the local media.
     */
    public void closeConnections(boolean releaseLocalMedia) {
        for (StreamEndpoint endpoint : endpoints.values()) {
            endpoint.connection.close();
        }
        // Cleared so a later negotiate builds fresh connections for the same ids.
        endpoints.clear();
        // Without release, the local stream and tracks stay for new connections. Release stops
        // capture first and then disposes the capturer; the null afterwards makes startCamera and
        // stopCamera return false.
        if (releaseLocalMedia && capturer != null) {
            stopCamera();
            capturer.dispose();
            capturer = null;
        }
    }

    public void dispose() {
        // Set first so reports already queued are dropped when they run.
        disposed = true;
        // Stats polling stops, and scheduleNegotiation returns early from now on.
        timer.cancel();
        closeConnections(true);
        if (factory != null) {
            // The factory goes last, after its connections and capturer are closed.
            factory.dispose();
            factory = null;
        }
        MveLog.logInfo(TAG, "disposed peer " + peerName);
    }

    /**
     * Success callbacks do nothing unless overridden; failures are only logged, which ends that
     * offer or description step.
     */
    private static class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            MveLog.logError(TAG, "create sdp failed " + error);
        }

        @Override
        public void onSetFailure(String error) {
            MveLog.logError(TAG, "set sdp failed " + error);
        }
    }
}
