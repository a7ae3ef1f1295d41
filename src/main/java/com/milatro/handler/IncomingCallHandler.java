/*
 * Runs as a task on client.scheduler and reads the offer's fields. callId, fromNumber, toNumber
 * and fromInternal are required, and a missing one is printed and stops the task. Video, the
 * aliases and the custom data fall back to false or an empty string. Both the raw message and the
 * new call are stored under callId before the listener hears of it.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

/**
 * Builds an incoming MilatroCall from a server start message and hands it to the connection
 * listener.
 */
public final class IncomingCallHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.verify();
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String callId = message.getString("callId");
                    String from = message.getString("fromNumber");
                    String to = message.getString("toNumber");
                    boolean fromInternal = message.getBoolean("fromInternal");
                    boolean video = false;
                    // data may be null, and in that case video stays false; optBoolean also yields
                    // false when the key is missing.
                    if (message.data != null) {
                        video = message.data.optBoolean("video");
                    }
                    String fromAlias = message.get("fromAlias", "");
                    String toAlias = message.get("toAlias", "");
                    String customData = message.get("customDataFromYourServer", "");
                    MilatroCall milatroCall = new MilatroCall(client, callId, from, to);
                    // fromExternal is the inverse of the server's fromInternal flag.
                    milatroCall.fromExternal = !fromInternal;
                    milatroCall.setVideoCall(video);
                    milatroCall.fromAlias = fromAlias;
                    milatroCall.toAlias = toAlias;
                    // Because outgoing is false, CallStateFromServerHandler will not replay
                    // buffered SDP for this call when it sees a 200.
                    milatroCall.outgoing = false;
                    milatroCall.customData = customData;

                    // The full ServerMessage is kept under callId in serverMessages, separately
                    // from the call object.
                    client.serverMessages.put(callId, message);

                    // The call is registered before the listener runs, so state, stop and
                    // other-device messages for this callId can find it from then on.
                    client.callsByCallId.put(callId, milatroCall);
                    if (client.connectionListener != null) {
                        client.connectionListener.onIncomingCall(milatroCall);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
