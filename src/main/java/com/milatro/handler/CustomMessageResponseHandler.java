/*
 * Completes a send-custom-message request. The StatusListener registered under requestId in
 * RequestRegistry.listeners gets onSuccess for r == 0; for any other value it gets onError
 * carrying r and a fixed text.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.common.RequestRegistry;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class CustomMessageResponseHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.verify();
        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            StatusListener statusListener = RequestRegistry.listeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(r, "Failed to send a custom message."));
                }
                // The listener is removed after its single callback, so a repeated or unregistered
                // requestId changes nothing.
                RequestRegistry.listeners.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
