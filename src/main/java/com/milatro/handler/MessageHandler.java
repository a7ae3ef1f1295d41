/*
 * Defines the base type for server message handlers and a static table from a message type's short
 * code to the handler for it. The table is filled once in the static initializer with one shared
 * instance per type, so each handler object serves every message of its type. A code with no entry
 * gives null from get.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

import java.util.HashMap;
import java.util.Map;

// handler of server messages
public abstract class MessageHandler {
    /**
     * Implementations receive the client whose maps and listeners they update, together with the
     * parsed message; each handler shown calls message.verify() before reading any field.
     */
    public abstract void handle(MilatroClient client, ServerMessage message);

    /**
     * Request types map to handlers for their responses, and the matching FROM_SERVER types map to
     * handlers for messages the server starts, for example CALL_START to CallStartResponseHandler
     * and CALL_START_FROM_SERVER to IncomingCallHandler.
     */
    public static final Map<Short, MessageHandler> handlers;

    static {
        handlers = new HashMap<>();
        handlers.put(MessageType.PING.code, new PingHandler());
        handlers.put(MessageType.AUTHEN.code, new ConnectResponseHandler());
        handlers.put(MessageType.CALL_START.code, new CallStartResponseHandler());
        handlers.put(MessageType.CALL_STATE_FROM_SERVER.code, new CallStateFromServerHandler());
        handlers.put(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSignalHandler());
        handlers.put(MessageType.CALL_STOP.code, new CallStopResponseHandler());
        handlers.put(MessageType.CALL_STOP_FROM_SERVER.code, new CallStopFromServerHandler());
        handlers.put(MessageType.CALL_START_FROM_SERVER.code, new IncomingCallHandler());
        handlers.put(MessageType.CALL_DTMF.code, new DtmfResponseHandler());
        handlers.put(MessageType.CALL_INFO_FROM_SERVER.code, new CallInfoHandler());
        handlers.put(MessageType.MSG_FROM_OTHER_DEVICE.code, new MessageFromOtherDeviceHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushTokenRegisterHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new PushTokenUnregisterHandler());
        handlers.put(MessageType.CALL_STATE.code, new CallStateResponseHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE.code, new CustomMessageResponseHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageFromServerHandler());
        handlers.put(MessageType.TRANSFER_CALL.code, new TransferCallHandler());
        handlers.put(MessageType.VIDEO_CONFERENCE_MAKE_ROOM.code, new MakeRoomResponseHandler());
        handlers.put(MessageType.VIDEO_CONFERENCE_JOIN_ROOM.code, new JoinRoomResponseHandler());
    }
}
