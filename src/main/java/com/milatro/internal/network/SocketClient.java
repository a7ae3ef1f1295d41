/*
 * Opens one connection to the signaling server on its own thread, optionally wrapping it in TLS
 * with SNI and host-name checking against serverName. It then reads frames with
 * ServerMessage.readFrom and passes each to the listener until the link ends. send() may be called
 * from other threads and writes through the same buffered stream under this object's monitor. The
 * AtomicBoolean closed lets close() run its body at most once, whichever thread calls it first.
 * run() always ends in close(), so a failed connect also reaches onClose.
 */
package com.milatro.internal.network;

import com.milatro.network.protocol.message.ServerMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One link to the signaling server, run as a thread: it connects to host on PORT, over TLS when
 * ssl is set (serverName gives the SNI name and the name the certificate must carry), then hands
 * each frame it reads to the listener until the link closes. The listener hears onClose once.
 */
public class SocketClient extends Thread {
    /**
     * Also passed as the peer port when TLS is layered over the socket, and used by the tests to
     * start their server.
     */
    public static final int PORT = 9443;

    public interface Listener {
        void onOpen();

        void onMessage(ServerMessage message);

        void onClose();
    }

    public final Listener listener;
    private final String host;
    private final boolean ssl;
    private final String serverName;
    /**
     * Volatile so that isOpen() on another thread sees the socket once run() has set it.
     */
    private volatile Socket socket;
    private DataOutputStream out;
    /**
     * Set by the first close(); it also ends the read loop and turns send() into a no-op.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public SocketClient(Listener listener, String host, boolean ssl, String serverName) {
        this.listener = listener;
        this.host = host;
        this.ssl = ssl;
        this.serverName = serverName;
    }

    @Override
    public void run() {
        try {
            Socket s = new Socket(this.host, PORT);
            if (this.ssl) {
                // TLS is layered over the plain socket, so the server name is given apart from
                // the address that was dialled.
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket tls = (SSLSocket) factory.createSocket(s, this.serverName, PORT, true);
                SSLParameters params = tls.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(this.serverName)));
                // The HTTPS algorithm makes the handshake check that the certificate names
                // serverName, not only that its chain is valid.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(params);
                // The handshake finishes before the output stream is created, so nothing is
                // written on a link that failed verification; a failure surfaces as an IOException
                // in the catch below.
                tls.startHandshake();
                s = tls;
            }
            // out is set before socket, under the same lock as send(), so a send that finds the
            // link open always has a stream to write to.
            synchronized (this) {
                this.out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                this.socket = s;
            }
            // close() may have run while the connect was in progress, when socket was still null
            // and could not be closed; the socket is closed here instead, and onOpen is skipped.
            if (this.closed.get()) {
                s.close();
                return;
            }
            this.listener.onOpen();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (!this.closed.get()) {
                // readFrom blocks until a whole frame arrives; a closed or broken stream throws
                // IOException, which ends the loop.
                this.listener.onMessage(ServerMessage.readFrom(in));
            }
        } catch (IOException e) {
            // An error caused by our own close() is expected, so only errors on a link still meant
            // to be open are logged.
            if (!this.closed.get()) {
                System.err.println("SocketClient: " + e);
            }
        } finally {
            // This guarantees the listener hears onClose even when the connect or handshake
            // failed.
            close();
        }
    }

    public synchronized void send(ServerMessage message) {
        if (!isOpen()) {
            return;
        }
        try {
            // A write failure closes the link, which in turn notifies the listener through
            // onClose.
            message.writeTo(this.out);
        } catch (IOException e) {
            close();
        }
    }

    public boolean isOpen() {
        return this.socket != null && !this.closed.get();
    }

    public void close() {
        // compareAndSet lets only the first caller close the socket and call onClose; later calls
        // do nothing.
        if (this.closed.compareAndSet(false, true)) {
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.listener.onClose();
        }
    }
}
