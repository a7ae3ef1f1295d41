/*
 * Applies a call progress code pushed by the server to the call found by callId in callsByCallId,
 * running on the calling thread. The code is stored as statusCode, mapped to a SignalingState with
 * reason texts, and reported to the call listener. For an answered outgoing call, any SDP and
 * signaling messages buffered under callId plus deviceId are also fed to the MediaController in a
 * scheduler task. Codes of 400 and above end with hangup.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.MediaController;
import com.milatro.call.SignalMessage;
import com.milatro.call.MilatroCall;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallStateFromServerHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, ServerMessage message) {
        message.verify();
        try {
            final String callId = message.getString("callId");
            final int code = message.getInt("code");

            // deviceId defaults to an empty string; it is stored on answer and forms half of the
            // key for buffered messages.
            String deviceId = message.get("deviceId", "");

            // These defaults apply to codes that match no case and are under 400; for example, 181
            // reports CALLING with empty reason texts.
            MilatroCall.SignalingState state = MilatroCall.SignalingState.CALLING;
            String reason = "";
            String sipReason = "";
            MilatroCall milatroCall = client.callsByCallId.get(callId);
            if (milatroCall != null) {
                int sipCode = -1;
                // Only app-to-phone calls pass the raw code to the listener; all others get
                // sipCode -1.
                if (milatroCall.isAppToPhoneCall()) {
                  sipCode = code;
                }
                // statusCode is set before the switch, so the 200 branch can overwrite it with
                // 1000.
                milatroCall.statusCode = code;

                switch (code) {
                  case 100:
                    state = MilatroCall.SignalingState.CALLING;
                    reason = "Calling";
                    sipReason = "Trying";
                    break;
                  case 180:
                    state = MilatroCall.SignalingState.RINGING;
                    reason = "Ringing";
                    sipReason = "Ringing";
                    break;
                  case 183:
                    state = MilatroCall.SignalingState.RINGING;
                    reason = "Ringing";
                    sipReason = "Session Progress";
                    break;
                  case 486:
                  case 603:
                    state = MilatroCall.SignalingState.BUSY;
                    reason = "Busy Here";
                    sipReason = "Busy Here";
                    break;
                  case 200:
                    state = MilatroCall.SignalingState.ANSWERED;
                    milatroCall.deviceId = deviceId;
                    sipReason = "OK";
                    reason = "Starting";
                    final MediaController mediaController = milatroCall.mediaController;
                    // When the media controller is already ready as the answer arrives, statusCode
                    // becomes 1000 instead of 200.
                    if (mediaController.ready) {
                      milatroCall.statusCode = 1000;
                    }

                    if (milatroCall.outgoing) {
                      // The replay of buffered messages runs as a separate task on
                      // client.scheduler, using the mediaController captured above.
                      client.scheduler.execute(new Runnable() {
                        @Override
                        public void run() {
                          // Example: callId "c1" with deviceId "d2" gives the key "c1d2"; an
                          // absent deviceId gives just "c1".
                          String key = callId + deviceId;
                          // The buffered SDP is applied before the queued messages, and it is
                          // removed from pendingSdpMessages only when parsing and handleSdp throw
                          // no JSONException; a failure leaves it stored.
                          SignalMessage pendingMessage = client.pendingSdpMessages.get(key);
                          if (pendingMessage != null) {
                            try {
                              JSONObject payload = new JSONObject(pendingMessage.data);
                              mediaController.handleSdp(milatroCall, payload);
                              client.pendingSdpMessages.remove(key);
                            } catch (JSONException e) {
                              e.printStackTrace();
                            }
                          }

                          // handle the signaling messages queued for this call and device
                          if (milatroCall.hasQueuedMessages) {
                            LinkedBlockingQueue<SignalMessage> queue = client.pendingMessageQueues.get(key);

                            // The queue is drained completely; a message whose data fails to parse
                            // is printed and skipped, and polling continues with the next one.
                            while (!queue.isEmpty()) {
                              SignalMessage signalMessage = queue.poll();
                              try {
                                JSONObject payload = new JSONObject(signalMessage.data);
                                mediaController.handleMessage(payload);
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                            }
                          }
                        }
                      });
                    }
                    break;
                  default:
                    // Any other code of 400 or more, such as 480, reports ENDED with the reason
                    // "Ended".
                    if (code >= 400) {
                      state = MilatroCall.SignalingState.ENDED;
                      sipReason = "";
                      reason = "Ended";
                    }
                    break;
                }

                if (milatroCall.callListener != null) {
                    // sipReason is cleared for every call that is not app-to-phone, which matches
                    // the sipCode -1 those calls receive.
                    if (!milatroCall.isAppToPhoneCall()) {
                        sipReason = "";
                    }
                    milatroCall.callListener.onSignalingStateChange(milatroCall, state, reason, sipCode, sipReason);
                }

                // Every code of 400 or more, including 486 and 603, leads to hangup, which runs
                // after the listener has seen BUSY or ENDED.
                if (code == 486 || code == 603 || code >= 400) {
                    milatroCall.hangup();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
