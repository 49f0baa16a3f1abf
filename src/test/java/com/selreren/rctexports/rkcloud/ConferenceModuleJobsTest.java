/*
 * End-to-end tests of the React conference module against the shared stub servers. setUp logs
 * alice in through the base module and starts the conference module. Each test joins room1, often
 * with a second member bob dialled from a CloudMveSession. Assertions read the JS events, the SDK
 * log lines, bob's received messages and the server's room data. The three lists are filled from
 * SDK and socket threads while waitFor polls them on the test thread, so they are copy-on-write
 * lists. tearDown hangs bob up and leaves the room before uninitialising, so nobody stays in room1
 * on the servers the next test reuses.
 */
package com.selreren.rctexports.rkcloud;

import static com.selreren.TestHost.pump;
import static com.selreren.TestHost.servers;
import static com.selreren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.app.log.CloudMveSession;
import com.app.log.ConnectionInfo;
import com.app.log.MveEngine.MediaType;
import com.app.log.StatusInfo;
import com.calvodor.conference.impl.ConferenceImpl;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.message.RKCloudCore;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.selreren.MainApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ConferenceModuleJobsTest {
    /**
     * Each JS event as its name, plus a space and the payload's text when there is one, and each
     * promise outcome as a resolved or rejected line; tests compare these strings exactly.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Each of bob's session events as its type followed by the ConnectionInfo message, or
     * otherwise the object's text.
     */
    private final List<String> bobEvents = new CopyOnWriteArrayList<>();
    private StubServers servers;
    private Activity activity;
    private ReactApplicationContext context;
    private RKCloudBaseModule base;
    private RKCloudConferenceModule conference;
    private CloudMveSession bob;

    /**
     * One promise serves every call and only adds a line to events, so tests tell calls apart by
     * the value: init resolves with null and leaveRoom with true.
     */
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            events.add("resolved " + value);
        }

        @Override
        public void reject(String code, String message) {
            events.add("rejected " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        servers = servers();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(MainApplication.getInstance());
        // The resumed activity is handed to the context so the module can reach its window, for
        // example to set the keep-screen-on flag.
        context.onHostResume(activity);
        // Replaces the JS event emitter; a map payload prints through its toString, giving text
        // such as {username=bob, state=CONF_MEMBER_STATE_JOIN}.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(name + (data == null ? "" : " " + data)));
        // The modules come from the app's first package, so the test drives the same module
        // classes the app registers.
        for (NativeModule module : MainApplication.getInstance().getPackages().get(0).createNativeModules(context)) {
            if (module instanceof RKCloudBaseModule) {
                base = (RKCloudBaseModule) module;
            } else if (module instanceof RKCloudConferenceModule) {
                conference = (RKCloudConferenceModule) module;
            }
        }
        // Set before init so that the SDK's log lines from login onward can be asserted on.
        RKCloudCore.setLogCallBack((level, tag, message) -> logs.add(message));
        base.setDebugMode(true);
        base.setRootHost("localhost", servers.api.getPort());
        base.init("alice", "alice123", promise);
        // init's promise resolves with null once login has finished, and the conference module is
        // started only after that.
        assertTrue(waitFor(() -> events.contains("resolved null")));
        conference.init();
        pump(100);
        // The pause lets conference.init settle; clearing afterwards leaves each test only its own
        // events.
        events.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            // Bob hangs up first, and the pause lets the server drop him before alice leaves.
            bob.hangup();
            pump(500);
        }
        conference.leaveRoom(promise);
        // leaveRoom runs even when the test has already left; the pause lets the leave reach the
        // server before unInit.
        pump(600);
        base.unInit();
    }

    private void join() throws Exception {
        conference.joinRoom("room1");
        assertTrue(waitFor(() -> events.contains("OnConfJoinRoomSuccess")));
    }

    private void bobJoins() {
        bob = new CloudMveSession((type, obj) -> bobEvents.add(type + " "
                + (obj instanceof ConnectionInfo ? ((ConnectionInfo) obj).message : obj)), MainApplication.getInstance());
        bob.setMediaServer("localhost:3478");
        bob.setDisplayName("bob");
        // Bob dials the room server directly with user 1002, so he joins without going through the
        // React modules.
        bob.dial("localhost:" + servers.room.getPort(), "room1", "1002", "bob123", MediaType.RKMVEMediaTypeVideo);
    }

    private boolean state(String user, String state) {
        // Matches the whole event text, so the username and state must both be exact.
        return events.contains("OnConfMemberStateChangeCallBack {username=" + user + ", state=CONF_MEMBER_STATE_" + state + "}");
    }

    /** The msgbody of each message bob has received, in order. */
    private String messageBodies() {
        // The first branch captures the single digit after msgbody; the bare .* branch matches
        // events without one and leaves empty text. Only digits are joined, so events carrying
        // bodies 1 and 3 plus a connect event give "13".
        return bobEvents.stream().map(event -> event.replaceFirst(".*\"msgbody\":(\\d).*|.*", "$1")).collect(Collectors.joining());
    }

    private String roomInfo() {
        try {
            return servers.data.conferenceInfo("room1").toString();
        } catch (JSONException e) {
            // The exception text is returned instead of thrown, so a waitFor poll just sees no
            // match and tries again.
            return e.toString();
        }
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void joinAndLeaveTheRoom() throws Exception {
        join();
        assertTrue(keepsScreenOn());
        // 1001 is alice's id on the room server, as bob's is 1002.
        assertTrue(servers.data.inRoom("room1", "1001"));
        conference.leaveRoom(promise);
        assertTrue(waitFor(() -> events.contains("resolved true") && events.contains("OnConfLeaveRoomSuccess")));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void joinRoomErrors() throws Exception {
        conference.joinRoom("");
        // This name is 51 characters long and, like the empty name, is expected to give error 3;
        // the unknown room gives 5001.
        conference.joinRoom("r123456789r123456789r123456789r123456789r1234567890");
        conference.joinRoom("nosuchroom");
        assertTrue(waitFor(() -> events.size() == 3));
        join();
        conference.joinRoom("room1");
        // Joining room1 again while already in it adds error 9; after unInit, joining gives error
        // 4. The counts in events.size track one event per call.
        assertTrue(waitFor(() -> events.size() == 5));
        base.unInit();
        conference.joinRoom("room2");
        assertTrue(waitFor(() -> events.size() == 6));
        assertEquals("[OnConfErrorCallBack {errorCode=3}, OnConfErrorCallBack {errorCode=3}, OnConfErrorCallBack {errorCode=5001}, "
                + "OnConfJoinRoomSuccess, OnConfErrorCallBack {errorCode=9}, OnConfErrorCallBack {errorCode=4}]", events.toString());
    }

    @Test
    public void attendeesInTheRoomReportTheirMuteStates() throws Exception {
        bobJoins();
        assertTrue(waitFor(() -> servers.data.inRoom("room1", "1002")));
        // Bob's state is changed on the server before alice joins, so AMUTE and VMUTE have to come
        // from the room data alice reads on joining, not from messages.
        servers.data.updateState("room1", "1002", 1);
        servers.data.updateState("room1", "1002", 3);
        join();
        assertTrue(waitFor(() -> state("bob", "AMUTE") && state("bob", "VMUTE")));
    }

    @Test
    public void membersReportJoinMuteCameraWeakNetAndLeave() throws Exception {
        join();
        bobJoins();
        assertTrue(waitFor(() -> state("bob", "JOIN")));
        conference.mute(true, "ALL");
        // Muting ALL is expected to set both mute and vmute on alice's entry on the server and
        // disable both local tracks.
        assertTrue(waitFor(() -> roomInfo().contains("\"un\":\"alice\",\"ste\":1,\"mute\":1,\"vmute\":1")));
        assertTrue(logs.toString().contains("localAudioTrack of 1001 enabled false")
                && logs.toString().contains("localVideoTrack of 1001 enabled false"));
        conference.mute(false, "ALL");
        conference.mute(true, "AUDIO");
        // Traced: mute ALL sends bodies 1 and 3, unmute ALL sends 2 and 4, and mute AUDIO sends 1,
        // giving "13241".
        assertTrue(waitFor(() -> messageBodies().equals("13241")));
        String[] states = {"AMUTE", "UNAMUTE", "VMUTE", "UNVMUTE", "WEAKNET"};
        for (int body = 1; body <= 5; body++) {
            // Each body from 1 to 5 that bob sends as a type 2 message must show up as the state
            // at the same position in states, for example 3 as VMUTE.
            bob.sendTextMessage("{\"msgtype\":2,\"msgbody\":" + body + "}");
            final String expected = states[body - 1];
            assertTrue(expected, waitFor(() -> state("bob", expected)));
        }
        bob.hangup();
        assertTrue(waitFor(() -> state("bob", "LEAVE")));
    }

    @Test
    public void evictionAndClosingLeaveTheRoom() throws Exception {
        join();
        // The server evicts alice, which must end in an EVICTED state, a leave, and the screen
        // flag being cleared.
        servers.command("evict room1 alice");
        assertTrue(waitFor(() -> state("alice", "EVICTED") && events.contains("OnConfLeaveRoomSuccess")));
        assertFalse(keepsScreenOn());
        events.clear();
        join();
        // The conference closes while the app has no activity.
        context.onHostDestroy();
        // The status is fed straight into ConferenceImpl instead of coming from the server, and it
        // must end with the CLOSE state, a leave, and alice gone from the server.
        ConferenceImpl.getInstance().onEvent(0, new StatusInfo("alice", 4));
        assertTrue(waitFor(() -> state("alice", "CLOSE") && events.contains("OnConfLeaveRoomSuccess")));
        assertTrue(waitFor(() -> !servers.data.inRoom("room1", "1001")));
    }

    @Test
    public void requiredRenderShowsTheMembersVideoInItsView() throws Exception {
        join();
        bobJoins();
        // The render request for bob arrives before any view exists for him.
        assertTrue(waitFor(() -> events.contains("OnConfMemberRequireRenderCallBack {username=bob}")));
        ReactVideoManager manager = new ReactVideoManager();
        ReactVideoViewGroup bobView = manager.createViewInstance(new ThemedReactContext(context, activity));
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(bobView);
        // The null id comes first, so the view has to accept a missing id before the real one
        // binds it to bob's video.
        manager.setNativeId(bobView, null);
        manager.setNativeId(bobView, "bob");
        ReactVideoViewGroup aliceView = manager.createViewInstance(new ThemedReactContext(context, activity));
        // Alice's id is set on the field without the manager's setter; setVideoDisplay then asks
        // for her local video.
        aliceView.nativeId = "alice";
        content.addView(aliceView);
        conference.setVideoDisplay("alice");
        assertTrue(waitFor(() -> bobView.getVideoView(bobView) != null && aliceView.getVideoView(aliceView) != null));
        // A non-null last frame shows that video has actually rendered into bob's view.
        assertNotNull(bobView.getVideoView(bobView).getLastFrame());
        manager.setZOrderOnTop(bobView, true);
        assertTrue(bobView.getVideoView(bobView).isZOrderOnTop());
        assertNotNull(aliceView.getVideoView(aliceView).getLastFrame());
    }

    @Test
    public void controlsReachTheServerAndTheOthers() throws Exception {
        join();
        bobJoins();
        assertTrue(waitFor(() -> state("bob", "JOIN")));
        conference.mute(true, "AUDIO");
        conference.stopCamera();
        // Muting audio sends body 1 and stopping the camera sends body 3; waiting for 3 is enough
        // because 1 is sent earlier.
        assertTrue(waitFor(() -> bobEvents.toString().contains("\"msgbody\":3")));
        assertTrue(bobEvents.toString().contains("\"msgbody\":1"));
        assertTrue(waitFor(() -> roomInfo().contains("\"un\":\"alice\",\"ste\":1,\"mute\":1,\"vmute\":1")));
        conference.startCamera();
        conference.switchMediaTo("AUDIO");
        conference.selectVideoCapture(0);
        // Restarting the camera sends body 4, and selecting capture 0 must show up in the log.
        assertTrue(waitFor(() -> bobEvents.toString().contains("\"msgbody\":4") && logs.toString().contains("camera switched to Camera 0")));
        conference.setVideoQuality(0);
        conference.switchVideoQuality(2);
        // Changing the video quality makes alice leave and rejoin; events is cleared after the
        // leave so the wait below sees the new join rather than the first one.
        assertTrue(waitFor(() -> state("alice", "LEAVE") && events.contains("OnConfLeaveRoomSuccess")));
        events.clear();
        // The capture is expected to be 1280x720 at 15 frames per second after the rejoin.
        assertTrue(waitFor(() -> events.contains("OnConfJoinRoomSuccess") && logs.toString().contains("1280x720@15")));
    }
}
