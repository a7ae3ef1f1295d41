/*
 * Integration tests against the signaling server for features of an established call: DTMF, call
 * info, transfer, one user on two devices, and calls to a phone number. The helpers build alice's
 * outgoing call and, when a test needs it, bob's answered incoming side. Every callback lands as a
 * text line in an Events queue, so the assertions wait on those lines in the order they arrive.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.call.MilatroCall;

import org.json.JSONObject;
import org.junit.Test;

public class CallFeaturesTest extends ServerTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with empty queues.
     */
    Events alice = new Events();
    Events bob = new Events();
    MilatroCall call;

    /** alice calls to; the call has its callId once CALLING is heard. */
    void call(String to) throws Exception {
        // connect returns only after "connected", so the call is made on a link that is already
        // up.
        call = new MilatroCall(connect("alice", alice), "alice", to);
        call.setCallListener(alice);
        call.makeCall();
        // Waiting for CALLING ensures the call has its id before later steps use it.
        alice.await("state CALLING");
    }

    MilatroCall answeredCall() throws Exception {
        connect("bob", bob);
        call("bob");
        // onIncomingCall puts bob's side of the call on this queue.
        MilatroCall incoming = bob.awaitCall();
        incoming.answer();
        // Waiting for media means the feature requests below run on an answered call.
        alice.await("media CONNECTED");
        return incoming;
    }

    @Test
    public void dtmfIsAnsweredAndRefusedForOtherCharacters() throws Exception {
        answeredCall();
        // "12*#" is accepted, while "x" below is refused with server code 2.
        call.sendDTMF("12*#", alice);
        alice.await("success");
        call.sendDTMF("x", alice);
        assertEquals("error 2: Failed to send a DTMF", alice.await("error"));
        call.client.disconnect();
        // Once pingThread is null the client has finished shutting down, so the next DTMF fails on
        // the client with -1 and never reaches the server.
        eventually(() -> call.client.pingThread == null);
        call.sendDTMF("1", alice);
        assertEquals("error -1: MilatroClient not connected.", alice.await("error"));
    }

    @Test
    public void callInfoReachesTheOtherSide() throws Exception {
        answeredCall();
        call.sendCallInfo(new JSONObject("{\"note\":1}"));
        assertEquals("info {\"note\":1}", bob.await("info"));
    }

    /** bob is on two clients: second, which hears bob2, and the one that hears bob. */
    Events bob2 = new Events();
    MilatroClient second;

    MilatroCall callBobOnTwoDevices() throws Exception {
        // Both clients log in as bob, so the call rings on both; the test takes the call from
        // second's queue and leaves bob's queue for itself.
        second = connect("bob", bob2);
        connect("bob", bob);
        call("bob");
        return bob2.awaitCall();
    }

    @Test
    public void ringingAndAnswerOnOneDeviceAreToldToTheOther() throws Exception {
        MilatroCall other = callBobOnTwoDevices();
        MilatroCall incoming = bob.awaitCall();
        incoming.ringing();
        assertEquals("other RINGING", bob2.await("other"));
        // Before the answer, the other device still holds the call in callsByCallId.
        assertTrue(second.callsByCallId.containsKey(other.getCallId()));
        incoming.answer();
        assertEquals("other ANSWERED", bob2.await("other"));
        alice.await("media CONNECTED");
        // After the answer elsewhere, the other device drops the call from its map and marks it
        // handledOnAnotherDevice, but does not end it.
        eventually(() -> !second.callsByCallId.containsKey(other.getCallId()));
        assertTrue(other.handledOnAnotherDevice && !other.ended);
    }

    @Test
    public void rejectAndEndOnOneDeviceFinishTheOther() throws Exception {
        MilatroCall other = callBobOnTwoDevices();
        bob.awaitCall().reject();
        assertEquals("other BUSY", bob2.await("other"));
        // A reject on one device ends the call on the other and empties that device's map.
        eventually(() -> other.ended && second.callsByCallId.isEmpty());

        // alice's client from the first call is reused for a second call within the same test.
        call = new MilatroCall(call.client, "alice", "bob");
        call.setCallListener(alice);
        call.makeCall();
        MilatroCall other2 = bob2.awaitCall();
        // A hangup of bob's unanswered incoming call reaches the other device as ENDED.
        bob.awaitCall().hangup();
        assertEquals("other ENDED", bob2.await("other"));
        eventually(() -> other2.ended && second.callsByCallId.isEmpty());
    }

    @Test
    public void transferIsAnsweredThroughItsListener() throws Exception {
        // carol is online, so the transfer to her succeeds, while dave, who never connected, gets
        // code 2.
        connect("carol", new Events());
        answeredCall();
        call.transfer("dave", alice);
        assertEquals("error 2: Failed to transfer the call.", alice.await("error"));
        call.transfer("carol", alice);
        alice.await("success");
        // After a successful transfer alice's own call ends.
        assertEquals("state ENDED Ended -1 ", alice.await("state"));
    }

    @Test
    public void callToANumberGoesOutAsExternalWithSipCodes() throws Exception {
        // The phone stand-in rings at once, so its states may come before CALLING.
        call = new MilatroCall(connect("alice", alice), "alice", "5551234");
        call.setCallListener(alice);
        call.makeCall();
        // A digits-only callee goes out as a phone call, whose states carry SIP codes and reasons;
        // the line reads state, reason, sipCode and sipReason, giving RINGING, Ringing, 180,
        // Ringing.
        assertEquals("state RINGING Ringing 180 Ringing", alice.await("state RINGING"));
        assertTrue(call.isAppToPhoneCall());
        assertEquals("state ANSWERED Starting 200 OK", alice.await("state ANSWERED"));
        alice.await("media CONNECTED");
        assertEquals(1000, call.getCallStatus());
        call.hangup();
        // hangup marks the call ended at once, so no wait is needed here.
        assertTrue(call.ended);
        assertFalse(call.client.callsByCallId.containsKey(call.getCallId()));
    }
}
