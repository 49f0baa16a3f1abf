/*
 * Writes two stored logout records into MessageStorage before the first RKCloud.init, then checks
 * what init does with them. Record "a" points at the stub API port. Record "b" points at a port
 * from TestHost.freePort that the test expects to refuse connections. Passing means the stub
 * records "s9 m9" and the stored list ends as "[]". The InitCallBack is empty because the sign-in
 * outcome does not matter here.
 */
package com.calvodor.sdkbase;

import static com.selreren.TestHost.servers;
import static com.selreren.TestHost.waitFor;
import static org.junit.Assert.assertTrue;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.util.MessageStorage;
import com.selreren.MainApplication;
import com.selreren.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/**
 * In a JVM of its own, so that the stored logout is the first thing the SDK sees.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingLogoutTest {

    @Test
    public void logoutsLeftFromAnEarlierRunAreSentAtInit() throws Exception {
        StubServers servers = servers();
        MessageStorage storage = new MessageStorage(MainApplication.getInstance());
        // The second one has failed to connect 9999 times, so one more failure drops it.
        storage.putString("key.logout.request", "[{\"id\":\"a\",\"host\":\"localhost\","
                + "\"tocken\":\"m9\",\"port\":" + servers.api.getPort() + ",\"io_error_cnt\":0,\"server_error_cnt\":0,\"session\":\"s9\"},"
                + "{\"id\":\"b\",\"host\":\"localhost\",\"tocken\":\"m8\",\"port\":" + TestHost.freePort()
                + ",\"io_error_cnt\":9999,\"server_error_cnt\":0,\"session\":\"s8\"}]");
        // Points the SDK at the stub API before init.
        RKCloud.setRootHost("localhost", servers.api.getPort());
        RKCloud.init(MainApplication.getInstance(), "alice", "alice123", new InitCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
        // The stub records record a's logout as its session followed by its "tocken" value.
        assertTrue(waitFor(() -> servers.data.logouts().contains("s9 m9")));
        // "[]" means both records left storage: a once the server answered, and b after its
        // failure count went past the limit.
        assertTrue(waitFor(() -> storage.getString("key.logout.request", "").equals("[]")));
        // Leaves the SDK uninitialised.
        RKCloud.unInit();
    }
}
