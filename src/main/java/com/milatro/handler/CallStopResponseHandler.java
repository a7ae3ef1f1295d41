/*
 * Handles the server's response to a call stop request by verifying it and reading its result code
 * and callId; a missing key is caught and printed.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;

import org.json.JSONException;

public final class CallStopResponseHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, ServerMessage message) {
        message.verify();
        try {
            int r = message.getInt("r");
            String callId = message.getString("callId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
