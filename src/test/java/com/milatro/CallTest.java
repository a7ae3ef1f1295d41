/*
 * Integration tests of basic one-to-one calls between alice and bob through the signaling server.
 * They cover the signaling states alice hears, media and remote streams on both sides, reject, a
 * refused start, hangup before the server replies, and video with mute. A state line reads state,
 * reason, sipCode and sipReason, so app-to-app calls show -1 and an empty SIP reason.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.call.MilatroCall;

import org.junit.Test;

public class CallTest extends ServerTest {
    Events alice = new Events();
    Events bob = new Events();

    /**
     * Returns right after makeCall without waiting for any state, so each test decides what to
     * wait on.
     */
    MilatroCall call(String to, boolean video) throws Exception {
        MilatroClient client = connect("alice", alice);
        MilatroCall call = new MilatroCall(client, "alice", to);
        call.setVideoCall(video);
        call.setCallListener(alice);
        call.makeCall();
        return call;
    }

    @Test
    public void answeredCallConnectsMediaAndEndsOnHangup() throws Exception {
        MilatroClient bobClient = connect("bob", bob);
        MilatroCall call = call("bob", false);
        assertEquals("state CALLING Calling -1 ", alice.await("state"));
        MilatroCall incoming = bob.awaitCall();
        incoming.ringing();
        assertEquals("state RINGING Ringing -1 ", alice.await("state"));
        incoming.answer();
        assertEquals("state ANSWERED Starting -1 ", alice.await("state"));
        alice.await("media CONNECTED");
        // "stream 1 0" means alice's remote stream holds one audio track and no video track.
        assertEquals("stream 1 0", alice.await("stream"));
        bob.await("media CONNECTED");
        bob.await("stream");
        assertEquals(1000, call.getCallStatus());
        assertEquals(1000, incoming.getCallStatus());
        incoming.hangup();
        assertEquals("state ENDED Ended -1 ", alice.await("state"));
        // The ended flags and the maps change on client threads after the listener has fired,
        // hence the polling.
        eventually(() -> call.ended && incoming.ended);
        eventually(() -> bobClient.callsByCallId.isEmpty() && call.client.callsByCallId.isEmpty());
    }

    @Test
    public void rejectedCallIsBusy() throws Exception {
        connect("bob", bob);
        MilatroCall call = call("bob", false);
        alice.await("state CALLING");
        bob.awaitCall().reject();
        // The "state BUSY" prefix skips any earlier state lines still in the queue.
        assertEquals("state BUSY Busy Here -1 ", alice.await("state BUSY"));
        eventually(() -> call.ended);
    }

    @Test
    public void refusedStartReportsTheMappedText() throws Exception {
        call("nobody", false);
        // The server refuses the start with code 3, and the client reports the text mapped to that
        // code through the call listener's onError.
        assertEquals("call error 3: To type is not internal or external.", alice.await("call error"));
    }

    @Test
    public void callHungUpBeforeItsStartReplyIsCancelledOnTheServer() throws Exception {
        connect("bob", bob);
        MilatroCall call = call("bob", false);
        // The hangup comes before the start reply arrives; bob still receives the call and then
        // hears ENDED, and alice's status becomes 487.
        call.hangup();
        bob.awaitCall();
        assertEquals("state ENDED Ended -1 ", bob.await("state"));
        assertEquals(487, call.getCallStatus());
    }

    @Test
    public void videoCallIsVideoOnBothSidesAndMuteSilencesTheAudio() throws Exception {
        connect("bob", bob);
        MilatroCall call = call("bob", true);
        // "incoming true" shows that the video flag reached bob's side.
        assertEquals("incoming true", bob.await("incoming"));
        alice.await("state CALLING");
        bob.awaitCall().answer();
        assertEquals("stream 1 1", alice.await("stream"));
        assertEquals("stream 1 1", bob.await("stream"));
        assertTrue(call.mediaController.localAudioTrack.enabled());
        // mute(true) turns the local audio track off, as the next two assertions check.
        call.mute(true);
        assertTrue(call.isMute());
        assertFalse(call.mediaController.localAudioTrack.enabled());
    }
}
