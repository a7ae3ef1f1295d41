/*
 * Builds, encodes and decodes signaling frames. An outgoing message starts with an empty JSON
 * object that put() fills, and writeTo() serialises it as a two-byte code, a four-byte length and
 * the UTF-8 bytes. readFrom() reads those three fields back into a message whose type is looked up
 * by code and whose body stays a string. data stays null until verify() runs, so the getters need
 * verify() first.
 */
package com.milatro.network.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the signaling protocol. On the wire a frame is the type's short code, the body's
 * length as an int, then the body as UTF-8 JSON. A received message keeps its body as text until
 * verify() parses it into data.
 */
public class ServerMessage {
    public final short code;
    /**
     * Null for a received code that matches no MessageType; the raw code is still kept in code.
     */
    public final MessageType type;
    public JSONObject data;
    /**
     * Null for messages built here, whose data already exists, so verify() leaves them alone.
     */
    private final String body;

    public ServerMessage(MessageType type) {
        this.code = type.code;
        this.type = type;
        this.body = null;
        this.data = new JSONObject();
    }

    public ServerMessage(short code, String body) {
        MessageType found = null;
        // The search has no break, but the codes are distinct, so at most one type matches.
        for (MessageType t : MessageType.values()) {
            if (t.code == code) {
                found = t;
            }
        }
        this.code = code;
        this.type = found;
        this.body = body;
    }

    /**
     * Parses the body into data once; a later call keeps the parsed object. A body that is not a
     * JSON object gives an empty one.
     */
    public synchronized void verify() {
        // data is null only for a received message not yet verified; the method is synchronized so
        // two threads cannot both parse the body.
        if (this.data == null) {
            try {
                this.data = new JSONObject(this.body);
            } catch (JSONException e) {
                this.data = new JSONObject();
            }
        }
    }

    public void put(String key, Object value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so code that builds messages needs
            // no try block.
            throw new IllegalArgumentException(e);
        }
    }

    public Object get(String key) throws JSONException {
        return this.data.get(key);
    }

    public String getString(String key) throws JSONException {
        return this.data.getString(key);
    }

    public int getInt(String key) throws JSONException {
        return this.data.getInt(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return this.data.getBoolean(key);
    }

    public String get(String key, String fallback) {
        // A missing key or an explicit JSON null gives the fallback; any other value becomes its
        // string form, so 5 gives "5".
        return this.data.isNull(key) ? fallback : this.data.optString(key);
    }

    public int get(String key, int fallback) {
        // The fallback is returned when the key is missing or the value cannot be read as a
        // number; a numeric string such as "7" gives 7.
        return this.data.optInt(key, fallback);
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // A received message that is sent on gets its body parsed first, because only data is ever
        // written, never the raw body.
        verify();
        // The length counts UTF-8 bytes, not characters, so "é" adds 2 to it.
        byte[] bytes = this.data.toString().getBytes(StandardCharsets.UTF_8);
        out.writeShort(this.code);
        out.writeInt(bytes.length);
        out.write(bytes);
        // The stream is buffered, so without this flush the frame could sit unsent.
        out.flush();
    }

    public static ServerMessage readFrom(DataInputStream in) throws IOException {
        short code = in.readShort();
        byte[] bytes = new byte[in.readInt()];
        // Blocks until all the announced bytes arrive, or throws EOFException if the stream ends
        // first.
        in.readFully(bytes);
        return new ServerMessage(code, new String(bytes, StandardCharsets.UTF_8));
    }
}
