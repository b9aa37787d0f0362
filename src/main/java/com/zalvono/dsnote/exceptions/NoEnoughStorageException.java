/*
 * An IOException for insufficient storage, built from a message, a message and a cause, or a cause
 * whose toString() becomes the message.
 */
package com.zalvono.dsnote.exceptions;

import java.io.IOException;

public class NoEnoughStorageException extends IOException {
    private static final long serialVersionUID = -7887396095926071658L;

    public NoEnoughStorageException(String message) {
        super(message);
    }

    public NoEnoughStorageException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public NoEnoughStorageException(Throwable cause) {
        // A null cause gives a null message.
        super(cause == null ? null : cause.toString());
        initCause(cause);
    }
}
