/*
 * Plain holder for a PPM push message, built from its JSON by fromJson and printed by toString.
 */
package com.calvodor.sdkbase.message;

import org.json.JSONObject;

public class PpmMessage extends PushMessage {

    public long time;
    public String sender;
    public String content;

    /**
     * Maps time, srcname and content. A missing or unreadable field becomes 0 or an empty string
     * instead of failing the parse.
     */
    public static PpmMessage fromJson(JSONObject json) {
        PpmMessage info = new PpmMessage();
        info.time = getLongOrZero(json, "time");
        info.sender = getStringOrEmpty(json, "srcname");
        info.content = getStringOrEmpty(json, "content");
        return info;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PPM").append("[")
                .append("sender=").append(sender)
                .append(", ").append("time=").append(time)
                .append(", ").append("content=").append(content)
                .append("]");
        return buffer.toString();
    }

    @Override
    public String getType() {
        return "PPM";
    }
}
