/*
 * Reacts on the scheduler to notices that another device handled a call. Only the types CALL_STATE
 * and CALL_END are read. The call is found by data.callId, and if it has a listener it gets
 * onHandledOnAnotherDevice with a state and a text. For an end, a rejection or an answer
 * elsewhere, the call is also finished locally.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageFromOtherDeviceHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.verify();
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = message.getString("type");
                    if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                        JSONObject dataObj = (JSONObject) message.get("data");
                        String callId = dataObj.getString("callId");
                        MilatroCall milatroCall = client.callsByCallId.get(callId);
                        if (milatroCall != null) {
                            MilatroCall.MilatroCallListener listener = milatroCall.callListener;
                            // Every action, including setting handledOnAnotherDevice and calling
                            // finish, sits inside this listener check, so a call without a
                            // listener is not finished here.
                            if (listener != null) {
                                if (type.equals("CALL_END")) {
                                    milatroCall.handledOnAnotherDevice = true;
                                    listener.onHandledOnAnotherDevice(milatroCall, MilatroCall.SignalingState.ENDED, "This call is ended from another device.");
                                    // CALL_END and a 486 rejection both call finish(true), while
                                    // an answer on another device (200) calls finish(false).
                                    milatroCall.finish(true);
                                } else if (type.equals("CALL_STATE")) {
                                    // A missing code makes getInt throw; the exception is caught
                                    // and printed, and no callback runs.
                                    int code = dataObj.getInt("code");
                                    if (code == 486) {
                                        milatroCall.handledOnAnotherDevice = true;
                                        listener.onHandledOnAnotherDevice(milatroCall, MilatroCall.SignalingState.BUSY, "This call is rejected from another device.");
                                        milatroCall.finish(true);
                                    } else if (code == 200) {
                                        milatroCall.handledOnAnotherDevice = true;
                                        listener.onHandledOnAnotherDevice(milatroCall, MilatroCall.SignalingState.ANSWERED, "This call is answered from another device.");
                                        milatroCall.finish(false);
                                    } else if (code == 183) {
                                        listener.onHandledOnAnotherDevice(milatroCall, MilatroCall.SignalingState.RINGING, "This call is ringing from another device.");
                                    } else if (code == 180) {
                                        listener.onHandledOnAnotherDevice(milatroCall, MilatroCall.SignalingState.RINGING, "This call is ringing from another device.");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
