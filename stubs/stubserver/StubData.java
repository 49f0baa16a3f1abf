// Stub server state: a small working replacement for the SDK's servers, shared by the API, push
// and room servers. Accounts and rooms come from a data file; sessions, message queues and
// conference members live in memory.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubData {
    public static class Account {
        public final String username;
        public final String password;
        public final String uid;

        Account(String username, String password, String uid) {
            this.username = username;
            this.password = password;
            this.uid = uid;
        }
    }

    /**
     * A member's microphone and camera as the API stores them: 1 for muted or off.
     */
    public static class MemberState {
        public int mute;
        public int vmute;
    }

    private final Map<String, Account> accountsByName = new LinkedHashMap<>();
    private final List<String> rooms = new ArrayList<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
    private final Map<String, Map<String, MemberState>> members = new LinkedHashMap<>();
    private final List<String> logouts = new ArrayList<>();
    private long serial = 0;

    public StubData(Path dataFile) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray accounts = json.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            accountsByName.put(a.getString("username"), new Account(a.getString("username"), a.getString("password"), a.getString("uid")));
        }
        JSONArray roomList = json.getJSONArray("rooms");
        for (int i = 0; i < roomList.length(); i++) {
            rooms.add(roomList.getString(i));
        }
    }

    public synchronized Account account(String username) {
        return accountsByName.get(username);
    }

    public synchronized Account accountByUid(String uid) {
        for (Account account : accountsByName.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    public synchronized String newSession(Account account) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, account.uid);
        return session;
    }

    /**
     * The uid signed in with this session, or null.
     */
    public synchronized String uidOf(String session) {
        return session == null ? null : sessions.get(session);
    }

    public synchronized void endSession(String session, String mid) {
        sessions.remove(session);
        logouts.add(session + " " + mid);
    }

    public synchronized List<String> logouts() {
        return new ArrayList<>(logouts);
    }

    public synchronized boolean hasRoom(String room) {
        return rooms.contains(room);
    }

    /**
     * Queues a message for the user and returns its serial.
     */
    public synchronized long queueMessage(String uid, String ptype, String content) throws JSONException {
        long sl = ++serial;
        JSONObject message = new JSONObject().put("sl", String.valueOf(sl)).put("ptype", ptype).put("content", content);
        messages.computeIfAbsent(uid, k -> new ArrayList<>()).add(message);
        return sl;
    }

    /**
     * Up to limit messages after the serial, and how many more wait.
     */
    public synchronized JSONObject messagesAfter(String uid, long after, int limit) throws JSONException {
        JSONArray list = new JSONArray();
        int more = 0;
        for (JSONObject message : messages.getOrDefault(uid, new ArrayList<>())) {
            if (Long.parseLong(message.getString("sl")) > after) {
                if (list.length() < limit) {
                    list.put(message);
                } else {
                    more++;
                }
            }
        }
        return new JSONObject().put("msg", list).put("hasmsg", more);
    }

    public synchronized void ack(String uid, long upTo) throws JSONException {
        Iterator<JSONObject> it = messages.getOrDefault(uid, new ArrayList<>()).iterator();
        while (it.hasNext()) {
            if (Long.parseLong(it.next().getString("sl")) <= upTo) {
                it.remove();
            }
        }
    }

    public synchronized int pendingMessages(String uid) {
        return messages.getOrDefault(uid, new ArrayList<>()).size();
    }

    public synchronized void joinRoom(String room, String uid) {
        members.computeIfAbsent(room, k -> new LinkedHashMap<>()).put(uid, new MemberState());
    }

    public synchronized void leaveRoom(String room, String uid) {
        Map<String, MemberState> inRoom = members.get(room);
        if (inRoom != null) {
            inRoom.remove(uid);
        }
    }

    public synchronized boolean inRoom(String room, String uid) {
        return members.containsKey(room) && members.get(room).containsKey(uid);
    }

    /**
     * st 1 mutes the microphone, 2 unmutes it, 3 turns the camera off, 4 on. False when the user
     * is not in the room.
     */
    public synchronized boolean updateState(String room, String uid, int st) {
        if (!inRoom(room, uid)) {
            return false;
        }
        MemberState state = members.get(room).get(uid);
        if (st == 1 || st == 2) {
            state.mute = st == 1 ? 1 : 0;
        } else if (st == 3 || st == 4) {
            state.vmute = st == 3 ? 1 : 0;
        }
        return true;
    }

    /**
     * The room's members as getConferenceInfo lists them.
     */
    public synchronized JSONObject conferenceInfo(String room) throws JSONException {
        JSONArray mbs = new JSONArray();
        Map<String, MemberState> inRoom = members.getOrDefault(room, new LinkedHashMap<>());
        for (Map.Entry<String, MemberState> member : inRoom.entrySet()) {
            mbs.put(new JSONObject().put("un", accountByUid(member.getKey()).username).put("ste", 1)
                    .put("mute", member.getValue().mute).put("vmute", member.getValue().vmute));
        }
        return new JSONObject().put("cnfstatus", inRoom.isEmpty() ? 0 : 1).put("mbs", mbs);
    }
}
