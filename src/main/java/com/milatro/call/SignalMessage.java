/*
 * Immutable pair stored in the client's pending maps. answer() parses data with new JSONObject
 * before applying it.
 */
package com.milatro.call;

/**
 * A call signal held back until its call can take it: type is "sdp" or "candidate", data its JSON
 * text.
 */
public class SignalMessage {
    public final String type;
    public final String data;

    public SignalMessage(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
