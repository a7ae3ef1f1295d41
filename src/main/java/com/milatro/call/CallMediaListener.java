/*
 * Connects one call's MediaController to the server and to the app. MediaController calls onSdp
 * and onCandidate for each local description and candidate. These wrap them in CALL_SDP_CANDIDATE
 * messages that carry the callId and a fresh request id, and send them through the client's ping
 * thread. onIceState and onStream turn connection changes and the remote stream into
 * MilatroCallListener callbacks on the same MilatroCall, and update its statusCode and
 * remoteStream first.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.common.RequestRegistry;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Sends what a call's media produces to the server and tells the call's listener of its media.
 * Outgoing calls get one when the start reply comes, incoming calls when they are answered.
 */
public class CallMediaListener implements MediaController.Listener {
    private final MilatroClient client;
    private final MilatroCall milatroCall;
    private final String callId;

    public CallMediaListener(MilatroClient client, MilatroCall milatroCall) {
        this.client = client;
        this.milatroCall = milatroCall;
        // The callId is read once, so every signal from this listener carries the callId the call
        // had when the listener was built.
        this.callId = milatroCall.callId;
    }

    @Override
    public void onSdp(SessionDescription sessionDescription) {
        // Sends each local SDP to the server as a
        // CALL_SDP_CANDIDATE message with type "sdp". An SdpType
        // other than the three listed leaves "type" out of data.
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("sdp", sessionDescription.description);

            if (sessionDescription.type == SessionDescription.SdpType.OFFER) {
                dataObj.put("type", "offer");
            } else if (sessionDescription.type == SessionDescription.SdpType.ANSWER) {
                dataObj.put("type", "answer");
            } else if (sessionDescription.type == SessionDescription.SdpType.PRANSWER) {
                dataObj.put("type", "pranswer");
            }

            // The SDP goes under "data" next to "callId" and "requestId". A top-level "type" of
            // "sdp" tells it apart from candidates, which use the same message type.
            ServerMessage sendMessage = new ServerMessage(MessageType.CALL_SDP_CANDIDATE);
            sendMessage.put("callId", callId);
            sendMessage.put("data", dataObj);

            // take requestId
            synchronized (RequestRegistry.lock) {
                // Pre-increment: if the stored value is 41, this
                // message gets 42 and 42 stays stored.
                int requestId = ++RequestRegistry.requestCounter;
                sendMessage.put("requestId", requestId);
            }
            sendMessage.put("type", "sdp");
            // The message goes straight through the ping thread, so a ping thread must exist when
            // the media produces a description.
            client.pingThread.send(sendMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each local ICE candidate the same way as onSdp, but with top-level type "candidate".
     * Its data holds sdpMid, sdpMLineIndex and the candidate line, the same keys
     * MediaController.handleMessage reads from a remote candidate.
     */
    @Override
    public void onCandidate(IceCandidate candidate) {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("sdpMid", candidate.sdpMid);
            dataObj.put("sdpMLineIndex", candidate.sdpMLineIndex);
            dataObj.put("candidate", candidate.candidate);
            ServerMessage sendMessage = new ServerMessage(MessageType.CALL_SDP_CANDIDATE);
            sendMessage.put("callId", callId);

            // take requestId
            synchronized (RequestRegistry.lock) {
                // This is the same pre-increment under the shared lock that RequestRegistry.next
                // uses, so these ids never repeat ids taken there.
                int requestId = ++RequestRegistry.requestCounter;
                sendMessage.put("requestId", requestId);
            }
            sendMessage.put("type", "candidate");
            sendMessage.put("data", dataObj);
            client.pingThread.send(sendMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps MediaController's int ICE states to MediaState callbacks. Any other value is ignored.
     */
    @Override
    public void onIceState(int iceState) {
        if (iceState == MediaController.Listener.IceState.CONNECTED) {
            // the call is answered and its media is now connected
            if (milatroCall.getCallStatus() == 200) {
                // Only 200 becomes 1000. A call still at 180 or already at 486 keeps its code when
                // media connects.
                milatroCall.statusCode = 1000;
            }
            if (milatroCall.callListener != null) {
                milatroCall.callListener.onMediaStateChange(milatroCall, MilatroCall.MediaState.CONNECTED);
            }
        }

        // A disconnect leaves statusCode as it is; only the listener hears of it.
        if (iceState == MediaController.Listener.IceState.DISCONNECTED) {
            if (milatroCall.callListener != null) {
                milatroCall.callListener.onMediaStateChange(milatroCall, MilatroCall.MediaState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onStream(MediaStream remoteStream) {
        // The stream is stored before onRemoteStream, so the
        // listener can read it from the call.
        milatroCall.remoteStream = remoteStream;
        if (milatroCall.callListener != null) {
            milatroCall.callListener.onRemoteStream(milatroCall);
        }

        // Reapplies the call's current mute flag now that a remote
        // stream exists.
        milatroCall.mediaController.setMuted(milatroCall.isMute());
    }
}
