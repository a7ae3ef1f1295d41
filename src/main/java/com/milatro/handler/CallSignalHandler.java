/*
 * Routes an incoming signaling message for a call, either to the call's media controller at once
 * or into the client's buffers under the call id followed by the sender device id. The routing
 * depends on the call's direction, status, sender device and type flags. Messages for unknown or
 * ended calls are dropped.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.SignalMessage;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallSignalHandler extends MessageHandler {

    public CallSignalHandler() {
    }

    @Override
    public final void handle(final MilatroClient client, final ServerMessage message) {
        message.verify();
        // The work runs on the client's single scheduler thread, so signals are handled in arrival
        // order and never at the same time as connect or disconnect.
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String callId = message.getString("callId");
                    MilatroCall call = client.callsByCallId.get(callId);
                    if (call == null) {
                        return;
                    }

                    if (call.ended) {
                        return;
                    }

                    // A missing device id becomes "", so the buffer key is just the call id. For
                    // example, call "c1" from device "d2" gives the key "c1d2".
                    String fromDevice = message.get("deviceId", "");
                    String type = message.getString("type");
                    String data = message.getString("data");
                    SignalMessage signalMessage = new SignalMessage(type, data);

                    // For incoming calls the sender's device id is recorded, and each new message
                    // overwrites it.
                    if (!call.outgoing) {
                        call.deviceId = fromDevice;
                    }

                    // At status 1000 on a voice call, the first BUNDLE line of an SDP decides the
                    // mode: if that line mentions video, the call becomes a video call. The scan
                    // stops at that line either way.
                    if (call.getCallStatus() == 1000 && !call.isVideoCall()) {
                        if (type.equals("sdp")) {
                            JSONObject signal = new JSONObject(data);
                            String sdp = signal.getString("sdp");
                            String[] lines = sdp.split("\r\n");
                            for (int i = 0; i < lines.length; i++) {
                                String line = lines[i];
                                if (line == null) {
                                    continue;
                                }
                                if (line.contains("a=group:BUNDLE")) {
                                    if (line.contains("video")) {
                                        call.setVideoCall(true);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (call.outgoing) {
                        // For app-to-phone outgoing calls, every message is passed to handleSdp
                        // whatever its type.
                        if (call.isAppToPhoneCall()) {
                            JSONObject msg = new JSONObject(signalMessage.data);
                            call.mediaController.handleSdp(call, msg);
                            return;
                        } else {
                            // Other outgoing calls handle a signal at once only at status 200 or
                            // 1000 and only from the device recorded on the call. Everything else
                            // is buffered.
                            if (call.getCallStatus() == 200 || call.getCallStatus() == 1000) {
                                if (call.deviceId != null && call.deviceId.equals(fromDevice)) {
                                    JSONObject msg = new JSONObject(signalMessage.data);
                                    if (signalMessage.type.equalsIgnoreCase("sdp")) {
                                        call.mediaController.handleSdp(call, msg);
                                    } else if (call.useJsonSignal) {
                                        call.mediaController.handleMessage(msg);
                                    } else {
                                        if (call.client != null) {
                                            String queueKey = call.getCallId() + fromDevice;
                                            call.client.bufferMessage(queueKey, signalMessage);
                                        }
                                    }
                                } else {
                                    if (call.client != null) {
                                        String queueKey = call.getCallId() + fromDevice;
                                        call.client.bufferMessage(queueKey, signalMessage);
                                    }
                                }
                            } else {
                                if (call.client != null) {
                                    String queueKey = call.getCallId() + fromDevice;
                                    call.client.bufferMessage(queueKey, signalMessage);
                                }
                            }
                            // A queued candidate is handled when the 200 from its device comes.
                            call.hasQueuedMessages = call.hasQueuedMessages || client.pendingMessageQueues.containsKey(call.getCallId() + fromDevice);
                            return;
                        }
                    } else {
                        // For incoming multi-device calls that are not phone-to-app, SDP is
                        // handled at once. Other types wait in the buffer until the status is 200
                        // or 1000 and canHandleSignal is set.
                        if (call.multiDevice && !call.isPhoneToAppCall()) {
                            JSONObject msg = new JSONObject(signalMessage.data);
                            if (signalMessage.type.equalsIgnoreCase("sdp")) {
                                call.mediaController.handleSdp(call, msg);
                            } else {
                                if (call.getCallStatus() == 200 || call.getCallStatus() == 1000) {
                                    if (call.canHandleSignal) {
                                        call.mediaController.handleMessage(msg);
                                    } else {
                                        String queueKey = call.getCallId() + fromDevice;
                                        client.bufferMessage(queueKey, signalMessage);
                                    }
                                } else {
                                    String queueKey = call.getCallId() + fromDevice;
                                    client.bufferMessage(queueKey, signalMessage);
                                }
                            }
                            return;
                        }
                    }

                    // Incoming calls that match no branch above buffer every signal.
                    String queueKey = call.getCallId() + fromDevice;
                    client.bufferMessage(queueKey, signalMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
