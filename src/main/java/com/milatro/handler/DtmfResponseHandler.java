/*
 * Completes a DTMF send request: it finds the listener stored under "requestId" and calls
 * onSuccess when "r" is 0, or onError carrying "r" otherwise. Ids with no stored listener are
 * ignored, and JSON errors are only printed.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.common.RequestRegistry;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class DtmfResponseHandler extends MessageHandler {

    public DtmfResponseHandler() {
    }

    @Override
    public final void handle(MilatroClient client, ServerMessage message) {
        if (client == null) {
            return;
        }

        message.verify();

        int requestId, r;
        try {
            requestId = message.getInt("requestId");
            r = message.getInt("r");

            StatusListener listener = RequestRegistry.listeners.get(requestId);
            if (listener != null) {
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                }
                // Removing the listener after it is called means each request's listener fires
                // once, even if a second reply arrives.
                RequestRegistry.listeners.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
