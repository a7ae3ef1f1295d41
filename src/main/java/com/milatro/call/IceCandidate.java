/*
 * Immutable holder that MediaController fills from a WebRTC candidate and
 * CallMediaListener.onCandidate copies into a message's data object.
 */
package com.milatro.call;

/**
 * A local ICE candidate, as the media layer hands it on to be sent.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
