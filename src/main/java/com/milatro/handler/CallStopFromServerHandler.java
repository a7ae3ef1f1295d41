/*
 * Ends a call when the server reports that it stopped: a scheduler task looks up the call by
 * callId, sets statusCode to 487, reports ENDED to the listener, and then calls hangup.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

public final class CallStopFromServerHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        // With a null client the method returns before verify, so the message is neither verified
        // nor processed.
        if (client == null) {
            return;
        }
        message.verify();
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String callId = message.getString("callId");
                    MilatroCall milatroCall = client.callsByCallId.get(callId);
                    if (milatroCall != null) {
                        // 487 is the same status that CallStartResponseHandler checks when
                        // deciding that a call was cancelled.
                        milatroCall.statusCode = 487;
                        if (milatroCall.callListener != null) {
                            // Only app-to-phone calls get the sipReason "Bye"; sipCode is -1 in
                            // both branches.
                            if (milatroCall.isAppToPhoneCall()) {
                                milatroCall.callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                            } else {
                                milatroCall.callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                            }
                        }
                        milatroCall.hangup();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
