/*
 * Handles the reply to a push token registration, where r values 0 and 2 both count as registered
 * and anything else counts as failed. It notifies the StatusListener stored under requestId. If a
 * value already exists under "push_register_" plus the package name, its token is saved again with
 * the new status through PreferenceStore.
 */
package com.milatro.handler;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.common.PreferenceStore;
import com.milatro.common.RequestRegistry;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushTokenRegisterHandler extends MessageHandler {

  @Override
  public void handle(final MilatroClient client, ServerMessage message) {
    message.verify();
    try {
      int r = message.getInt("r");
      int requestId = message.getInt("requestId");
      Context appContext = client.context;
      // Example: for the package name "a.b" the preference key is "push_register_a.b".
      String saveKey = "push_register_" + appContext.getPackageName();
      String status = "fail";
      String resultMessage = "Fail to register push token. Package name is not configured.";
      // A failure keeps the status "fail" and a text that names the package configuration,
      // whatever the nonzero r other than 2 was.
      if (r == 0 || r == 2) {
        status = "registered";
        resultMessage = "Push token is registered successfully.";
      }
      StatusListener statusListener = RequestRegistry.listeners.get(requestId);
      if (statusListener != null) {
        if (r == 0 || r == 2) {
          statusListener.onSuccess();
        } else {
          statusListener.onError(new MilatroError(r, resultMessage));
        }
      }

      PreferenceStore.init(appContext);
      String savedValue = PreferenceStore.getValue(saveKey);
      // Nothing is saved when no value exists under the key. The stored value must be JSON with a
      // token field; otherwise the JSONException is printed after the listener has already been
      // called.
      if (savedValue != null) {
        JSONObject jsonObject = new JSONObject(savedValue);
        String token = jsonObject.getString("token");

        PreferenceStore.init(appContext);
        PreferenceStore.save(saveKey, token, status);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
