// Stub server: a small working replacement for the push server the SDK's push client (LPS)
// connects to. Line protocol: "AUTH <uid> <session>", answered "AUTH OK" or "AUTH FAIL", then
// "MSG <text>" for each pushed line.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    private final StubData data;
    private final ServerSocket serverSocket;
    private final Map<String, List<Socket>> connections = new ConcurrentHashMap<>();

    public PushServer(StubData data, int port) throws IOException {
        this.data = data;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread reader = new Thread(() -> serve(socket), "push-client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        String uid = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] auth = String.valueOf(in.readLine()).split(" ");
            boolean ok = auth.length == 3 && auth[0].equals("AUTH") && auth[1].equals(data.uidOf(auth[2]));
            write(socket, ok ? "AUTH OK" : "AUTH FAIL");
            if (!ok) {
                socket.close();
                return;
            }
            uid = auth[1];
            connections.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(socket);
            while (in.readLine() != null) {
                // Clients send nothing after the login; reading notices when they go.
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            if (uid != null) {
                connections.get(uid).remove(socket);
            }
        }
    }

    private static synchronized void write(Socket socket, String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Sends the line to every connection of the user; returns how many got it.
     */
    public int push(String uid, String line) {
        int sent = 0;
        for (Socket socket : connections.getOrDefault(uid, new CopyOnWriteArrayList<>())) {
            try {
                write(socket, "MSG " + line);
                sent++;
            } catch (IOException e) {
                connections.get(uid).remove(socket);
            }
        }
        return sent;
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (List<Socket> sockets : connections.values()) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }
}
