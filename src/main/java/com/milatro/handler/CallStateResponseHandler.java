/*
 * Turns the server's reply to a call state request into an error callback for the call named by
 * callId. Only r values 1 and 2 are reported, and they are negated to -1 and -2 before being
 * passed to onError with their texts. Any other r, or an unknown callId, produces no callback.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

public final class CallStateResponseHandler extends MessageHandler {
  @Override
  public void handle(final MilatroClient client, final ServerMessage message) {
    message.verify();
    try {
      int r = message.getInt("r");
      final String callId = message.getString("callId");
      if (r == 2 || r == 1) {
        MilatroCall milatroCall = client.callsByCallId.get(callId);
        if (milatroCall != null) {
          String messageText = "";
          if (r == 1) {
            messageText = "This call does not exist on Milatro server.";
          } else if (r == 2) {
            messageText = "This call is answered from another device.";
          }

          if (milatroCall.callListener != null) {
            milatroCall.callListener.onError(milatroCall, -r, messageText);
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
