/*
 * Tests video conference rooms: making one, joining it as another user, joining an unknown id, and
 * the room being rejoined after the link drops.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.conference.MilatroRoom;

import org.junit.Test;

public class RoomTest extends ServerTest {
    Events alice = new Events();

    MilatroRoom makeRoom() throws Exception {
        MilatroRoom room = new MilatroRoom(connect("alice", alice));
        room.setRoomListener(alice);
        room.makeRoom();
        // The "room" prefix also matches "room error", so comparing the whole line with the id
        // confirms success.
        String connected = alice.await("room");
        assertEquals("room " + room.getId(), connected);
        return room;
    }

    @Test
    public void madeRoomIsConnectedAndCanBeJoined() throws Exception {
        MilatroRoom room = makeRoom();
        assertTrue(room.getId() > 0);
        assertFalse(room.roomToken.isEmpty());

        Events bob = new Events();
        MilatroRoom joined = new MilatroRoom(connect("bob", bob));
        joined.setRoomListener(bob);
        joined.joinRoom(room.getId());
        assertEquals("room " + room.getId(), bob.await("room"));
        // The joiner receives the same room token as the maker.
        assertEquals(room.roomToken, joined.roomToken);
    }

    @Test
    public void joiningAMissingRoomFails() throws Exception {
        MilatroRoom room = new MilatroRoom(connect("alice", alice));
        room.setRoomListener(alice);
        room.joinRoom(999999);
        // A room id never made in this run is refused with code 4.
        assertEquals("room error 4: Join room failed.", alice.await("room"));
    }

    @Test
    public void roomIsRejoinedAfterTheLinkDrops() throws Exception {
        MilatroRoom room = makeRoom();
        server.drop("alice");
        alice.await("connected true");
        // After the reconnect the client joins the room again and reports onRoomConnected with the
        // same id.
        assertEquals("room " + room.getId(), alice.await("room"));
    }
}
