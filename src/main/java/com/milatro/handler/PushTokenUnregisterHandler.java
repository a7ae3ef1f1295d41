/*
 * Handles the server's reply to a push-token unregister request. When r is 0 the token is dropped
 * from the saved "push_unregister" list. Then the listener waiting under requestId, if any, gets
 * success or an error carrying r.
 */
package com.milatro.handler;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.common.PreferenceStore;
import com.milatro.common.RequestRegistry;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushTokenUnregisterHandler extends MessageHandler {

  @Override
  public void handle(final MilatroClient client, ServerMessage message) {
    message.verify();
    try {
      // getInt throws on a missing field, which skips both the preference update and the listener.
      int r = message.getInt("r");
      int requestId = message.getInt("requestId");
      // A confirmed token leaves the saved "push_unregister" array, so the next connect does not
      // send it again. Unconfirmed ones stay.
      if (r == 0) {
        String token = message.getString("deviceToken");
        Context appContext = client.context;
        // init reopens preferences and the editor from the client's context, so this handler does
        // not depend on an earlier init.
        PreferenceStore.init(appContext);
        String savedValue = PreferenceStore.getValue("push_unregister");
        if (savedValue != null) {
          JSONArray saved = new JSONArray(savedValue);
          JSONArray kept = new JSONArray();
          // Keeps every entry whose token differs. [A, B, A] with token A becomes [B], so
          // duplicates are removed too.
          for (int i = 0; i < saved.length(); i++) {
            JSONObject entry = saved.getJSONObject(i);
            if (!token.equals(entry.getString("token"))) {
              kept.put(entry);
            }
          }
          PreferenceStore.editor.putString("push_unregister", kept.toString());
          PreferenceStore.editor.commit();
        }
      }
      // The listener is removed, so a second reply with the same id finds none.
      StatusListener statusListener = RequestRegistry.listeners.remove(requestId);
      if (statusListener != null) {
        if (r == 0) {
          statusListener.onSuccess();
        } else {
          statusListener.onError(new MilatroError(r, "Fail to unregister push token."));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
