/*
 * Passes a room's connection on to its listener. start has no work, and joinRoom calls
 * onRoomConnected directly on the calling thread.
 */
package com.milatro.conference;

import com.milatro.MilatroClient;

/**
 * Keeps a client's joined rooms connected: each room that the server lets in is told so.
 */
public class RoomManager {
    public final MilatroClient client;

    public RoomManager(MilatroClient client) {
        this.client = client;
    }

    /** Nothing runs in the background: joinRoom tells each room itself. */
    public void start() {
    }

    public void joinRoom(MilatroRoom room) {
        // A room with no listener is skipped without any effect.
        if (room.roomListener != null) {
            room.roomListener.onRoomConnected(room);
        }
    }
}
