// A small stand-in for the signaling server the SDK talks to: TLS, length-framed JSON messages, one
// reader thread per connection. JWT payloads are decoded without any signature check, and calls to
// external (all-digit) numbers are answered by a plain phone stand-in.
package signaling;

import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.milatro.network.protocol.message.MessageType.*;

public class SignalingServer {
    private static final char[] PASSWORD = "milatro".toCharArray();
    private static final String CANDIDATE = "a=candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host";
    private static final JSONArray ICE_SERVERS = new JSONArray().put(new JSONObject(
            Map.of("urls", "stun:v1.signaling.example:3478", "username", "", "credential", "")));

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final Map<Integer, String> rooms = new HashMap<>();
    private int connectionIds, callIds, roomIds;
    private boolean closed;
    private SSLServerSocket server;

    private static final class Conn {
        final Socket socket;
        final DataOutputStream out;
        String userId;
        String deviceId = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class Call {
        final String id;
        final Conn caller;
        final String callee;
        final boolean external;
        Conn answered;
        boolean phoneUp;

        Call(String id, Conn caller, String callee, boolean external) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.external = external;
        }
    }

    public SignalingServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9443;
        new SignalingServer(port).start();
        System.out.println("Signaling stand-in listening on port " + port + " (TLS)");
        Thread.currentThread().join();
    }

    public void start() {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("milatro.keystore", "stubs/keystore.p12"))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        daemon(this::acceptLoop, "signaling-accept");
    }

    public void close() {
        List<Conn> all;
        synchronized (this) {
            closed = true;
            all = new ArrayList<>(conns);
            conns.clear();
            calls.clear();
        }
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        all.forEach(Conn::close);
    }

    public void drop(String userId) {
        List<Conn> dropped;
        synchronized (this) {
            dropped = connsOf(userId);
            dropped.forEach(this::remove);
        }
        dropped.forEach(Conn::close);
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Conn conn = new Conn(socket);
                synchronized (this) {
                    if (closed) {
                        conn.close();
                        return;
                    }
                    conns.add(conn);
                }
                daemon(() -> serve(conn), "signaling-conn");
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    private void serve(Conn conn) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(conn.socket.getInputStream()));
            while (true) {
                ServerMessage message = ServerMessage.readFrom(in);
                message.verify();
                try {
                    handle(conn, message);
                } catch (RuntimeException e) {
                    System.err.println("signaling stand-in: " + message.type + " failed: " + e);
                }
            }
        } catch (IOException e) {
            // the link closed
        } finally {
            remove(conn);
            conn.close();
        }
    }

    private synchronized void remove(Conn conn) {
        conns.remove(conn);
        calls.values().removeIf(call -> call.caller == conn || call.answered == conn);
    }

    private List<Conn> connsOf(String userId) {
        return conns.stream().filter(c -> c.userId != null && c.userId.equals(userId)).toList();
    }

    private List<Conn> otherParty(Call call, Conn sender) {
        if (sender != call.caller) {
            return List.of(call.caller);
        }
        if (call.answered != null) {
            return List.of(call.answered);
        }
        return call.external ? List.of() : connsOf(call.callee);
    }

    private static ServerMessage message(MessageType type, Object... keyValues) {
        ServerMessage message = new ServerMessage(type);
        for (int i = 0; i < keyValues.length; i += 2) {
            message.put((String) keyValues[i], keyValues[i + 1]);
        }
        return message;
    }

    private void send(Conn conn, ServerMessage message) {
        try {
            synchronized (conn) {
                message.writeTo(conn.out);
            }
        } catch (IOException e) {
            conn.close();
        }
    }

    private void reply(Conn conn, ServerMessage request, Object... keyValues) {
        ServerMessage reply = message(request.type, keyValues);
        reply.put("requestId", request.data.opt("requestId"));
        send(conn, reply);
    }

    private static boolean isNumber(String to) {
        return to.matches("[0-9]+");
    }

    private synchronized void handle(Conn conn, ServerMessage m) {
        if (m.type == PING) {
            reply(conn, m);
            return;
        }
        if (m.type == AUTHEN) {
            authenticate(conn, m);
            return;
        }
        if (m.type == null || conn.userId == null || !conns.contains(conn)) {
            return;
        }
        JSONObject d = m.data;
        String callId = m.get("callId", "");
        Call call = calls.get(callId);
        switch (m.type) {
            case CUSTOM_MESSAGE -> {
                List<Conn> to = connsOf(m.get("toUser", ""));
                reply(conn, m, "r", to.isEmpty() ? 1 : 0);
                to.forEach(c -> send(c, message(CUSTOM_MESSAGE_FROM_SERVER,
                        "fromUser", conn.userId, "message", d.opt("message"))));
            }
            case PUSH_DEVICE_TOKEN_REGISTER -> {
                String token = m.get("deviceToken", "");
                Set<String> kept = pushTokens.computeIfAbsent(
                        conn.userId + "\n" + m.get("packageName", ""), k -> new HashSet<>());
                reply(conn, m, "r", token.isEmpty() ? 1 : kept.add(token) ? 0 : 2);
            }
            case PUSH_DEVICE_TOKEN_UNREGISTER -> {
                String token = m.get("deviceToken", "");
                pushTokens.getOrDefault(m.get("userId", conn.userId) + "\n" + m.get("packageName", ""), new HashSet<>())
                        .remove(token);
                reply(conn, m, "r", token.isEmpty() ? 1 : 0, "deviceToken", token);
            }
            case CALL_START -> startCall(conn, m);
            case CALL_STATE -> {
                int code = d.optInt("code");
                if (call == null || code == 200 && call.answered != null && call.answered != conn) {
                    reply(conn, m, "r", call == null ? 1 : 2, "callId", callId);
                    return;
                }
                if (code == 200) {
                    call.answered = conn;
                }
                reply(conn, m, "r", 0, "callId", callId);
                send(call.caller, message(CALL_STATE_FROM_SERVER,
                        "callId", callId, "code", code, "deviceId", conn.deviceId));
                toOtherDevices(call, conn, "CALL_STATE", Map.of("callId", callId, "code", code));
            }
            case CALL_SDP_CANDIDATE -> {
                reply(conn, m, "r", call == null ? 1 : 0, "callId", callId);
                if (call == null) {
                    return;
                }
                String type = m.get("type", "");
                for (Conn c : otherParty(call, conn)) {
                    send(c, message(CALL_SDP_CANDIDATE_FROM_SERVER,
                            "callId", callId, "type", type, "data", d.opt("data"), "deviceId", conn.deviceId));
                }
                JSONObject data = d.optJSONObject("data");
                if (call.external && conn == call.caller && type.equals("sdp") && data != null) {
                    phoneAnswers(call, data.optString("sdp"));
                }
            }
            case CALL_STOP -> {
                reply(conn, m, "r", call == null ? 1 : 0, "callId", callId);
                if (call == null) {
                    return;
                }
                calls.remove(callId);
                otherParty(call, conn).forEach(c -> send(c, message(CALL_STOP_FROM_SERVER, "callId", callId)));
                if (conn != call.caller) {
                    toOtherDevices(call, conn, "CALL_END", Map.of("callId", callId));
                }
            }
            case CALL_DTMF -> reply(conn, m, "r",
                    call == null ? 1 : m.get("dtmf", "").matches("[0-9*#]+") ? 0 : 2, "callId", callId);
            case CALL_INFO -> {
                reply(conn, m, "r", call == null ? 1 : 0, "callId", callId);
                if (call != null) {
                    otherParty(call, conn).forEach(c -> send(c,
                            message(CALL_INFO_FROM_SERVER, "callId", callId, "info", d.opt("info"))));
                }
            }
            case TRANSFER_CALL -> {
                String to = m.get("to", "");
                boolean known = !connsOf(to).isEmpty() || isNumber(to);
                reply(conn, m, "r", call == null ? 1 : known ? 0 : 2, "callId", callId);
                if (call != null && known) {
                    send(conn, message(CALL_STOP_FROM_SERVER, "callId", callId));
                }
            }
            case VIDEO_CONFERENCE_MAKE_ROOM -> {
                int roomId = ++roomIds;
                String roomToken = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                rooms.put(roomId, roomToken);
                reply(conn, m, "r", 0, "roomId", roomId, "roomToken", roomToken);
            }
            case VIDEO_CONFERENCE_JOIN_ROOM -> {
                String roomToken = rooms.get(d.optInt("roomId", -1));
                reply(conn, m, "r", roomToken == null ? 1 : 0, "roomId", d.opt("roomId"), "roomToken", roomToken);
            }
            default -> {
            }
        }
    }

    private void toOtherDevices(Call call, Conn sender, String type, Map<String, Object> data) {
        if (call.external) {
            return;
        }
        for (Conn c : connsOf(call.callee)) {
            if (c != sender) {
                send(c, message(MSG_FROM_OTHER_DEVICE, "type", type, "data", new JSONObject(data)));
            }
        }
    }

    private void authenticate(Conn conn, ServerMessage m) {
        String token = m.get("token", "");
        String[] parts = token.split("\\.", -1);
        JSONObject header = parts.length == 3 ? decode(parts[0]) : null;
        JSONObject payload = parts.length == 3 ? decode(parts[1]) : null;
        int r;
        if (token.isEmpty()) {
            r = 1;
        } else if (header == null || payload == null) {
            r = 2;
        } else if (!"HS256".equals(header.optString("alg"))) {
            r = 4;
        } else if (payload.isNull("userId") || payload.optString("userId").isEmpty()) {
            r = 7;
        } else if (payload.has("exp") && payload.optLong("exp") <= System.currentTimeMillis() / 1000) {
            r = 6;
        } else {
            r = 0;
        }
        if (r != 0) {
            reply(conn, m, "r", r);
            return;
        }
        conn.userId = payload.optString("userId");
        conn.deviceId = m.get("deviceId", "");
        reply(conn, m, "r", 0, "userId", conn.userId,
                "projectId", payload.optInt("projectId", 0), "connectionId", ++connectionIds);
    }

    private static JSONObject decode(String part) {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private void startCall(Conn conn, ServerMessage m) {
        String to = m.get("to", "");
        List<Conn> callee = connsOf(to);
        if (callee.isEmpty() && !isNumber(to)) {
            reply(conn, m, "r", 3);
            return;
        }
        Call call = new Call("call-" + ++callIds, conn, to, callee.isEmpty());
        calls.put(call.id, call);
        reply(conn, m, "r", 0, "callId", call.id,
                "toType", call.external ? "external" : "internal", "iceServers", ICE_SERVERS);
        for (Conn c : callee) {
            send(c, message(CALL_START_FROM_SERVER, "callId", call.id, "fromNumber", conn.userId,
                    "toNumber", to, "fromInternal", true, "video", m.data.optBoolean("video"),
                    "fromAlias", "", "toAlias", "", "iceServers", ICE_SERVERS));
        }
    }

    private void phoneAnswers(Call call, String offer) {
        if (!call.phoneUp) {
            call.phoneUp = true;
            send(call.caller, message(CALL_STATE_FROM_SERVER, "callId", call.id, "code", 180, "deviceId", ""));
            send(call.caller, message(CALL_STATE_FROM_SERVER, "callId", call.id, "code", 200, "deviceId", ""));
        }
        StringBuilder answer = new StringBuilder();
        boolean inMedia = false;
        for (String line : offer.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                if (inMedia) {
                    answer.append(CANDIDATE).append("\r\n");
                }
                inMedia = true;
            } else if (line.startsWith("o=")) {
                String[] fields = line.split(" ");
                String session = Long.toString(1 + random.nextInt(Integer.MAX_VALUE));
                if (fields.length > 1) {
                    fields[1] = session.equals(fields[1]) ? session + "0" : session;
                }
                line = String.join(" ", fields);
            }
            answer.append(line).append("\r\n");
        }
        if (inMedia) {
            answer.append(CANDIDATE).append("\r\n");
        }
        JSONObject data = new JSONObject(Map.of("type", "answer", "sdp", answer.toString()));
        send(call.caller, message(CALL_SDP_CANDIDATE_FROM_SERVER,
                "callId", call.id, "type", "sdp", "deviceId", "", "data", data));
    }
}
