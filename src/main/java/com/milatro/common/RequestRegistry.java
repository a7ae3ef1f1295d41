/*
 * Process-wide request ids and reply listeners. next pre-increments requestCounter under lock and
 * returns 1, 2, 3 and so on. Code that increments the counter directly must hold the same lock.
 */
package com.milatro.common;

import com.milatro.listener.StatusListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Request ids, shared by every client: requestCounter is taken under lock, and a request's
 * listener waits in listeners under its id until the reply comes.
 */
public final class RequestRegistry {
    public static final Object lock = new Object();
    public static int requestCounter;
    public static final ConcurrentHashMap<Integer, StatusListener> listeners = new ConcurrentHashMap<>();
    public static int pendingCallCount;

    public static int next() {
        synchronized (lock) {
            return ++requestCounter;
        }
    }
}
