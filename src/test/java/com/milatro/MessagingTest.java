/*
 * Tests push token registration and custom messages. Registration state is read straight from the
 * SDK's shared preferences, so the tests can see what was saved. RequestRegistry.requestCounter
 * shows whether a reconnect sent a new request.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.milatro.common.RequestRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessagingTest extends ServerTest {

    static SharedPreferences preferences() {
        // The preference file name and the Robolectric application must match the ones the SDK
        // writes to, or the tests read an empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
    }

    static String savedRegistration() {
        // The key ends with the application's package name; null is returned when nothing has been
        // saved.
        return preferences().getString("push_register_" + RuntimeEnvironment.getApplication().getPackageName(), null);
    }

    @Test
    public void registeredTokenIsNotSentAgainOnReconnect() throws Exception {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        client.registerPushToken("token-1", events);
        events.await("success");
        // The saved status becomes registered on a client thread, so it is polled rather than read
        // once.
        eventually(() -> savedRegistration().contains("\"status\":\"registered\""));
        // The counter is snapshotted; equal after the reconnect, it shows the registered token was
        // not sent again.
        int requests = RequestRegistry.requestCounter;
        server.drop("alice");
        events.await("connected true");
        assertEquals(requests, RequestRegistry.requestCounter);
    }

    @Test
    public void tokenRegisteredBeforeConnectIsSentOnConnect() throws Exception {
        Events events = new Events();
        MilatroClient client = client(events);
        client.registerPushToken("token-2", events);
        // Registering while offline reports not connected but still saves the token as
        // registering; the later connect sends it, and the status turns registered.
        assertEquals("error -1: MilatroClient not connected.", events.await("error"));
        assertTrue(savedRegistration().contains("\"status\":\"registering\""));
        client.connect(token("{\"userId\":\"alice\"}"));
        events.await("connected");
        eventually(() -> savedRegistration().contains("\"status\":\"registered\""));
    }

    @Test
    public void confirmedUnregisterLeavesTheSavedArray() throws Exception {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        client.unregisterPushToken("token-3", events);
        events.await("success");
        // After a confirmed unregister, the saved push_unregister value is still present but holds
        // an empty array.
        assertEquals(0, new JSONArray(preferences().getString("push_unregister", null)).length());
    }

    @Test
    public void customMessageReachesTheOtherUserAndFailsForAnAbsentOne() throws Exception {
        Events alice = new Events();
        Events bob = new Events();
        MilatroClient client = connect("alice", alice);
        connect("bob", bob);
        client.sendCustomMessage("bob", new JSONObject("{\"text\":\"hi\"}"), alice);
        // bob hears the sender's id and the same JSON, and alice's success arrives on her own
        // queue.
        assertEquals("custom alice {\"text\":\"hi\"}", bob.await("custom"));
        alice.await("success");
        client.sendCustomMessage("carol", new JSONObject(), alice);
        // carol never connected, so the server answers with code 1.
        assertEquals("error 1: Failed to send a custom message.", alice.await("error"));
    }

    @Test
    public void customMessageBeforeConnectReportsAnError() throws Exception {
        Events events = new Events();
        client(events).sendCustomMessage("bob", new JSONObject(), events);
        assertEquals("error -1: MilatroClient not connected.", events.await("error"));
    }
}
