/*
 * Delivers a custom message pushed by the server to the connection listener as a sender id and a
 * JSONObject, running on the calling thread. A missing fromUser key is caught and printed, and
 * nothing is delivered when no connection listener is set.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomMessageFromServerHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.verify();
        try {
            String fromUserId = message.getString("fromUser");
            JSONObject messageObj = (JSONObject) message.get("message");
            if (client.connectionListener != null) {
                client.connectionListener.onCustomMessage(fromUserId, messageObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
