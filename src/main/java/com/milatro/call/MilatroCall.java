/*
 * Models one call and sends its signalling from the app's side. makeCall, answer, ringing, reject,
 * hangup, DTMF, info and transfer each build a ServerMessage tagged with a fresh request id, and
 * all but makeCall also carry the callId. The call shares state with the client: before the start
 * reply it waits in callsById under its request id, and answer() reads the start message and the
 * signals buffered under callId plus deviceId. answer starts the MediaController, whose
 * CallMediaListener sends local media signals back. finish closes the media and removes the call
 * from every client map it touches.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.common.PushRegistrar;
import com.milatro.common.RequestRegistry;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * One call, outgoing (made with makeCall) or incoming (given to onIncomingCall). statusCode holds
 * the last call state: 180 ringing, 200 answered, 1000 answered with media connected, 487
 * cancelled, 486 and up ended.
 */
public class MilatroCall {

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall call, int code, String description);

        void onMediaStateChange(MilatroCall call, MediaState state);

        void onRemoteStream(MilatroCall call);

        void onCallInfo(MilatroCall call, JSONObject info);

        void onHandledOnAnotherDevice(MilatroCall call, SignalingState state, String description);
    }

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public final MilatroClient client;
    public final String from;
    public final String to;
    /**
     * Null for an outgoing call until the start reply, and hangup and finish branch on that.
     */
    public volatile String callId;
    public boolean outgoing;
    /** The other party's device: the answering one for an outgoing call, the caller's for an incoming one. */
    public volatile String deviceId;
    public volatile int statusCode;
    public volatile boolean ended;
    public boolean toExternal;
    public boolean fromExternal;
    public String customData;
    public String fromAlias;
    public String toAlias;
    public volatile MediaController mediaController;
    public MilatroCallListener callListener;
    public MediaStream remoteStream;
    public boolean handledOnAnotherDevice;
    public volatile boolean hasQueuedMessages;
    public volatile boolean useJsonSignal;
    public volatile boolean multiDevice;
    public volatile boolean canHandleSignal;
    private boolean videoCall;
    /**
     * Kept even while no media exists, so start can apply it to the new track.
     */
    private boolean mute;

    /** An outgoing call from this client's user to a user id or a phone number. */
    public MilatroCall(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoing = true;
    }

    /** An incoming call, as the server announced it. */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        // Reuses the outgoing constructor, then sets outgoing back to false.
        this(client, from, to);
        this.callId = callId;
        this.outgoing = false;
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    public String getCallId() {
        return this.callId;
    }

    public int getCallStatus() {
        return this.statusCode;
    }

    public boolean isVideoCall() {
        return this.videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isMute() {
        return this.mute;
    }

    public boolean isAppToPhoneCall() {
        // Each flag counts only in its own direction: toExternal for outgoing calls, fromExternal
        // for incoming ones.
        return this.outgoing && this.toExternal;
    }

    public boolean isPhoneToAppCall() {
        return !this.outgoing && this.fromExternal;
    }

    /**
     * Sends the start request. The call waits in client.callsById under the request id until the
     * reply gives its callId. After the answer, the callee's signals are taken as they come.
     */
    public void makeCall() {
        this.useJsonSignal = true;
        int requestId = RequestRegistry.next();
        // The request id is the key the call waits under. With id 42 the call sits at callsById
        // key 42, an entry that finish also clears by value.
        this.client.callsById.put(requestId, this);
        ServerMessage message = new ServerMessage(MessageType.CALL_START);
        message.put("requestId", requestId);
        message.put("from", this.from);
        message.put("to", this.to);
        message.put("video", this.videoCall);
        // With no ping thread nothing is sent and no error is reported here.
        PushRegistrar.send(this.client, message);
    }

    public void ringing() {
        // Reports 180 to the server; statusCode is not changed locally.
        sendState(180);
    }

    /**
     * Sends 200 and starts this side's media with the ice servers of the start message. The
     * caller's offer and candidates held back so far are taken now, and later ones as they come.
     */
    public void answer() {
        // Runs on the client's scheduler, so answer returns at once and media starts on another
        // thread.
        this.client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall call = MilatroCall.this;
                // 200 is set before media starts, so onIceState can later raise it to 1000.
                call.statusCode = 200;
                call.multiDevice = true;
                call.canHandleSignal = true;
                sendState(200);
                try {
                    ServerMessage start = call.client.serverMessages.get(call.callId);
                    // A missing start message or a missing iceServers array gives an empty server
                    // list instead of failing.
                    JSONArray servers = start == null ? null : start.data.optJSONArray("iceServers");
                    List<IceServer> iceServers = IceServer.fromJson(servers == null ? new JSONArray() : servers);
                    call.mediaController = new MediaController(call, iceServers, new CallMediaListener(call.client, call));
                    call.mediaController.start(false);
                    // Buffered signals are keyed by callId followed by deviceId, so call "c1" from
                    // device "d2" uses "c1d2". finish removes the same keys.
                    String key = call.callId + call.deviceId;
                    SignalMessage offer = call.client.pendingSdpMessages.remove(key);
                    // The offer is applied before the queued candidates, because WebRTC needs a
                    // remote description before it takes candidates.
                    if (offer != null) {
                        call.mediaController.handleSdp(call, new JSONObject(offer.data));
                    }
                    // The queue is taken out of the map before it is drained, so each buffered
                    // candidate is applied once.
                    LinkedBlockingQueue<SignalMessage> queue = call.client.pendingMessageQueues.remove(key);
                    while (queue != null && !queue.isEmpty()) {
                        call.mediaController.handleMessage(new JSONObject(queue.poll().data));
                    }
                } catch (JSONException e) {
                    // A JSON error ends the run. Media that has already started stays, and the
                    // rest of the queue is not applied.
                    e.printStackTrace();
                }
            }
        });
    }

    public void reject() {
        // 486 is sent first, then the call is finished as ended.
        sendState(486);
        finish(true);
    }

    /**
     * Ends the call. Before the start reply has given a callId, the call is only marked 487, and
     * that reply then cancels it on the server.
     */
    public void hangup() {
        if (this.callId == null) {
            // No request can name the call yet, so nothing is sent and these flags record the
            // hangup.
            this.statusCode = 487;
            this.ended = true;
            return;
        }
        // CALL_STOP is sent with no listener, so nothing waits for its reply and finish runs at
        // once.
        send(request(MessageType.CALL_STOP, null));
        finish(true);
    }

    /**
     * This device is done with the call: its media is closed and the client forgets it. callEnded
     * tells whether the call itself ended, or only left this device.
     */
    public void finish(boolean callEnded) {
        // Only a real end sets ended; a call that only leaves this device keeps it false.
        if (callEnded) {
            this.ended = true;
        }
        if (this.mediaController != null) {
            this.mediaController.close();
        }
        // Removed by value, because the call does not keep its request-id key.
        this.client.callsById.values().remove(this);
        // Without a callId the call was never stored under one, so only callsById is cleared.
        if (this.callId != null) {
            this.client.callsByCallId.remove(this.callId);
            this.client.serverMessages.remove(this.callId);
            this.client.pendingSdpMessages.remove(this.callId + this.deviceId);
            this.client.pendingMessageQueues.remove(this.callId + this.deviceId);
        }
    }

    public void sendDTMF(String digits, StatusListener listener) {
        // A listener, if given, waits in RequestRegistry under the request id for the server's
        // reply.
        ServerMessage message = request(MessageType.CALL_DTMF, listener);
        message.put("dtmf", digits);
        send(message);
    }

    public void sendCallInfo(JSONObject info) {
        ServerMessage message = request(MessageType.CALL_INFO, null);
        message.put("info", info);
        send(message);
    }

    public void transfer(String to, StatusListener listener) {
        ServerMessage message = request(MessageType.TRANSFER_CALL, listener);
        message.put("to", to);
        send(message);
    }

    public void mute(boolean mute) {
        // Stored first, so a controller created later starts with this value.
        this.mute = mute;
        if (this.mediaController != null) {
            this.mediaController.setMuted(mute);
        }
    }

    private ServerMessage request(MessageType type, StatusListener listener) {
        // The listener is registered before the message exists, so a fast reply already finds it
        // under its id.
        int requestId = RequestRegistry.next();
        if (listener != null) {
            RequestRegistry.listeners.put(requestId, listener);
        }
        ServerMessage message = new ServerMessage(type);
        message.put("requestId", requestId);
        message.put("callId", this.callId);
        return message;
    }

    private void sendState(int code) {
        // A CALL_STATE message carrying only a code; it is used for 180, 200 and 486.
        ServerMessage message = request(MessageType.CALL_STATE, null);
        message.put("code", code);
        send(message);
    }

    /** With no ping thread nothing is sent, and a waiting listener is removed and gets an error. */
    private void send(ServerMessage message) {
        if (this.client.pingThread == null) {
            // 0 is the fallback when the message has no requestId. Ids from RequestRegistry start
            // at 1, so 0 matches no real listener.
            StatusListener listener = RequestRegistry.listeners.remove(message.get("requestId", 0));
            if (listener != null) {
                listener.onError(new MilatroError(-1, "MilatroClient not connected."));
            }
        }
        // The message is still passed on, and PushRegistrar.send drops it because there is no ping
        // thread.
        PushRegistrar.send(this.client, message);
    }
}
