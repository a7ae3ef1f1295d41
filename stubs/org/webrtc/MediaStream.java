// Stand-in for org.webrtc (no native engine), for unit tests only.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new LinkedList<>();
    public final List<VideoTrack> videoTracks = new LinkedList<>();
    private final String id;

    MediaStream(String id) { this.id = id; }
    public String getId() { return id; }
}
