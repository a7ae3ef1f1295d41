/*
 * Lists the protocol's message types, each with the short code it carries on the wire.
 * ServerMessage writes the code as a frame's first two bytes and maps received codes back to a
 * type by searching these values.
 */
package com.milatro.network.protocol.message;

/**
 * The message types of the signaling protocol. Each is sent on the wire as its short code; a
 * request and its reply share one type, and the server starts the _FROM_SERVER types.
 */
public enum MessageType {
    AUTHEN(1),
    PING(2),
    CALL_START(3),
    CALL_START_FROM_SERVER(4),
    CALL_STATE(5),
    CALL_STATE_FROM_SERVER(6),
    CALL_SDP_CANDIDATE(7),
    CALL_SDP_CANDIDATE_FROM_SERVER(8),
    CALL_STOP(9),
    CALL_STOP_FROM_SERVER(10),
    CALL_DTMF(11),
    CALL_INFO(12),
    CALL_INFO_FROM_SERVER(13),
    MSG_FROM_OTHER_DEVICE(14),
    TRANSFER_CALL(15),
    CUSTOM_MESSAGE(16),
    CUSTOM_MESSAGE_FROM_SERVER(17),
    PUSH_DEVICE_TOKEN_REGISTER(18),
    PUSH_DEVICE_TOKEN_UNREGISTER(19),
    VIDEO_CONFERENCE_MAKE_ROOM(20),
    VIDEO_CONFERENCE_JOIN_ROOM(21);

    /**
     * Stored as a short because frames carry it in two bytes; the constructor narrows from int,
     * which keeps these small values unchanged.
     */
    public final short code;

    MessageType(int code) {
        this.code = (short) code;
    }
}
