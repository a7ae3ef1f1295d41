/*
 * Daemon thread that, once started, sleeps INTERVAL_MS and then sends a PING through whichever
 * SocketClient is set at that moment. It stops when running is cleared or the thread is
 * interrupted.
 */
package com.milatro.internal.network;

import com.milatro.network.protocol.message.MessageType;
import com.milatro.network.protocol.message.ServerMessage;

/**
 * While running, writes a keep-alive through the current socketClient each interval, so that an
 * idle link is not dropped on the way.
 */
public class KeepAliveThread extends Thread {
    public static final long INTERVAL_MS = 30000;

    public volatile boolean running;
    public volatile SocketClient socketClient;

    public KeepAliveThread() {
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        // running is set before the thread starts, so the loop in run does not exit at once.
        this.running = true;
        super.start();
    }

    @Override
    public void run() {
        while (this.running) {
            try {
                // The first ping goes out 30000 ms after start, never immediately.
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            // Read once, so the open check and the send use the same socket even if socketClient
            // is replaced in between.
            SocketClient socket = this.socketClient;
            // running is checked again after the sleep, so clearing it during the wait stops the
            // next send.
            if (this.running && socket != null && socket.isOpen()) {
                socket.send(new ServerMessage(MessageType.PING));
            }
        }
    }
}
