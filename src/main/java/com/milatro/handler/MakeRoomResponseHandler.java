/*
 * Handles the reply to a make room request. The pending room is looked up by requestId in the
 * static map returned by MilatroClient.getRooms(). On success the room gets the server's roomId
 * and token and a newly started RoomManager; it is then stored in client.rooms under roomId and
 * joined. On failure its listener gets error code 1.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.conference.RoomManager;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;

import org.json.JSONException;

public final class MakeRoomResponseHandler extends MessageHandler {
  @Override
  public void handle(MilatroClient client, ServerMessage message) {
    message.verify();
    try {
      int r = message.getInt("r");
      int requestId = message.getInt("requestId");
      int roomId = message.get("roomId", 0);
      if (client != null) {
        MilatroRoom milatroRoom = MilatroClient.getRooms().get(requestId);
        if (milatroRoom != null) {
          if (r == 0) {
            String roomToken = message.get("roomToken", "");
            milatroRoom.roomId = roomId;
            milatroRoom.roomToken = roomToken;
            RoomManager roomManager = new RoomManager(client);
            roomManager.start();
            milatroRoom.roomManager = roomManager;
            // Storing the room in client.rooms under roomId is what lets JoinRoomResponseHandler
            // find it by roomId.
            client.rooms.put(roomId, milatroRoom);
            roomManager.joinRoom(milatroRoom);
          } else {
            if (milatroRoom.roomListener != null) {
              milatroRoom.roomListener.onRoomError(milatroRoom, new MilatroError(1, "Make room failed."));
            }
          }
        }
        // The pending entry is removed whether or not the room was found and whether it succeeded
        // or failed, so a second response for the same requestId finds nothing.
        MilatroClient.getRooms().remove(requestId);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
