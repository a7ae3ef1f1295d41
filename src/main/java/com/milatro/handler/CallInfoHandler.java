/*
 * Delivers a call-info message: it looks up the call by "callId" and passes the "info" object to
 * that call's listener. Messages for unknown calls, or for calls without a listener, are dropped,
 * and JSON errors are only printed.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoHandler extends MessageHandler {

    public CallInfoHandler() {
    }

    @Override
    public final void handle(MilatroClient client, ServerMessage message) {
        message.verify();

        String callId;
        JSONObject info;
        try {

            callId = message.getString("callId");
            // The cast assumes "info" holds a JSON object.
            info = (JSONObject) message.get("info");

            MilatroCall call = client.callsByCallId.get(callId);
            if (call != null) {
                MilatroCall.MilatroCallListener listener = call.callListener;
                if (listener != null) {
                    listener.onCallInfo(call, info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
