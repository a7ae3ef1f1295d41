/*
 * Runs two clients through one fixed sequence, and each action waits on an Events recorder for the
 * expected callback before the next, so the steps happen in the order the signaling exchange
 * needs. The same Events object is the connection, call, message and room listener for its user.
 * The printing subclass echoes every recorded line with the user's name before passing it on.
 */
package com.milatro.example;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.ServerTest;
import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, run under Robolectric against the stand-in server that the README
 * starts: alice and bob connect, alice sends bob a message and calls him, bob answers, each sends
 * a DTMF, bob hangs up and alice makes a room. Every listener callback is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Overrides add to print each line with a user prefix, such as "bob: ..." for bob, then calls
     * super.add so Events still records the line as it would without printing.
     */
    static Events printing(final String who) {
        return new Events() {
            @Override
            protected void add(String line) {
                System.out.println(who + ": " + line);
                super.add(line);
            }
        };
    }

    static MilatroClient connect(String userId, Events events) throws InterruptedException {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(events);
        // The token is built from a JSON payload holding only the userId, e.g. {"userId":"bob"}
        // for bob.
        client.connect(ServerTest.token("{\"userId\":\"" + userId + "\"}"));
        // connect returns only after "connected" has been awaited, so later steps start from a
        // connected client.
        events.await("connected");
        return client;
    }

    @Test
    public void run() throws Exception {
        Events alice = printing("alice");
        Events bob = printing("bob");
        MilatroClient aliceClient = connect("alice", alice);
        MilatroClient bobClient = connect("bob", bob);

        aliceClient.sendCustomMessage("bob", new JSONObject().put("text", "hello"), alice);
        bob.await("custom");

        MilatroCall call = new MilatroCall(aliceClient, "alice", "bob");
        call.setCallListener(alice);
        call.makeCall();
        alice.await("state CALLING");
        // alice waits for RINGING before bob answers, so the ringing and answered states are seen
        // in that order.
        MilatroCall incoming = bob.awaitCall();
        incoming.ringing();
        alice.await("state RINGING");
        incoming.answer();
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");
        // Each sendDTMF takes the sender's own Events as callback, so "success" is awaited on that
        // side.
        call.sendDTMF("1", alice);
        alice.await("success");
        incoming.sendDTMF("2", bob);
        bob.await("success");
        incoming.hangup();
        alice.await("state ENDED");

        MilatroRoom room = new MilatroRoom(aliceClient);
        room.setRoomListener(alice);
        room.makeRoom();
        alice.await("room");
        aliceClient.disconnect();
        bobClient.disconnect();
    }
}
