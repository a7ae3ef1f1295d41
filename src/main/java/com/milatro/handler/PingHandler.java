/*
 * Handles the server's PING reply by resetting the client's ping thread, when there is one, to
 * mark the link alive; the message body is not read.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;

/**
 * Notes the server's answer to a PING, so the ping thread keeps the link.
 */
public final class PingHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient client, ServerMessage message) {
        if (client.pingThread != null) {
            client.pingThread.reset();
        }
    }
}
