/*
 * Robolectric tests that drive the MveEngine singleton as "alice", plus a separate CloudMveSession
 * as "bob", against the stub servers from TestHost. Each listener records an event as its type
 * number, a space and describe's text of the payload. Tests wait for these strings with waitFor
 * and check the stub data server for room membership. Because alice is reused between tests,
 * tearDown hangs both peers up and pumps the loop so that the next test starts from an empty room.
 */
package com.app.log;

import static com.selreren.TestHost.pump;
import static com.selreren.TestHost.servers;
import static com.selreren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.app.log.MveEngine.MediaType;
import com.app.log.MveEngine.VideoOptionKey;
import com.app.log.MveEngine.VideoOptionValue;
import com.selreren.MainApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MediaEngineJobsTest {
    /**
     * Static because alice is a singleton: every initialize call gets the same listener, and setUp
     * clears this list instead of replacing it.
     */
    private static final List<String> aliceEvents = new CopyOnWriteArrayList<>();
    private static final MveEngine.EventListener aliceListener = (type, obj) -> aliceEvents.add(type + " " + describe(obj));
    /**
     * One list per test instance, since a new bob session is made in each test that dials him.
     */
    private final List<String> bobEvents = new CopyOnWriteArrayList<>();
    private StubServers servers;
    private MveEngine alice;
    private CloudMveSession bob;

    /**
     * Turns payloads into short matchable text. For example, a StatusInfo for "alice" with code 3
     * gives "alice:3". Any other object, null included, goes through String.valueOf.
     */
    static String describe(Object obj) {
        if (obj instanceof LabelledCount) {
            return ((LabelledCount) obj).label + ":" + ((LabelledCount) obj).count;
        } else if (obj instanceof LabelledValue) {
            return ((LabelledValue) obj).label + ":" + ((LabelledValue) obj).value;
        } else if (obj instanceof StatusInfo) {
            return ((StatusInfo) obj).peerName + ":" + ((StatusInfo) obj).statusCode;
        } else if (obj instanceof ConnectionInfo) {
            return ((ConnectionInfo) obj).peerName + ":" + ((ConnectionInfo) obj).message;
        } else if (obj instanceof ErrorEvent) {
            return "error:" + ((ErrorEvent) obj).code;
        }
        return String.valueOf(obj);
    }

    /**
     * True when any event starts with the type prefix and contains the text. The trailing space in
     * prefixes such as "3 " keeps type 3 from matching a type 30.
     */
    private static boolean has(List<String> events, String start, String text) {
        for (String event : events) {
            if (event.startsWith(start) && event.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        // The stub servers come from TestHost.
        servers = servers();
        aliceEvents.clear();
        // The engine must initialize with the shared listener before any test dials.
        MveLog.configure(true, false);
        alice = MveEngine.getInstance();
        assertTrue(alice.initialize(aliceListener, MainApplication.getInstance()));
    }

    @After
    public void tearDown() throws Exception {
        // Lets pending callbacks finish before hanging up. JUnit makes a new instance per test, so
        // bob is non-null only where dialBob ran.
        pump(700);
        if (bob != null) {
            bob.hangup();
            pump(500);
        }
        alice.hangup();
        pump(300);
    }

    private void dialAlice() throws Exception {
        // The media server is set before dial. Every test that calls this waits for alice's type 0
        // event with "alice:3" before continuing.
        assertTrue(alice.setMediaServer("localhost:3478"));
        alice.setDisplayName("alice");
        assertTrue(alice.dial("localhost:" + servers.room.getPort(), "room1", "1001", "alice123", MediaType.RKMVEMediaTypeVideo));
        assertTrue(waitFor(() -> has(aliceEvents, "0 ", "alice:3")));
    }

    private void dialBob() {
        bob = new CloudMveSession((type, obj) -> bobEvents.add(type + " " + describe(obj)), MainApplication.getInstance());
        bob.setMediaServer("localhost:3478");
        bob.setDisplayName("bob");
        // Does not wait; callers wait on the events they need. Bob joins as uid 1002 in the same
        // room.
        bob.dial("localhost:" + servers.room.getPort(), "room1", "1002", "bob123", MediaType.RKMVEMediaTypeVideo);
    }

    @Test
    public void dialJoinsPublishesAndReportsIceCompleted() throws Exception {
        dialAlice();
        assertTrue(servers.data.inRoom("room1", "1001"));
        // By the time dial is confirmed, a type 3 event containing the offer's "b=AS:" line has
        // already been recorded.
        assertTrue(has(aliceEvents, "3 ", "b=AS:"));
    }

    @Test
    public void peersJoinPublishAndLeave() throws Exception {
        dialAlice();
        dialBob();
        assertTrue(waitFor(() -> has(aliceEvents, "4 ", "bob:1") && has(aliceEvents, "2 ", "bob:1")));
        assertTrue(waitFor(() -> has(bobEvents, "2 ", "alice:1")));
        // Muting bob's audio by name logs the change against his uid 1002 with enabled false.
        assertTrue(alice.muteRemoteUserMedia(true, MediaType.RKMVEMediaTypeAudio, "bob"));
        assertTrue(has(aliceEvents, "3 ", "remote audio of 1002 enabled false"));
        // muteRemoteMedia applies to every remote peer, so passing false turns bob's audio back
        // on.
        assertTrue(alice.muteRemoteMedia(false, MediaType.RKMVEMediaTypeAudio));
        assertTrue(has(aliceEvents, "3 ", "remote audio of 1002 enabled true"));
        bob.hangup();
        // After bob hangs up, alice gets a type 4 event with "bob:2".
        assertTrue(waitFor(() -> has(aliceEvents, "4 ", "bob:2")));
    }

    @Test
    public void joiningSubscribesToPeersAlreadyPublishing() throws Exception {
        dialBob();
        assertTrue(waitFor(() -> servers.data.inRoom("room1", "1002")));
        // Gives bob time to publish before alice joins.
        pump(500);
        dialAlice();
        assertTrue(waitFor(() -> has(aliceEvents, "2 ", "bob:1")));
        // Bob was already in the room, so alice gets his type 2 event but no type 4 join event for
        // him.
        assertFalse(has(aliceEvents, "4 ", "bob:1"));
    }

    @Test
    public void videoDisplayRenderShowsEachParticipantsVideo() throws Exception {
        // Render mode is switched on before dialing, and switched off at the end because alice
        // outlives this test.
        alice.setVideoRenderMode(true);
        dialAlice();
        dialBob();
        assertTrue(waitFor(() -> has(aliceEvents, "2 ", "bob:1")));
        RelativeLayout bobView = new RelativeLayout(MainApplication.getInstance());
        RelativeLayout aliceView = new RelativeLayout(MainApplication.getInstance());
        // Each call adds a SurfaceViewRenderer as child 0 of the given layout. The asserts check
        // that frames have reached both the remote and the local view.
        assertTrue(alice.setVideoDisplayRender(bobView, "bob"));
        assertTrue(alice.setVideoDisplayRender(aliceView, "alice"));
        assertNotNull(((SurfaceViewRenderer) bobView.getChildAt(0)).getLastFrame());
        assertEquals(1, aliceView.getChildCount());
        assertNotNull(((SurfaceViewRenderer) aliceView.getChildAt(0)).getLastFrame());
        // The local view holds exactly one renderer, scaled with SCALE_ASPECT_FILL.
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, ((SurfaceViewRenderer) aliceView.getChildAt(0)).getScalingType());
        alice.setVideoRenderMode(false);
    }

    @Test
    public void textMessagesReachTheOtherParticipants() throws Exception {
        dialAlice();
        dialBob();
        // Waits for bob's join event so that the message has a recipient.
        assertTrue(waitFor(() -> has(aliceEvents, "4 ", "bob:1")));
        alice.sendTextMessage("hello bob");
        // Bob's listener records the message as "1 alice:hello bob".
        assertTrue(waitFor(() -> bobEvents.contains("1 alice:hello bob")));
    }

    @Test
    public void controlsReachTheLocalPeer() throws Exception {
        dialAlice();
        assertTrue(alice.mute(true, MediaType.RKMVEMediaTypeAudio));
        assertTrue(alice.mute(true, MediaType.RKMVEMediaTypeVideo));
        assertTrue(alice.muteRemoteMedia(true, MediaType.RKMVEMediaTypeVideo));
        // Local mutes are logged against alice's uid 1001 with enabled false for each track.
        assertTrue(has(aliceEvents, "3 ", "localAudioTrack of 1001 enabled false"));
        assertTrue(has(aliceEvents, "3 ", "localVideoTrack of 1001 enabled false"));
        assertTrue(has(aliceEvents, "3 ", "remote video of 1001 enabled false"));
        assertTrue(alice.stopCamera());
        // A second stopCamera returns false because the camera is already stopped.
        assertFalse(alice.stopCamera());
        assertTrue(alice.startCamera());
        String[] cameras = alice.enumCameraList();
        // The test environment reports exactly two cameras.
        assertEquals(2, cameras.length);
        assertTrue(alice.setCaptureCamera(cameras[0], true));
        assertTrue(has(aliceEvents, "3 ", "camera switched to " + cameras[0]));
    }

    @Test
    public void videoOptionsReachTheCapturerAndTheOffer() throws Exception {
        // Set before dial, so that the capturer and the offer use them: 320x240 at 8 fps, and
        // b=AS:200 in the SDP.
        alice.setVideoOptions(VideoOptionKey.RKMVE_VideoResolutionKey, VideoOptionValue.RKMVE_Resolution_320);
        alice.setVideoOptions(VideoOptionKey.RKMVE_VideoFPSKey, VideoOptionValue.RKMVE_FPS_8);
        alice.setVideoOptions(VideoOptionKey.RKMVE_VideoBitrateKey, VideoOptionValue.RKMVE_Bitrate_200);
        dialAlice();
        assertTrue(has(aliceEvents, "3 ", "320x240@8"));
        assertTrue(has(aliceEvents, "3 ", "b=AS:200"));
    }

    @Test
    public void hangupLeavesTheRoom() throws Exception {
        dialAlice();
        // hangup returns true at once. The leave is confirmed later by the logged event and by the
        // stub room list.
        assertTrue(alice.hangup());
        assertTrue(waitFor(() -> has(aliceEvents, "3 ", "1001_real_leaveroom_success")));
        assertTrue(waitFor(() -> !servers.data.inRoom("room1", "1001")));
    }

    @Test
    public void networkQualityIsReported() throws Exception {
        dialAlice();
        // An exact match on type 6 with payload 1.
        assertTrue(waitFor(() -> aliceEvents.contains("6 1")));
    }
}
