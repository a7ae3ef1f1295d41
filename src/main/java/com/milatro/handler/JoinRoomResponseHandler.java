/*
 * Handles the reply to a join room request, finding the room in client.rooms by roomId, which
 * defaults to 0. On r == 0 it stores the room token, creates and starts a RoomManager if the room
 * has none, and joins. Any other r reports error code 4 to the room listener.
 */
package com.milatro.handler;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.ServerMessage;
import com.milatro.conference.RoomManager;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;

import org.json.JSONException;

public final class JoinRoomResponseHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, ServerMessage message) {
    message.verify();
    try {
      int r = message.getInt("r");
      int roomId = message.get("roomId", 0);
      MilatroRoom milatroRoom = client.rooms.get(roomId);
      if (r == 0) {
        // success
        if (milatroRoom != null) {
          // roomToken is null when the key is absent, whereas MakeRoomResponseHandler defaults it
          // to an empty string.
          final String roomToken = message.get("roomToken", null);
          milatroRoom.roomToken = roomToken;
          RoomManager roomManager = milatroRoom.roomManager;
          // An existing RoomManager on the room is reused; only the first join creates and starts
          // one.
          if (roomManager == null) {
            roomManager = new RoomManager(client);
            roomManager.start();
            milatroRoom.roomManager = roomManager;
          }
          roomManager.joinRoom(milatroRoom);
        }
      } else {
        if (milatroRoom != null && milatroRoom.roomListener != null) {
          milatroRoom.roomListener.onRoomError(milatroRoom, new MilatroError(4, "Join room failed."));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
