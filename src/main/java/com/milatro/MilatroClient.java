/*
 * Holds one client's signaling session: the call maps, the buffered call signals, the rooms, and
 * the socket with its ping and keep-alive threads. connect and disconnect are queued on a
 * single-thread scheduler, so they run one after the other in the order they were called. connect
 * only opens the socket. ConnectResponseHandler later sets connected and clears connecting. Push
 * register and unregister requests are saved in preferences before they are sent, and that handler
 * sends them again after each successful connect. Every request takes an id from the
 * RequestRegistry counter and stores its listener under that id, and response handlers such as
 * DtmfResponseHandler look the listener up by that id.
 */
package com.milatro;

import android.content.Context;
import android.content.SharedPreferences;

import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.internal.network.KeepAliveThread;
import com.milatro.internal.network.PingThread;
import com.milatro.internal.network.SocketConnection;
import com.milatro.internal.network.SocketClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.SignalMessage;
import com.milatro.common.PreferenceStore;
import com.milatro.common.PushRegistrar;
import com.milatro.common.RequestRegistry;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilatroClient {

    /**
     * Calls keyed by an integer id. disconnect clears this map together with callsByCallId.
     */
    public final ConcurrentHashMap<Integer, MilatroCall> callsById;
    /**
     * Calls keyed by their call id string. CallInfoHandler and CallSignalHandler use this map to
     * route server messages to a call.
     */
    public final ConcurrentHashMap<String, MilatroCall> callsByCallId;
    public final ConcurrentHashMap<String, ServerMessage> serverMessages;

    /**
     * Buffered SDP signals, one per key, where the key is the call id followed by the sender
     * device id. A later SDP for the same key replaces the earlier one.
     */
    public final ConcurrentHashMap<String, SignalMessage> pendingSdpMessages;
    /**
     * Buffered non-SDP signals per call-and-device key, kept in arrival order.
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<SignalMessage>> pendingMessageQueues;

    /**
     * Set by ConnectResponseHandler on the first successful connect. From then on, connects count
     * as reconnects: the listener gets true and rooms are rejoined. disconnect leaves it set.
     */
    public boolean hasConnectedBefore;

    /* room-related data */
    public final ConcurrentHashMap<Integer, MilatroRoom> rooms;
    /**
     * Shared by every client instance and returned by getRooms. A disconnect on any instance
     * empties it.
     */
    public static final ConcurrentHashMap<Integer, MilatroRoom> allRooms = new ConcurrentHashMap<>();

    public Context context;
    public MilatroConnectionListener connectionListener;
    public String userId;
    public int projectId;
    public boolean connected;
    public JSONObject connectionInfo;
    public SocketClient socketClient;
    public PingThread pingThread;
    public KeepAliveThread keepAliveThread;
    /**
     * A single worker thread runs connect, disconnect and the CallSignalHandler work in the order
     * they were submitted.
     */
    public final ScheduledExecutorService scheduler;
    public String deviceId;
    public String sessionId;
    public boolean networkFlag;
    public String accessToken;
    /**
     * Blocks a second connect while one is in progress. It is cleared by disconnect, by
     * ConnectResponseHandler, or when starting the ping thread or socket throws.
     */
    public boolean connecting;

    public MilatroClient(Context context) {
        this.callsById = new ConcurrentHashMap<>();
        this.callsByCallId = new ConcurrentHashMap<>();
        this.serverMessages = new ConcurrentHashMap<>();
        this.pendingSdpMessages = new ConcurrentHashMap<>();
        this.pendingMessageQueues = new ConcurrentHashMap<>();
        this.rooms = new ConcurrentHashMap<>();

        this.context = context;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        // The device id is kept in private preferences, so it stays the same across restarts. The
        // session id is new for each client instance, for example "android-<uuid>-1700000000000".
        SharedPreferences preferences = this.context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        this.deviceId = preferences.getString("device_id", null);
        if (this.deviceId == null) {
            this.deviceId = "android-" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_id", this.deviceId);
            editor.commit();
        }
        this.sessionId = this.deviceId + "-" + System.currentTimeMillis();
    }

    public void setConnectionListener(MilatroConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public boolean isConnected() {
        return connected;
    }

    public static ConcurrentHashMap<Integer, MilatroRoom> getRooms() {
        return allRooms;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return this.projectId;
    }

    /**
     * SDP signals overwrite the pending one for the key. Any other type is appended to the key's
     * queue, and the queue is created on first use. The key is built by callers from the call id
     * and the device id.
     */
    public final void bufferMessage(String key, SignalMessage message) {
        if (message.type.equals("sdp")) {
            this.pendingSdpMessages.put(key, message);
        } else {
            LinkedBlockingQueue<SignalMessage> queue = this.pendingMessageQueues.get(key);
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                queue.add(message);
                this.pendingMessageQueues.put(key, queue);
            } else {
                queue.add(message);
            }
        }
    }

    /**
     * Does nothing if a connect is already running or the client is connected. Otherwise it picks
     * a server address, wires the threads to a new SocketClient, and starts both.
     */
    public void connect(final String accessToken) {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (!MilatroClient.this.connecting && !MilatroClient.this.connected) {
                    MilatroClient.this.connecting = true;
                    MilatroClient.this.accessToken = accessToken;

                    // The hostname stays in use when DNS fails or the family-matching address list
                    // is empty.
                    String useHost = "v1.signaling.example";
                    String ipv4Data = "";
                    String ipv6Data = "";
                    try {
                        // If several addresses are resolved, the last IPv4 and the last IPv6
                        // address each win.
                        for (InetAddress ip : InetAddress.getAllByName("v1.signaling.example")) {
                            if (ip instanceof Inet4Address) {
                                ipv4Data = ip.getHostAddress();
                            } else if (ip instanceof Inet6Address) {
                                ipv6Data = ip.getHostAddress();
                            }
                        }
                    } catch (UnknownHostException e1) {
                        e1.printStackTrace();
                    }

                    // a local non-loopback address short enough to be IPv4 selects the IPv4 server address
                    boolean hasIPv4 = false;
                    try {
                        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = interfaces.nextElement();
                            Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses();
                            while (enumIpAddress.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddress.nextElement();
                                String ipAddress = inetAddress.getHostAddress();
                                if (!inetAddress.isLoopbackAddress() && ipAddress.length() < 17) {
                                    hasIPv4 = true;
                                }
                            }
                        }
                    } catch (SocketException e2) {
                        e2.printStackTrace();
                    }

                    // With a local IPv4-length address, the resolved IPv4 server address is used.
                    // Otherwise the IPv6 one is used, provided each is non-empty.
                    if (hasIPv4) {
                        if (ipv4Data.length() > 0) {
                            useHost = ipv4Data;
                        }
                    } else {
                        if (ipv6Data.length() > 0) {
                            useHost = ipv6Data;
                        }
                    }

                    // Threads survive reconnects. disconnect nulls them, so the next connect
                    // creates fresh ones.
                    if (MilatroClient.this.pingThread == null) {
                        MilatroClient.this.pingThread = new PingThread(MilatroClient.this);
                    }
                    if (MilatroClient.this.keepAliveThread == null) {
                        MilatroClient.this.keepAliveThread = new KeepAliveThread();
                    }
                    SocketConnection socketConnection = new SocketConnection(MilatroClient.this);
                    // The socket client receives both the chosen address and the original
                    // hostname.
                    MilatroClient.this.socketClient = new SocketClient(socketConnection, useHost, true, "v1.signaling.example");
                    // Both threads are repointed at the new socket client so they use the current
                    // connection, not one from an earlier connect.
                    MilatroClient.this.pingThread.socketClient = MilatroClient.this.socketClient;
                    MilatroClient.this.keepAliveThread.socketClient = MilatroClient.this.socketClient;
                    try {
                        // The running check keeps a reused ping thread from being started again on
                        // reconnect.
                        if (!MilatroClient.this.pingThread.running) {
                            MilatroClient.this.pingThread.start();
                        }
                    } catch (Exception e) {
                        // Clearing connecting lets a later connect call try again.
                        MilatroClient.this.connecting = false;
                        e.printStackTrace();
                    }
                    try {
                        MilatroClient.this.socketClient.start();
                    } catch (Exception e) {
                        MilatroClient.this.connecting = false;
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs on the scheduler after any queued connect. It empties call, message and room state,
     * stops the threads through their running flags, and drops the socket.
     */
    public void disconnect() {
        MilatroClient.this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                MilatroClient.this.callsByCallId.clear();
                MilatroClient.this.callsById.clear();
                MilatroClient.this.serverMessages.clear();

                MilatroClient.allRooms.clear();
                MilatroClient.this.rooms.clear();

                if (MilatroClient.this.pingThread != null) {
                    MilatroClient.this.pingThread.running = false;
                    MilatroClient.this.pingThread = null;
                }
                if (MilatroClient.this.keepAliveThread != null) {
                    MilatroClient.this.keepAliveThread.running = false;
                    MilatroClient.this.keepAliveThread = null;
                }
                if (MilatroClient.this.socketClient != null) {
                    // The socket's listener is marked inactive before the socket is closed. A
                    // socket that is not open is only dropped.
                    SocketConnection connection = (SocketConnection) MilatroClient.this.socketClient.listener;
                    if (connection != null) {
                        connection.active = false;
                    }
                    if (MilatroClient.this.socketClient.isOpen()) {
                        MilatroClient.this.socketClient.close();
                    }
                    MilatroClient.this.socketClient = null;
                }
                // connected is not changed here.
                MilatroClient.this.connecting = false;
            }
        });
    }

    /**
     * Saves the token with status "registering" under "push_register_" plus the package name.
     * ConnectResponseHandler sends it again after connect while the saved status is not
     * "registered".
     */
    public void registerPushToken(String pushToken, StatusListener listener) {
        if (!this.connected && listener != null) {
            listener.onError(new MilatroError(-1, "MilatroClient not connected."));
        }

        String app = this.context.getPackageName();
        String pushNotificationKey = "push_register_" + app;
        PreferenceStore.init(this.context);
        PreferenceStore.save(pushNotificationKey, pushToken, "registering");
        int requestId;
        // The increment runs under the shared lock, so concurrent requests get distinct ids. For
        // example, a counter at 4 yields id 5.
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.listeners.put(requestId, listener);
        PushRegistrar.register(this, pushToken, app, requestId);
    }

    /**
     * Returns right away with an error when not connected. Otherwise it appends the request to the
     * saved "push_unregister" list, then sends it.
     */
    public void unregisterPushToken(String pushToken, StatusListener listener) {
        if (!this.connected) {
            if (listener != null) {
                listener.onError(new MilatroError(-1, "MilatroClient not connected."));
            }
            return;
        }

        String app = this.context.getPackageName();
        // For example, package "com.app", project 7 and user "u1" give "com.app.7.u1".
        String userName = app + "." + this.projectId + "." + this.userId;

        PreferenceStore.init(this.context);
        /* append this token to the pending unregister requests */
        String saved = PreferenceStore.preferences.getString("push_unregister", null);
        JSONArray array = null;
        if (saved != null) {
            try {
                array = new JSONArray(saved);
                JSONObject entry = new JSONObject();
                entry.put("token", pushToken);
                entry.put("user_id", this.userId);
                entry.put("project_id", this.projectId);
                entry.put("user_name", userName);
                array.put(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            array = new JSONArray();
            JSONObject entry = new JSONObject();
            try {
                entry.put("token", pushToken);
                entry.put("user_id", this.userId);
                entry.put("project_id", this.projectId);
                entry.put("user_name", userName);
                array.put(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // array is null only when the saved text fails to parse. In that case the stored list is
        // left as it was.
        if (array != null) {
            PreferenceStore.editor.putString("push_unregister", array.toString());
            PreferenceStore.editor.commit();
        }

        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.listeners.put(requestId, listener);
        PushRegistrar.unregister(this, pushToken, app, this.userId, this.projectId, requestId);
    }

    /**
     * The listener is registered before sending. When there is no ping thread the message is not
     * sent: the listener is removed and gets an error.
     */
    public void sendCustomMessage(String to, JSONObject info, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.listeners.put(requestId, listener);
        // The message carries the id under which the listener was registered above, together with
        // the target user and the JSON payload.
        ServerMessage message = new ServerMessage(MessageType.CUSTOM_MESSAGE);
        message.put("requestId", requestId);
        message.put("toUser", to);
        message.put("message", info);
        if (this.pingThread != null) {
            this.pingThread.send(message);
        } else {
            RequestRegistry.listeners.remove(requestId);
            if (listener != null) {
                listener.onError(new MilatroError(-1, "MilatroClient not connected."));
            }
        }
    }
}
