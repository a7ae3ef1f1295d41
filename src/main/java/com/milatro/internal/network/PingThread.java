/*
 * Runs one daemon thread that checks the link every INTERVAL_MS while running and while the client
 * is connected. On each check it either sends a PING through the current socketClient or, once
 * MAX_UNANSWERED PINGs in a row went unanswered, closes that socket so the socket's close path
 * takes over. The counter unanswered is shared by run() and reset(), which other threads call.
 * send() lets any thread write through whichever socketClient is current at that moment.
 */
package com.milatro.internal.network;

import com.milatro.MilatroClient;
import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

/**
 * Writes every message of the client through the current socketClient. While running and
 * connected it sends a PING each interval, and closes the link when MAX_UNANSWERED PINGs in a row
 * got no answer.
 */
public class PingThread extends Thread {
    public static final long INTERVAL_MS = 15000;
    public static final int MAX_UNANSWERED = 3;

    /**
     * Read at the top of each loop and again after the sleep, so clearing it stops the thread
     * within one interval and no further PING goes out.
     */
    public volatile boolean running;
    public volatile SocketClient socketClient;
    private final MilatroClient client;
    private volatile int unanswered;

    public PingThread(MilatroClient client) {
        this.client = client;
        // As a daemon it never keeps the JVM alive on its own.
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        this.running = true;
        super.start();
    }

    public void send(ServerMessage message) {
        // Reading the volatile field once means the null check and the send use the same socket,
        // even if another thread swaps socketClient in between.
        SocketClient socket = this.socketClient;
        if (socket != null) {
            socket.send(message);
        }
    }

    /** Called on connect and on each PING answer. */
    public void reset() {
        this.unanswered = 0;
    }

    @Override
    public void run() {
        while (this.running) {
            try {
                // An interrupt during the sleep ends the thread at once.
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            SocketClient socket = this.socketClient;
            if (this.running && this.client.connected && socket != null) {
                // With MAX_UNANSWERED at 3, PINGs go out at 15 s, 30 s and 45 s. If none was
                // answered, the check at 60 s finds 3, closes the socket instead of pinging, and
                // starts the count again from 0.
                if (this.unanswered >= MAX_UNANSWERED) {
                    this.unanswered = 0;
                    socket.close();
                } else {
                    this.unanswered++;
                    socket.send(new ServerMessage(MessageType.PING));
                }
            }
        }
    }
}
