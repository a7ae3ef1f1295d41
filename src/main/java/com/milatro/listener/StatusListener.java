/*
 * Callback pair that reports whether one request, such as a DTMF send or a transfer, succeeded.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Hears the result of one request: onSuccess, or onError with the server's code.
 */
public interface StatusListener {
    void onSuccess();

    void onError(MilatroError error);
}
