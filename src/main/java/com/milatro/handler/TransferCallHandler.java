/*
 * Handles the server's reply to a TRANSFER_CALL request. r of 0 means success, and any other r
 * becomes the error code handed to the listener registered under the message's requestId.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.common.RequestRegistry;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * The reply to a transfer request, given to the listener stored under its requestId.
 */
public final class TransferCallHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.verify();
        try {
            // A missing r or requestId throws, and the exception is only printed, so the listener
            // is never called.
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            // The listener is removed, so it is called at most once; a reply with no listener is
            // ignored.
            StatusListener statusListener = RequestRegistry.listeners.remove(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(r, "Failed to transfer the call."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
