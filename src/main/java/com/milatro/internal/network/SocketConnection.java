/*
 * Listens to one SocketClient on the client's behalf. When the link opens it sends AUTHEN with the
 * client's access token and device id. Each received message is dispatched by its code to a
 * registered MessageHandler. On close it marks the client neither connected nor connecting and,
 * unless active was cleared, schedules client.connect with the same token after
 * RECONNECT_DELAY_MS.
 */
package com.milatro.internal.network;

import com.milatro.MilatroClient;
import com.milatro.common.PushRegistrar;
import com.milatro.handler.MessageHandler;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

import java.util.concurrent.TimeUnit;

/**
 * The client's side of one link: it authenticates when the link opens, hands each message to the
 * handler of its type, and on close, while still active, has the client connect again.
 */
public class SocketConnection implements SocketClient.Listener {
    public static final long RECONNECT_DELAY_MS = 1000;

    /** True until the client drops this link on purpose. */
    public volatile boolean active = true;
    private final MilatroClient client;

    public SocketConnection(MilatroClient client) {
        this.client = client;
    }

    @Override
    public void onOpen() {
        ServerMessage message = new ServerMessage(MessageType.AUTHEN);
        message.put("token", this.client.accessToken);
        message.put("deviceId", this.client.deviceId);
        PushRegistrar.send(this.client, message);
    }

    @Override
    public void onMessage(ServerMessage message) {
        // A code with no registered handler, including a code that matches no MessageType, is
        // dropped silently.
        MessageHandler handler = MessageHandler.handlers.get(message.code);
        if (handler != null) {
            try {
                handler.handle(this.client, message);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClose() {
        // Clearing connected also stops PingThread from pinging or closing a socket until a new
        // link is up.
        this.client.connected = false;
        this.client.connecting = false;
        // When active is false no reconnect is scheduled, and the client stays down.
        if (this.active) {
            this.client.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    SocketConnection.this.client.connect(SocketConnection.this.client.accessToken);
                }
            }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }
}
