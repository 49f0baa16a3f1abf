// Stub servers: starts the API, push and room replacements on localhost and reads console lines:
//   message <user> <ptype> <text>   queue a message for the user and push it "NMN-<serial>"
//   push <user> <line>              push a raw line to the user's push connection
//   evict <room> <user>             evict the user from the room
// Settings (system properties): data (stubs/server/data.json), keystore (stubs/server/keystore.p12),
// api.port (8443), push.port (9100), room.port (8090).
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;

public class StubServers {
    public final StubData data;
    public final ApiServer api;
    public final PushServer push;
    public final RoomServer room;

    public StubServers(Path dataFile, Path keyStore, int apiPort, int pushPort, int roomPort) throws Exception {
        data = new StubData(dataFile);
        push = new PushServer(data, pushPort);
        room = new RoomServer(data, roomPort);
        room.start();
        awaitListening(roomPort);
        api = new ApiServer(data, apiPort, push.getPort(), roomPort, keyStore);
        api.start();
        push.start();
    }

    private static void awaitListening(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    public void stop() throws Exception {
        api.stop();
        push.stop();
        room.stop(1000);
    }

    /**
     * Runs one console line and returns what to print.
     */
    public String command(String line) throws JSONException {
        String[] parts = line.trim().split(" ", 4);
        if (parts[0].equals("evict") && parts.length == 3) {
            return room.evict(parts[1], parts[2]) ? "evicted" : "not in the room";
        }
        StubData.Account account = parts.length > 2 ? data.account(parts[1]) : null;
        if (account != null && parts[0].equals("message") && parts.length == 4) {
            long serial = data.queueMessage(account.uid, parts[2], parts[3]);
            return "queued " + serial + ", pushed to " + push.push(account.uid, "NMN-" + serial);
        } else if (account != null && parts[0].equals("push")) {
            return "pushed to " + push.push(account.uid, line.trim().split(" ", 3)[2]);
        }
        return "commands: message <user> <ptype> <text> | push <user> <line> | evict <room> <user>";
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(Paths.get(System.getProperty("data", "stubs/server/data.json")),
                Paths.get(System.getProperty("keystore", "stubs/server/keystore.p12")),
                Integer.getInteger("api.port", 8443), Integer.getInteger("push.port", 9100), Integer.getInteger("room.port", 8090));
        System.out.println("stub servers: api https://localhost:" + servers.api.getPort() + ", push localhost:"
                + servers.push.getPort() + ", room ws://localhost:" + servers.room.getPort() + "/room");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println(servers.command(line));
            }
        }
        Thread.currentThread().join();
    }
}
