// Stand-in for org.webrtc: writes real SDP, fakes ICE on 127.0.0.1; callbacks are synchronous.
package org.webrtc;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public class PeerConnection {
    public static class IceServer {
        public final String uri, username, password;
        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onIceConnectionChange(IceConnectionState newState);
        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private boolean hasVideo, hasRemoteCandidate, connected, closed;
    private SessionDescription local, remote;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * streamIds is ignored and nothing is returned here, where the real addTrack returns an
     * RtpSender; only a video kind is remembered, to add a video m-section to offers.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        if ("video".equals(track.kind())) hasVideo = true;
    }

    public void createOffer(SdpObserver obs, MediaConstraints constraints) {
        if (closed) return;
        obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                writeSdp(hasVideo ? List.of("audio", "video") : List.of("audio"))));
    }

    public void createAnswer(SdpObserver obs, MediaConstraints constraints) {
        if (closed) return;
        if (remote == null || remote.type != SessionDescription.Type.OFFER) obs.onCreateFailure("no remote offer");
        else obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(kinds(remote))));
    }

    public void setLocalDescription(SdpObserver obs, SessionDescription sdp) {
        if (closed) return;
        local = sdp;
        obs.onSetSuccess();
        List<String> mids = kinds(sdp);
        for (int i = 0; i < mids.size() && !closed; i++) {
            observer.onIceCandidate(new IceCandidate(mids.get(i), i,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + i) + " typ host"));
        }
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver obs, SessionDescription sdp) {
        if (closed) return;
        remote = sdp;
        if (sdp.description.contains("a=candidate")) hasRemoteCandidate = true;
        obs.onSetSuccess();
        maybeConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        hasRemoteCandidate = true;
        maybeConnect();
        return true;
    }

    public void close() { closed = true; }
    public void dispose() { closed = true; }

    private void maybeConnect() {
        // Reports CONNECTED once both descriptions and one remote candidate exist, with no
        // connectivity check and no CHECKING state first, unlike the real engine.
        if (closed || connected || local == null || remote == null || !hasRemoteCandidate) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        MediaStream stream = new MediaStream("remote-stream");
        stream.audioTracks.add(new AudioTrack("remote-audio"));
        if (kinds(remote).contains("video")) stream.videoTracks.add(new VideoTrack("remote-video"));
        if (!closed) observer.onAddStream(stream);
    }

    // Media kinds of the m-sections, in order; these are also the mids.
    private static List<String> kinds(SessionDescription sdp) {
        return Arrays.stream(sdp.description.split("\r?\n")).filter(l -> l.startsWith("m="))
                .map(l -> l.substring(2).split(" ")[0]).collect(Collectors.toList());
    }

    private static String writeSdp(List<String> kinds) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE " + String.join(" ", kinds) + "\r\n");
        for (String k : kinds) {
            sb.append("m=" + k + " 9 UDP/TLS/RTP/SAVPF " + ("video".equals(k) ? "96" : "111") + "\r\n"
                    + "c=IN IP4 0.0.0.0\r\na=mid:" + k + "\r\na=sendrecv\r\n");
        }
        return sb.toString();
    }
}
