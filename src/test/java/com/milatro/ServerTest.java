/*
 * Base class for the integration tests: it runs under Robolectric, starts one SignalingServer per
 * test class on the SDK's port, and builds clients that are all disconnected after each test.
 * token() builds the three-part token the server reads, eventually() polls for state that client
 * threads set, and connect() returns only after the "connected" event.
 */
package com.milatro;

import com.milatro.internal.network.SocketClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signaling.SignalingServer;

/** Runs the stand-in signaling server for a test class and connects clients to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Static, so every test in a class shares one server; it listens on SocketClient.PORT, the
     * port the SDK dials.
     */
    static SignalingServer server;
    /**
     * Every client built is recorded so that disconnectAll can stop it after the test and no
     * reconnect carries into the next test.
     */
    final List<MilatroClient> clients = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SignalingServer(SocketClient.PORT);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void disconnectAll() {
        for (MilatroClient client : clients) {
            client.disconnect();
        }
    }

    /** A token as the stand-in reads it: only the payload counts, the signature is not checked. */
    public static String token(String payload) {
        // Each part is base64url without padding, so the payload {"userId":"alice"} becomes the
        // encoded middle part between the fixed header and the literal signature.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    /** Waits up to five seconds for what a client thread does after a listener has heard of it. */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        // 100 tries of 50 ms make the five seconds; the condition is checked once more after the
        // loop, so a change at the last moment still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    MilatroClient client(Events events) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(events);
        clients.add(client);
        return client;
    }

    MilatroClient connect(String userId, Events events) throws InterruptedException {
        MilatroClient client = client(events);
        // The payload holds only userId; tests that need other claims, such as exp, call token()
        // directly.
        client.connect(token("{\"userId\":\"" + userId + "\"}"));
        // Matches any "connected" line, whether from a first connect or a reconnect.
        events.await("connected");
        return client;
    }
}
