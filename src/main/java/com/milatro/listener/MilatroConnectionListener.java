/*
 * Callback interface the client uses to report connection results, token problems, incoming calls
 * and custom messages.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Hears a client's connection events, incoming calls and custom messages. It is called on the
 * client's threads.
 */
public interface MilatroConnectionListener {
    /**
     * The tests expect true here after the server drops a link and the client connects again.
     */
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onIncomingCall(MilatroCall call);

    void onCustomMessage(String from, JSONObject message);
}
