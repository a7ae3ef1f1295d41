/*
 * Holds one ICE server's urls and credentials. fromJson turns the start message's array into the
 * list that MediaController.start converts to WebRTC servers.
 */
package com.milatro.call;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A STUN or TURN server that the server's call start reply names.
 */
public class IceServer {
    public final String urls;
    public final String username;
    public final String credential;

    public IceServer(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }

    /** The servers of a start message's "iceServers" array. */
    public static List<IceServer> fromJson(JSONArray serversObj) throws JSONException {
        // An empty array gives an empty list, and the peer connection is then built with no ICE
        // servers.
        final List<IceServer> iceServers = new LinkedList<IceServer>();
        for (int i = 0; i < serversObj.length(); i++) {
            JSONObject serverObj = serversObj.getJSONObject(i);
            // getString throws JSONException when an entry lacks urls, username or credential, so
            // one incomplete entry fails the whole list. answer() catches that and starts no
            // media.
            IceServer iceServer = new IceServer(serverObj.getString("urls"), serverObj.getString("username"), serverObj.getString("credential"));
            iceServers.add(iceServer);
        }
        return iceServers;
    }
}
