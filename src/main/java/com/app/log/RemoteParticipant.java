/*
 * Holds a peer's id, display name and session id, plus a set of streams that starts empty.
 * describe() reports the runtime class name, the id and the stream count. RoomClient builds a new
 * one for each event it reports, with a null session id.
 */
package com.app.log;

import java.util.HashSet;
import java.util.Set;

public class RemoteParticipant {
    protected String tag= getClass().getSimpleName();
    private String id;
    private String name;
    private String sessionId;
    private Set streams;

    public RemoteParticipant(String id, String name, String sessionId){
        this.id = id;
        this.name = name;
        this.sessionId = sessionId;
        this.streams = new HashSet();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }


    public String describe() {
        return getClass().getSimpleName() + ": id " + id + " streams: " + streams.size();
    }
}
