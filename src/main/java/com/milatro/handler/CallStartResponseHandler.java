/*
 * Processes the server's answer to an outgoing call start request as a task on client.scheduler.
 * The pending call is looked up by requestId in callsById. On r == 0 it records the server callId,
 * indexes the call in callsByCallId, builds and starts a MediaController with the returned ICE
 * servers, increments the pending call counter and reports CALLING. Any other r is mapped to an
 * error text and reported through onError. Afterwards the requestId entry is removed, except when
 * a call already marked 487 makes the task return early.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.IceServer;
import com.milatro.call.CallMediaListener;
import com.milatro.call.MediaController;
import com.milatro.call.MilatroCall;
import com.milatro.common.PushRegistrar;
import com.milatro.common.RequestRegistry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class CallStartResponseHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        // verify runs synchronously inside handle; everything after it runs later as a task on
        // client.scheduler.
        message.verify();
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // get information
                    final int r = message.getInt("r");
                    int requestId = message.getInt("requestId");

                    // customData defaults to an empty string when the key is absent, and it is
                    // copied onto the call in both the success and the failure branch.
                    String customData = message.get("customDataFromYourServer", "");
                    // The call may be null for an unknown requestId; every use below is guarded,
                    // so such a response parses but triggers no callback.
                    MilatroCall milatroCall = client.callsById.get(requestId);
                    if (r == 0) {
                        // success
                        String callId = message.getString("callId");

                        // Example: if the user cancelled while the request was pending, statusCode
                        // is 487, so the push for callId is cancelled and no media or listener
                        // work happens.
                        if (milatroCall != null && milatroCall.getCallStatus() == 487) {
                            // the call was cancelled before the server answered the start request
                            PushRegistrar.cancelCallPush(client, callId);
                            return;
                        } else {
                            String toType = message.getString("toType");
                            boolean external = false;
                            // The comparison ignores case, so "External" also sets toExternal; any
                            // other value, including "internal", leaves it false.
                            if (toType.equalsIgnoreCase("external")) {
                                external = true;
                            }
                            // Each entry must have urls, username and credential. A missing key
                            // throws JSONException: the call is dropped from callsById and its
                            // listener gets an error.
                            JSONArray serversObj = (JSONArray) message.get("iceServers");
                            final List<IceServer> iceServers = IceServer.fromJson(serversObj);

                            if (milatroCall != null) {
                                milatroCall.callId = callId;
                                milatroCall.toExternal = external;
                                milatroCall.customData = customData;
                                // Registering under callId lets later state, stop and other-device
                                // messages, which carry callId rather than requestId, find this
                                // call.
                                client.callsByCallId.put(callId, milatroCall);

                                // The MediaController receives the ICE servers from this response
                                // and a CallMediaListener bound to this client and call; it is
                                // stored on the call before start is invoked.
                                milatroCall.mediaController = new MediaController(milatroCall, iceServers, new CallMediaListener(client, milatroCall));

                                milatroCall.mediaController.start(true);

                                // pendingCallCount is a shared static counter, incremented once
                                // for each successful start that has a matching call.
                                RequestRegistry.pendingCallCount++;

                                if (milatroCall.callListener != null) {
                                    String reason = "Calling";
                                    String sipReason = "";
                                    int sipCode = -1;
                                    // Phone-to-app calls report sipCode 100 with "Trying"; every
                                    // other call reports sipCode -1 and an empty sipReason.
                                    if (milatroCall.isPhoneToAppCall()) {
                                        sipCode = 100;
                                        sipReason = "Trying";
                                    }

                                    milatroCall.callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.CALLING, reason, sipCode, sipReason);
                                }
                            }
                        }
                    } else {
                        // Inside this else block the name message refers to this String, not the
                        // ServerMessage; the catch block below lies outside it and still reads the
                        // ServerMessage.
                        String message = "Can not make a call.";
                        // Example: r == 8 gives "Your balance is not enough to make a call.",
                        // while r == 12 falls through to default and keeps "Can not make a call.".
                        switch (r) {
                            case 1:
                                message = "answer_url is empty.";
                                break;
                            case 2:
                                message = "answer_url SCCO format is incorrect.";
                                break;
                            case 3:
                                message = "To type is not internal or external.";
                                break;
                            case 4:
                                message = "From number not found.";
                                break;
                            case 5:
                                message = "From number is not your account's answer.";
                                break;
                            case 6:
                                message = "Sip trunk not found.";
                                break;
                            case 7:
                                message = "Sip trunk is not linked to your account.";
                                break;
                            case 8:
                                message = "Your balance is not enough to make a call.";
                                break;
                            case 9:
                                message = "Can not connect to charging server.";
                                break;
                            case 10:
                                message = "Pricing table is not configured.";
                                break;
                            case 11:
                                message = "This call is blocked.";
                                break;
                            default:
                                break;
                        }

                        if(milatroCall != null) {
                            milatroCall.customData = customData;

                            if (milatroCall.callListener != null) {
                                // The server's r is passed through unchanged, so listeners see
                                // positive codes here, while the catch path reports -1.
                                milatroCall.callListener.onError(milatroCall, r, message);
                            }
                        }
                    }
                    // The request id is dropped on both success and failure. This is skipped by
                    // the 487 return; a JSONException drops it in the catch below.
                    client.callsById.remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // requestId is read again with a default of 0, because getInt may be what
                    // threw; the error reported carries code -1 and the exception's message.
                    MilatroCall milatroCall = client.callsById.remove(message.get("requestId", 0));
                    if (milatroCall != null && milatroCall.callListener != null) {
                        milatroCall.callListener.onError(milatroCall, -1, e.getMessage());
                    }
                }
            }
        });
    }
}
