/*
 * Immutable code and message pair. toString joins them, so code -1 with "MilatroClient not
 * connected." prints "-1: MilatroClient not connected."
 */
package com.milatro.exception;

/**
 * An error reported to a listener: a code and a text that explains it.
 */
public class MilatroError {
    public final int code;
    public final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return this.code + ": " + this.message;
    }
}
