/*
 * Owns one call's WebRTC peer connection. start builds it with the call's ICE servers and local
 * audio, plus video for a video call, and creates an offer when this side is the caller. handleSdp
 * applies a remote description and answers an offer; handleMessage adds remote candidates. WebRTC
 * calls back into this object as both connection and SDP observer, and created descriptions,
 * gathered candidates, ICE changes and remote streams go on to the Listener. start must run first,
 * because handleSdp and handleMessage use the peer connection it creates.
 */
package com.milatro.call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;

/**
 * Drives one call's WebRTC peer connection: local tracks, the offer or answer, remote descriptions
 * and candidates. What the connection produces goes to the listener, which sends it on.
 */
public class MediaController implements PeerConnection.Observer, SdpObserver {

    /**
     * Implemented by CallMediaListener. Its methods are called from this class's WebRTC observer
     * callbacks.
     */
    public interface Listener {
        /**
         * Plain int codes passed to onIceState; only these two are ever sent.
         */
        interface IceState {
            int CONNECTED = 1;
            int DISCONNECTED = 2;
        }

        void onSdp(SessionDescription sessionDescription);

        void onCandidate(IceCandidate candidate);

        void onIceState(int iceState);

        void onStream(MediaStream remoteStream);
    }

    /** True once the media is connected. */
    public volatile boolean ready;
    public AudioTrack localAudioTrack;
    private final MilatroCall call;
    private final List<IceServer> iceServers;
    private final Listener listener;
    private PeerConnection peerConnection;

    public MediaController(MilatroCall call, List<IceServer> iceServers, Listener listener) {
        this.call = call;
        this.iceServers = iceServers;
        this.listener = listener;
    }

    /** The caller makes the offer; the callee answers the offer that handleSdp gives it. */
    public synchronized void start(boolean caller) {
        // A new factory is built on every start, and this call's connection and tracks all come
        // from it.
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (IceServer server : this.iceServers) {
            servers.add(new PeerConnection.IceServer(server.urls, server.username, server.credential));
        }
        this.peerConnection = factory.createPeerConnection(servers, this);
        List<String> streamIds = Collections.singletonList("stream0");
        this.localAudioTrack = factory.createAudioTrack("audio0", factory.createAudioSource(new MediaConstraints()));
        // The track starts disabled if mute() was set before media began. setMuted keeps it in
        // step after that.
        this.localAudioTrack.setEnabled(!this.call.isMute());
        this.peerConnection.addTrack(this.localAudioTrack, streamIds);
        if (this.call.isVideoCall()) {
            this.peerConnection.addTrack(factory.createVideoTrack("video0", factory.createVideoSource(false)), streamIds);
        }
        // The callee makes no offer here. Its answer is created in handleSdp when the caller's
        // offer arrives.
        if (caller) {
            this.peerConnection.createOffer(this, new MediaConstraints());
        }
    }

    /** A remote description, {"type", "sdp"}; an offer is answered. */
    public synchronized void handleSdp(MilatroCall call, JSONObject json) throws JSONException {
        // fromCanonicalForm takes "offer", "answer" or "pranswer", the same strings
        // CallMediaListener.onSdp writes.
        org.webrtc.SessionDescription.Type type = org.webrtc.SessionDescription.Type.fromCanonicalForm(json.getString("type"));
        this.peerConnection.setRemoteDescription(this, new org.webrtc.SessionDescription(type, json.getString("sdp")));
        // The answer is created after the remote offer is set. It comes back through
        // onCreateSuccess and is sent the same way as an offer.
        if (type == org.webrtc.SessionDescription.Type.OFFER) {
            this.peerConnection.createAnswer(this, new MediaConstraints());
        }
    }

    /** A remote candidate, {"sdpMid", "sdpMLineIndex", "candidate"}. */
    public synchronized void handleMessage(JSONObject json) throws JSONException {
        this.peerConnection.addIceCandidate(new org.webrtc.IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate")));
    }

    /**
     * Before start there is no track, and start reads call.isMute() itself, so the flag still
     * takes effect.
     */
    public void setMuted(boolean muted) {
        if (this.localAudioTrack != null) {
            this.localAudioTrack.setEnabled(!muted);
        }
    }

    public synchronized void close() {
        // Before start there is no connection to close.
        if (this.peerConnection != null) {
            this.peerConnection.close();
        }
    }

    @Override
    public void onCreateSuccess(org.webrtc.SessionDescription sdp) {
        // Sent before it is set, so the remote side has it before the candidates it brings.
        this.listener.onSdp(new SessionDescription(SessionDescription.SdpType.valueOf(sdp.type.name()), sdp.description));
        this.peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        // Failures are only printed; the call and its listener get no error callback.
        System.err.println("MediaController: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        System.err.println("MediaController: " + error);
    }

    @Override
    public void onIceCandidate(org.webrtc.IceCandidate candidate) {
        this.listener.onCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            // ready is set before the listener is told, so code reacting to onIceState already
            // sees it true.
            this.ready = true;
            this.listener.onIceState(Listener.IceState.CONNECTED);
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            this.listener.onIceState(Listener.IceState.DISCONNECTED);
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        // Each remote stream is passed on; CallMediaListener stores it on the call.
        this.listener.onStream(stream);
    }
}
