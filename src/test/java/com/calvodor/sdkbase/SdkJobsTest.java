/*
 * Robolectric tests that drive RKCloudBaseModule the way React Native would, against TestHost's
 * stub servers. A fake Promise records "resolved" or "rejected <code>", and a fake device event
 * emitter records "<name> <data>". Each test signs in through module.init and then checks the
 * promise outcomes, stored preferences, the push server, logouts, message callbacks or the fetch
 * batch size. tearDown calls RKCloud.unInit so that static SDK state does not carry over between
 * tests.
 */
package com.calvodor.sdkbase;

import static com.selreren.TestHost.servers;
import static com.selreren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.message.LogoutManager;
import com.calvodor.sdkbase.message.MessageFetcher;
import com.calvodor.sdkbase.message.MessageReceiver;
import com.calvodor.sdkbase.message.RKCloudCore;
import com.calvodor.sdkbase.util.ConfigStore;
import com.calvodor.sdkbase.util.MessageStorage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selreren.MainApplication;
import com.selreren.TestHost;
import com.selreren.rctexports.rkcloud.RKCloudBaseModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private final List<String> outcomes = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RKCloudBaseModule module;
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = servers();
        ReactApplicationContext context = new ReactApplicationContext(MainApplication.getInstance());
        // Replaces the JS event emitter so that events the module emits end up in events.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(name + " " + data));
        module = new RKCloudBaseModule(context);
        module.setDebugMode(true);
        // Every test starts pointed at the stub API; some tests later repoint it to a closed port.
        module.setRootHost("localhost", servers.api.getPort());
    }

    @After
    public void tearDown() {
        RKCloud.unInit();
    }

    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            outcomes.add("resolved");
        }

        @Override
        public void reject(String code, String message) {
            outcomes.add("rejected " + code);
        }
    };

    /**
     * Counts from the current size, so each of several sign-ins in one test waits for its own
     * outcome.
     */
    private void signIn(String user, String password) throws Exception {
        int before = outcomes.size();
        module.init(user, password, promise);
        assertTrue(waitFor(() -> outcomes.size() > before));
    }

    @Test
    public void signInResolvesAndConnectsPush() throws Exception {
        signIn("alice", "alice123");
        assertEquals("[resolved]", outcomes.toString());
        assertEquals("1001", RKCloud.getUid());
        // Waits until the stub push server returns 1 for a ping to uid 1001.
        assertTrue(waitFor(() -> servers.push.push("1001", "ping") == 1));
    }

    @Test
    public void signInRejectsWithTheSdkCode() throws Exception {
        signIn("alice", "wrong");
        signIn("", "x");
        // A wrong password rejects with 1003 and an empty user with 3, in that order, and the SDK
        // stays uninitialised.
        assertEquals("[rejected 1003, rejected 3]", outcomes.toString());
        assertFalse(RKCloud.isSDKInitSuccess());
    }

    @Test
    public void storedSessionSignsInOfflineOnlyWhenThereIsOne() throws Exception {
        // With a closed API port and nothing stored, the first sign-in rejects with 1. After a
        // valid stored session, name, uid and push address are written, the second sign-in
        // resolves without reaching the API.
        module.setRootHost("localhost", TestHost.freePort());
        signIn("alice", "alice123");
        ConfigStore prefs = ConfigStore.getInstance();
        prefs.put("key_user_session", servers.data.newSession(servers.data.account("alice")));
        prefs.put("key_user_name", "alice");
        prefs.put("key_user_uid", "1001");
        prefs.put("key_user_lps", "localhost:" + servers.push.getPort());
        signIn("alice", "alice123");
        assertEquals("[rejected 1, resolved]", outcomes.toString());
        assertEquals("1001", RKCloud.getUid());
    }

    @Test
    public void unInitClearsTheSessionAndSendsTheQueuedLogout() throws Exception {
        signIn("bob", "bob123");
        // Read before unInit, which clears the stored session.
        String session = RKCloudCore.getSession();
        // The stored register id becomes the second part of the logout the stub records,
        // "<session> mid-7".
        ConfigStore.getInstance().put("key_last_xiaomi_registerid", "mid-7");
        module.unInit();
        assertFalse(RKCloud.isSDKInitSuccess());
        assertEquals("", ConfigStore.getInstance().get("key_user_session", ""));
        assertTrue(waitFor(() -> servers.data.logouts().contains(session + " mid-7")));
        // After unInit the same ping to bob's uid 1002 returns 0.
        assertTrue(waitFor(() -> servers.push.push("1002", "ping") == 0));
    }

    @Test
    public void sessionErrorUnInitsAndEmitsTheFatalExceptionOnce() throws Exception {
        signIn("carol", "carol123");
        // The stub ends carol's session so that the API calls below fail.
        servers.data.endSession(RKCloudCore.getSession(), null);
        for (int i = 0; i < 2; i++) {
            RKCloud.multiVideoRequest(new Request(0, RKCloud.getAPIHost(), "/3.0/getConference.do"));
        }
        assertTrue(waitFor(() -> !events.isEmpty()));
        // Two failing requests are sent. The pause gives a second fatal event time to appear,
        // which the exact list check then rules out.
        TestHost.pump(500);
        assertEquals("[OnRKCloudFatalException {errorCode=1}]", events.toString());
        assertFalse(RKCloud.isSDKInitSuccess());
    }

    @Test
    public void pushedMessagesReachTheirTypesCallback() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // One callback per message type, 1 and 2. Both add to the same list, so the count below
        // covers every delivery.
        RKCloudCore.setMessageCallBack(1, messages -> received.addAll(messages));
        RKCloudCore.setMessageCallBack(2, messages -> received.addAll(messages));
        signIn("alice", "alice123");
        // The pushed text after the second comma, "direct, text", reaches the type 2 callback with
        // its comma kept.
        assertTrue(waitFor(() -> servers.push.push("1001", "2,x,direct, text") == 1));
        assertTrue(waitFor(() -> received.contains("direct, text")));
        servers.command("message alice x not-a-type");
        servers.command("message alice 1 hello there");
        // The "not-a-type" message is not delivered. Only the type 1 message is added, bringing
        // the list to 2.
        assertTrue(waitFor(() -> received.size() == 2));
        assertTrue(received.get(1).contains("hello there"));
        // After delivery the stub holds no pending messages for uid 1001.
        assertTrue(waitFor(() -> servers.data.pendingMessages("1001") == 0));
    }

    @Test
    public void nmnIdsAtOrBelowTheStoredOnesFetchNothing() throws Exception {
        signIn("alice", "alice123");
        ConfigStore prefs = ConfigStore.getInstance();
        prefs.putLong("key_max_message_id", 10);
        prefs.putLong("key_max_lps_message_id", 4);
        // With stored ids 10 and 4, NMN-3 leaves the lps id at 4.
        MessageReceiver.getInstance().onMessageReceived("NMN-3");
        assertEquals(4, prefs.getLong("key_max_lps_message_id", 0));
        // NMN-8 raises the lps id to 8, while the max message id stays at 10.
        MessageReceiver.getInstance().onMessageReceived("NMN-8");
        assertEquals(8, prefs.getLong("key_max_lps_message_id", 0));
        assertEquals(10, prefs.getLong("key_max_message_id", 0));
    }

    @Test
    public void fetchBatchShrinksOnFailuresAndGrowsAfterSuccesses() throws Exception {
        signIn("alice", "alice123");
        MessageFetcher fetcher = MessageFetcher.getInstance(null);
        // A closed port makes getMessage fail, and the batch size must drop to 1.
        module.setRootHost("localhost", TestHost.freePort());
        RKCloudCore.apiClient.getMessage();
        assertTrue(waitFor(() -> fetcher.getMaxMessages() == 1));
        TestHost.pump(1000);
        module.setRootHost("localhost", servers.api.getPort());
        // Retries successful fetches up to 40 times, 150 ms apart, until the batch grows. The
        // assert then requires exactly 2.
        for (int i = 0; i < 40 && fetcher.getMaxMessages() == 1; i++) {
            RKCloudCore.apiClient.getMessage();
            TestHost.pump(150);
        }
        assertEquals(2, fetcher.getMaxMessages());
    }

    @Test
    public void logoutRequestsStayStoredUntilTheServerAnswers() throws Exception {
        MessageStorage storage = new MessageStorage(MainApplication.getInstance());
        int deadPort = TestHost.freePort();
        // A record for a closed port fails once and is rewritten with io_error_cnt 1.
        LogoutManager.getInstance().saveLogoutRequest(MainApplication.getInstance(), "localhost", deadPort, "m1", "s1");
        assertTrue(waitFor(() -> storage.getString("key.logout.request", "").contains("\"io_error_cnt\":1")));
        // The second record reaches the stub as "s2 m2". Its save also retries the first record,
        // whose count rises to 2.
        LogoutManager.getInstance().saveLogoutRequest(MainApplication.getInstance(), "localhost", servers.api.getPort(), "m2", "s2");
        assertTrue(waitFor(() -> servers.data.logouts().contains("s2 m2")));
        assertTrue(waitFor(() -> storage.getString("key.logout.request", "").contains("\"io_error_cnt\":2")));
        JSONArray stored = new JSONArray(storage.getString("key.logout.request", "[]"));
        // Only the dead-port record stays stored; the answered one has been removed.
        assertEquals(1, stored.length());
        assertEquals(deadPort, stored.getJSONObject(0).getInt("port"));
    }
}
