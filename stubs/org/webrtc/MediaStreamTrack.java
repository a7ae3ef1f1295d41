// Stand-in for org.webrtc (no native engine), for unit tests only.
package org.webrtc;

public class MediaStreamTrack {
    private final String id, kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }
    /**
     * Always true here, unlike the real native result.
     */
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
}
