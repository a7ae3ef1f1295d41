/*
 * Handles the server's reply to connect. A zero "r" marks the client connected, stores the user
 * and project, resets the ping thread and sends any saved push register and unregister requests
 * again. It then reports the connect as first or repeated: a first connect starts the keep-alive
 * thread, and a repeat rejoins rooms. A non-zero "r" closes the socket and maps the code to an
 * error for the listener. Both outcomes clear connecting.
 */
package com.milatro.handler;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.internal.network.SocketConnection;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.common.PreferenceStore;
import com.milatro.common.PushRegistrar;
import com.milatro.common.RequestRegistry;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectResponseHandler extends MessageHandler {

    @Override
    public final void handle(MilatroClient client, ServerMessage message) {
        if (client == null) {
            return;
        }
        message.verify();

        MilatroConnectionListener connectionListener = client.connectionListener;

        int r;
        try {
            // A missing or malformed field throws, and the catch at the end then skips the reset
            // of connecting.
            r = message.getInt("r");

            if (r == 0) {
                client.connected = true;

                // connectionInfo holds only userId and connectionId.
                JSONObject info = new JSONObject();
                String userId = message.getString("userId");
                // projectId falls back to 0 when absent. The other fields use getInt and
                // getString.
                int projectId = message.get("projectId", 0);
                int connectionId = message.getInt("connectionId");

                info.put("userId", userId);
                info.put("connectionId", connectionId);

                client.userId = userId;
                client.projectId = projectId;
                client.connectionInfo = info;

                if (client.pingThread != null) {
                    client.pingThread.reset();
                }

                /* register push notification token if there is a pending request */
                Context context = client.context;
                String appPackage = context.getPackageName();
                String pushNotificationKey = "push_register_" + appPackage;
                PreferenceStore.init(context);
                // The saved value is read as JSON with "status" and "token" fields. This is the
                // record registerPushToken stores.
                String value = PreferenceStore.getValue(pushNotificationKey);
                if (value != null) {
                    try {
                        JSONObject v = new JSONObject(value);
                        String status = v.getString("status");
                        // A saved status other than "registered" triggers another register. The
                        // new request id has no listener stored for it here.
                        if (status == null || !status.equals("registered")) {
                            String pushToken = v.getString("token");
                            int requestId;
                            synchronized (RequestRegistry.lock) {
                                requestId = ++RequestRegistry.requestCounter;
                            }
                            PushRegistrar.register(client, pushToken, appPackage, requestId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                /* unregister push notification tokens if there are pending requests */
                PreferenceStore.init(context);
                // Each saved unregister entry is sent again with the user and project stored in
                // it, not the current ones. The list is not removed here.
                value = PreferenceStore.getValue("push_unregister");
                if (value != null) {
                    try {
                        JSONArray tokenArray = new JSONArray(value);
                        // One malformed entry throws and ends the loop, so the entries after it
                        // are skipped for this connect.
                        for (int i = 0; i < tokenArray.length(); i++) {
                            JSONObject v = tokenArray.getJSONObject(i);
                            String pushToken = v.getString("token");
                            String tokenUserId = v.getString("user_id");
                            int tokenProjectId = v.getInt("project_id");
                            int requestId;
                            synchronized (RequestRegistry.lock) {
                                requestId = ++RequestRegistry.requestCounter;
                            }
                            PushRegistrar.unregister(client, pushToken, appPackage, tokenUserId, tokenProjectId, requestId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!client.hasConnectedBefore) {
                    client.hasConnectedBefore = true;
                    if (connectionListener != null) {
                        connectionListener.onConnectionConnected(client, false);
                    }

                    // The keep-alive thread is started only on the first connect. It is created by
                    // connect.
                    if (!client.keepAliveThread.running) {
                        client.keepAliveThread.start();
                    }
                } else {
                    if (connectionListener != null) {
                        connectionListener.onConnectionConnected(client, true);
                    }

                    // On reconnect, every room with a positive id is rejoined with an empty string
                    // argument.
                    for (int rid : client.rooms.keySet()) {
                        MilatroRoom room = client.rooms.get(rid);
                        int id = room.getId();
                        if (id > 0) {
                            PushRegistrar.rejoinRoom(client, id, "");
                        }
                    }
                }
            } else {
                // On failure the connection is marked inactive before the socket is closed,
                // matching the order in disconnect.
                if (client.socketClient != null) {
                    SocketConnection connection = (SocketConnection) client.socketClient.listener;
                    if (connection != null) {
                        connection.active = false;
                    }
                    client.socketClient.close();
                }
                if (connectionListener != null) {
                    // Code 6 also asks the listener for a new token. Codes not listed fall to the
                    // default, so r = 9 gives "Authentication failed.".
                    switch (r) {
                        case 1:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Access token is missing."));
                            break;
                        case 2:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Access token can not be decoded."));
                            break;
                        case 3:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Access token format is invalid."));
                            break;
                        case 4:
                            connectionListener.onConnectionError(client, new MilatroError(r, "HS256 must be used to generate the access token."));
                            break;
                        case 5:
                            connectionListener.onConnectionError(client, new MilatroError(r, "API key is not found."));
                            break;
                        case 6:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Access token is expired or invalid."));
                            connectionListener.onRequestNewToken(client);
                            break;
                        case 7:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Access token payload is incorrect."));
                            break;
                        case 8:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Project is not found."));
                            break;
                        case 10:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Invalid signature."));
                            break;
                        case 11:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Account expired."));
                            break;
                        case 12:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Account deactivated."));
                            break;
                        default:
                            connectionListener.onConnectionError(client, new MilatroError(r, "Authentication failed."));
                            break;
                    }
                }
            }
            // Reached after both outcomes, so a later connect is allowed.
            client.connecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
