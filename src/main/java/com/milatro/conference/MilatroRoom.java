/*
 * Represents one conference room on the client. makeRoom stores the room in
 * MilatroClient.getRooms() under a new request id and asks the server for a room. joinRoom files
 * it in client.rooms under the room id and sends a join through PushRegistrar.rejoinRoom.
 * Connection and errors reach the app only through the room listener.
 */
package com.milatro.conference;

import com.milatro.MilatroClient;
import com.milatro.common.PushRegistrar;
import com.milatro.common.RequestRegistry;
import com.milatro.exception.MilatroError;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

/**
 * A conference room: made on the server with makeRoom(), or joined by its id with joinRoom(id).
 * The room's listener hears when it is connected, and error 1 or 4 when making or joining failed.
 */
public class MilatroRoom {

    public interface MilatroRoomListener {
        void onRoomConnected(MilatroRoom room);

        void onRoomError(MilatroRoom room, MilatroError error);
    }

    public final MilatroClient client;
    public int roomId;
    public String roomToken;
    public RoomManager roomManager;
    public MilatroRoomListener roomListener;

    public MilatroRoom(MilatroClient client) {
        this.client = client;
    }

    public void setRoomListener(MilatroRoomListener roomListener) {
        this.roomListener = roomListener;
    }

    public int getId() {
        return this.roomId;
    }

    /** The room waits in MilatroClient.getRooms() under the request id until the reply comes. */
    public void makeRoom() {
        int requestId = RequestRegistry.next();
        // The room goes into the static map returned by MilatroClient.getRooms(), while joinRoom
        // uses the instance field client.rooms, and the two use different keys.
        MilatroClient.getRooms().put(requestId, this);
        ServerMessage message = new ServerMessage(MessageType.VIDEO_CONFERENCE_MAKE_ROOM);
        message.put("requestId", requestId);
        PushRegistrar.send(this.client, message);
    }

    public void joinRoom(int roomId) {
        // roomId and the client.rooms entry are set before the join is sent, so both are in place
        // when any reply arrives.
        this.roomId = roomId;
        this.client.rooms.put(roomId, this);
        // The join goes out through PushRegistrar, so with no ping thread nothing is sent and the
        // listener hears nothing.
        PushRegistrar.rejoinRoom(this.client, roomId, "");
    }
}
