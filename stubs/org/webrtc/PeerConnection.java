// Stand-in for the WebRTC media engine (org.webrtc): no media is captured, coded or sent.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection of the stand-in engine. Like the real one it answers on its own signaling
 * thread, later than the call: offers whose directions follow the local streams and the
 * OfferToReceive constraints, one host candidate per media section once a local description is
 * set, a remote stream when the answer sends media, ICE states CHECKING, CONNECTED and COMPLETED
 * once an answer is set, and stats made from the capture format and the b=AS bitrate of the
 * local description.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final ScheduledExecutorService signaling = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger ids = new AtomicInteger(1);
    private static final long AVAILABLE_SEND_BPS = 2000000;

    private final int id = ids.getAndIncrement();
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private int version = 1;
    private double sentBytes;
    private long lastStatsAt;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private void later(long delayMs, Runnable task) {
        signaling.schedule(() -> {
            synchronized (PeerConnection.this) {
                if (iceState != IceConnectionState.CLOSED) {
                    task.run();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        later(0, observer::onRenegotiationNeeded);
        return true;
    }

    /**
     * In this stub the offer never fails and holds only one audio and one video section with one
     * codec each, without the ICE credentials and DTLS fingerprint a real offer carries.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        later(0, () -> {
            boolean sendAudio = false;
            boolean sendVideo = false;
            for (MediaStream stream : localStreams) {
                sendAudio |= !stream.audioTracks.isEmpty();
                sendVideo |= !stream.videoTracks.isEmpty();
            }
            String sdp = "v=0\r\no=- " + id + " " + (version++) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\na="
                    + direction(sendAudio, "true".equals(constraints.get("OfferToReceiveAudio"))) + "\r\n"
                    + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\na="
                    + direction(sendVideo, "true".equals(constraints.get("OfferToReceiveVideo"))) + "\r\n";
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    /**
     * Takes any description without parsing it, so onSetFailure is never called; instead of
     * gathering candidates through the ICE servers, it sends one fixed loopback host candidate per
     * section 20 ms later.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        later(0, () -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            String[] mids = {"audio", "video"};
            for (int i = 0; i < mids.length; i++) {
                final int index = i;
                later(20, () -> observer.onIceCandidate(new IceCandidate(mids[index], index,
                        "candidate:" + id + index + " 1 udp 2122260223 127.0.0.1 " + (40000 + id * 2 + index) + " typ host")));
            }
        });
    }

    /**
     * In this stub only an answer adds a remote stream or moves ICE on, and CHECKING, CONNECTED
     * and COMPLETED follow in 30 ms steps whatever candidates were added, unlike the real engine,
     * where connectivity checks decide the state.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        later(0, () -> {
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            if (sdp.type != SessionDescription.Type.ANSWER) {
                return;
            }
            String text = sdp.description;
            if (remoteStream == null && (text.contains("a=sendonly") || text.contains("a=sendrecv"))) {
                int msid = text.indexOf("a=msid:");
                remoteStream = new MediaStream(msid < 0 ? "remote" : text.substring(msid + 7).split("[\\s]")[0]);
                remoteStream.addTrack(new AudioTrack(remoteStream.getId() + "a0"));
                remoteStream.addTrack(new VideoTrack(remoteStream.getId() + "v0", new VideoSource(640, 480, 15)));
                observer.onAddStream(remoteStream);
            }
            if (iceState != IceConnectionState.COMPLETED) {
                IceConnectionState[] states = {IceConnectionState.CHECKING, IceConnectionState.CONNECTED, IceConnectionState.COMPLETED};
                for (int i = 0; i < states.length; i++) {
                    final IceConnectionState state = states[i];
                    later(30L * (i + 1), () -> {
                        iceState = state;
                        if (state == IceConnectionState.CONNECTED) {
                            lastStatsAt = System.currentTimeMillis();
                        }
                        observer.onIceConnectionChange(state);
                    });
                }
            }
        });
    }

    /**
     * Candidates are only kept here, unlike the real engine, which checks them.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return remoteDescription != null;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    public boolean getStats(StatsObserver statsObserver) {
        later(0, () -> statsObserver.onComplete(buildStats()));
        return true;
    }

    /**
     * Unlike the real engine, these reports are made up: RTT is fixed at 20 ms, bytes received at
     * 0 and received size at 640x480, and the encoder bitrate is the b=AS value instead of a
     * measured one.
     */
    private StatsReport[] buildStats() {
        List<StatsReport> reports = new ArrayList<>();
        if (iceState != IceConnectionState.CONNECTED && iceState != IceConnectionState.COMPLETED) {
            return new StatsReport[0];
        }
        long now = System.currentTimeMillis();
        double time = now;
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                VideoSource source = track.source();
                boolean sending = track.enabled() && source.isCapturing();
                int kbps = bitrateKbps();
                if (sending) {
                    sentBytes += kbps * (double) (now - lastStatsAt) / 8;
                }
                String w = String.valueOf(source.getWidth());
                String h = String.valueOf(source.getHeight());
                reports.add(new StatsReport("ssrc_" + id + "1_send", "ssrc", time, new StatsReport.Value[]{
                        new StatsReport.Value("googTrackId", track.id()),
                        new StatsReport.Value("googFrameWidthInput", w),
                        new StatsReport.Value("googFrameHeightInput", h),
                        new StatsReport.Value("googFrameRateInput", String.valueOf(source.getFps())),
                        new StatsReport.Value("googFrameWidthSent", w),
                        new StatsReport.Value("googFrameHeightSent", h),
                        new StatsReport.Value("googFrameRateSent", String.valueOf(sending ? source.getFps() : 0)),
                        new StatsReport.Value("bytesSent", String.valueOf((long) sentBytes))}));
                reports.add(new StatsReport("bweforvideo", "VideoBwe", time, new StatsReport.Value[]{
                        new StatsReport.Value("googAvailableSendBandwidth", String.valueOf(AVAILABLE_SEND_BPS)),
                        new StatsReport.Value("googTargetEncBitrate", String.valueOf(kbps * 1000)),
                        new StatsReport.Value("googActualEncBitrate", String.valueOf(sending ? kbps * 1000 : 0))}));
            }
        }
        lastStatsAt = now;
        if (remoteStream != null) {
            reports.add(new StatsReport("ssrc_" + id + "2_recv", "ssrc", time, new StatsReport.Value[]{
                    new StatsReport.Value("googFrameWidthReceived", "640"),
                    new StatsReport.Value("googFrameHeightReceived", "480")}));
        }
        reports.add(new StatsReport("Conn-" + id, "googCandidatePair", time, new StatsReport.Value[]{
                new StatsReport.Value("googActiveConnection", "true"),
                new StatsReport.Value("googRtt", "20"),
                new StatsReport.Value("googLocalCandidateType", "local"),
                new StatsReport.Value("googRemoteCandidateType", "local"),
                new StatsReport.Value("googTransportType", "udp"),
                new StatsReport.Value("bytesSent", String.valueOf((long) sentBytes)),
                new StatsReport.Value("bytesReceived", "0")}));
        return reports.toArray(new StatsReport[0]);
    }

    private int bitrateKbps() {
        String sdp = localDescription == null ? "" : localDescription.description;
        int video = sdp.indexOf("m=video");
        int as = video < 0 ? -1 : sdp.indexOf("b=AS:", video);
        return as < 0 ? 0 : Integer.parseInt(sdp.substring(as + 5).split("\\s")[0]);
    }

    public synchronized void close() {
        if (iceState == IceConnectionState.CLOSED) {
            return;
        }
        iceState = IceConnectionState.CLOSED;
        signaling.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
    }

    /**
     * Only closes in this stub; the real dispose also frees the native connection.
     */
    public void dispose() {
        close();
    }
}
