// Stand-in for org.webrtc (no native engine), for unit tests only.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    PeerConnectionFactory() {}
    public static Builder builder() { return new Builder(); }

    /**
     * iceServers is ignored here; the stub connection never contacts them.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}
