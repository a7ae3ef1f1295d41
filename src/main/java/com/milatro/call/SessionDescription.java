/*
 * Immutable local description that MediaController builds from WebRTC's own and
 * CallMediaListener.onSdp turns into "sdp" and "type" fields.
 */
package com.milatro.call;

/**
 * A local session description, as the media layer hands it on to be sent.
 */
public class SessionDescription {
    public enum SdpType {
        OFFER, ANSWER, PRANSWER
    }

    public final SdpType type;
    public final String description;

    public SessionDescription(SdpType type, String description) {
        this.type = type;
        this.description = description;
    }
}
