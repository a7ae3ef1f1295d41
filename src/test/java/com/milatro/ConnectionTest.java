/*
 * Tests connecting, token errors, automatic reconnection and explicit disconnect of one client
 * against the signaling server.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionTest extends ServerTest {

    @Test
    public void connectAuthenticatesAndReportsFirstConnection() throws Exception {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        assertTrue(client.isConnected());
        assertEquals("alice", client.getUserId());
        // getUserId and the stored connection info both carry the userId from the token payload.
        assertEquals("alice", client.connectionInfo.getString("userId"));
    }

    @Test
    public void emptyTokenIsRefusedWithItsText() throws Exception {
        Events events = new Events();
        client(events).connect("");
        // An empty token is refused with code 1 and its text.
        assertEquals("connection error 1: Access token is missing.", events.await("connection error"));
    }

    @Test
    public void expiredTokenAsksForANewOne() throws Exception {
        Events events = new Events();
        MilatroClient client = client(events);
        // The server treats this exp value as expired and answers code 6, after which the client
        // also asks for a new token.
        client.connect(token("{\"userId\":\"alice\",\"exp\":1000}"));
        assertEquals("connection error 6: Access token is expired or invalid.", events.await("connection error"));
        events.await("new token");
        // The sleep outlasts the 1000 ms reconnect delay; an empty queue afterwards proves no
        // reconnect or other callback followed the error.
        Thread.sleep(1500);
        assertFalse(client.isConnected());
        assertTrue(events.lines.isEmpty());
    }

    @Test
    public void droppedLinkIsConnectedAgain() throws Exception {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        // The drop closes alice's link from the server side; the client reconnects by itself, and
        // "connected true" marks it as a reconnection.
        server.drop("alice");
        assertEquals("connected true", events.await("connected"));
        assertTrue(client.isConnected());
    }

    @Test
    public void disconnectStaysDownUntilConnectIsCalled() throws Exception {
        Events events = new Events();
        MilatroClient client = connect("alice", events);
        client.disconnect();
        // Again longer than the reconnect delay: after disconnect, socketClient is cleared and
        // nothing is scheduled.
        Thread.sleep(1500);
        assertFalse(client.isConnected());
        assertNull(client.socketClient);
        assertTrue(events.lines.isEmpty());
        // A fresh connect call brings the link up again.
        client.connect(token("{\"userId\":\"alice\"}"));
        events.await("connected");
        assertTrue(client.isConnected());
    }
}
