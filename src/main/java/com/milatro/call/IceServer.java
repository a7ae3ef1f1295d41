package com.milatro.call;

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
}
