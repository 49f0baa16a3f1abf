// Stand-in for the WebRTC media engine (org.webrtc): no media is captured, coded or sent.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track hands each sink a frame of its source's size when the sink is added.
 */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        sink.onFrame(new VideoFrame(source.getWidth(), source.getHeight()));
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    VideoSource source() {
        return source;
    }
}
