/*
 * Test recorder that implements every SDK listener. Each callback appends a formatted text line to
 * a blocking queue, and incoming calls are also queued as objects. await consumes lines up to and
 * including the first match, so a test must wait for events in the order they arrive.
 */
package com.milatro;

import static org.junit.Assert.fail;

import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Records every callback of the SDK's listeners as a line of text, for a test to wait on. */
public class Events implements MilatroConnectionListener, MilatroCall.MilatroCallListener, StatusListener, MilatroRoom.MilatroRoomListener {
    /**
     * Unbounded; client threads fill it and the test thread drains it.
     */
    public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<MilatroCall> incoming = new LinkedBlockingQueue<>();

    protected void add(String line) {
        lines.add(line);
    }

    /** Waits for a line that starts with prefix, dropping the lines before it. */
    public String await(String prefix) throws InterruptedException {
        // A single ten-second deadline covers the whole wait, and each poll gets only the time
        // left: after 4 s of non-matching lines, the next poll waits at most 6 s.
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // This is a prefix match, so "state" matches any state line and "state BUSY" only
            // BUSY. "room" also matches "room error" lines, while "error" does not match "call
            // error".
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("no event " + prefix);
        return null;
    }

    public MilatroCall awaitCall() throws InterruptedException {
        // Call objects have their own queue, so consuming text lines in await never removes a
        // call.
        MilatroCall call = incoming.poll(10, TimeUnit.SECONDS);
        if (call == null) {
            fail("no incoming call");
        }
        return call;
    }

    public void onConnectionConnected(MilatroClient client, boolean isReconnecting) { add("connected " + isReconnecting); }
    public void onConnectionError(MilatroClient client, MilatroError error) { add("connection error " + error); }
    public void onRequestNewToken(MilatroClient client) { add("new token"); }
    /**
     * The call listener is set before the call is queued, so the call's later callbacks land in
     * this recorder.
     */
    public void onIncomingCall(MilatroCall call) { call.setCallListener(this); incoming.add(call); add("incoming " + call.isVideoCall()); }
    public void onCustomMessage(String from, JSONObject message) { add("custom " + from + " " + message); }
    public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
        add("state " + state + " " + reason + " " + sipCode + " " + sipReason);
    }
    /**
     * Call errors are logged as "call error" and request errors below as "error", which keeps
     * their prefixes apart.
     */
    public void onError(MilatroCall call, int code, String description) { add("call error " + code + ": " + description); }
    public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) { add("media " + state); }
    /**
     * Counts the remote audio and video tracks, so a video call gives "stream 1 1".
     */
    public void onRemoteStream(MilatroCall call) { add("stream " + call.remoteStream.audioTracks.size() + " " + call.remoteStream.videoTracks.size()); }
    public void onCallInfo(MilatroCall call, JSONObject info) { add("info " + info); }
    public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) { add("other " + state); }
    public void onSuccess() { add("success"); }
    public void onError(MilatroError error) { add("error " + error); }
    public void onRoomConnected(MilatroRoom room) { add("room " + room.getId()); }
    public void onRoomError(MilatroRoom room, MilatroError error) { add("room error " + error); }
}
