/*
 * Static helpers that build push-token, call-stop and room-join messages and pass them to send, as
 * other callers do. Only send touches the connection: with a ping thread the message goes out, and
 * without one it is dropped with no error. register and unregister take their request id from the
 * caller, who can register a listener under it first. cancelCallPush and rejoinRoom draw their own
 * id, so no listener can wait on their reply.
 */
package com.milatro.common;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

/**
 * Builds and sends the requests that are replayed outside a listener's reach: push token
 * registration, a call stopped before its start reply, a room rejoined after a reconnect. Sends go
 * through the client's ping thread; with none, nothing is sent.
 */
public final class PushRegistrar {

    public static void register(MilatroClient client, String pushToken, String packageName, int requestId) {
        ServerMessage message = new ServerMessage(MessageType.PUSH_DEVICE_TOKEN_REGISTER);
        message.put("requestId", requestId);
        message.put("deviceToken", pushToken);
        message.put("packageName", packageName);
        send(client, message);
    }

    public static void unregister(MilatroClient client, String pushToken, String packageName, String userId, int projectId, int requestId) {
        ServerMessage message = new ServerMessage(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER);
        message.put("requestId", requestId);
        message.put("deviceToken", pushToken);
        message.put("packageName", packageName);
        message.put("userId", userId);
        message.put("projectId", projectId);
        send(client, message);
    }

    public static void cancelCallPush(MilatroClient client, String callId) {
        ServerMessage message = new ServerMessage(MessageType.CALL_STOP);
        // A fresh id is drawn here, since no listener is tied to this reply.
        message.put("requestId", RequestRegistry.next());
        message.put("callId", callId);
        send(client, message);
    }

    public static void rejoinRoom(MilatroClient client, int roomId, String roomToken) {
        ServerMessage message = new ServerMessage(MessageType.VIDEO_CONFERENCE_JOIN_ROOM);
        message.put("requestId", RequestRegistry.next());
        message.put("roomId", roomId);
        message.put("roomToken", roomToken);
        send(client, message);
    }

    /**
     * The null check is the only guard, and callers get no sign of whether anything was sent.
     */
    public static void send(MilatroClient client, ServerMessage message) {
        if (client.pingThread != null) {
            client.pingThread.send(message);
        }
    }
}
