// Stand-in for org.webrtc (no native engine), for unit tests only.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, "audio"); }
}
