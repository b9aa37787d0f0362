/*
 * An IOException for an incomplete download, built from a message, a message and a cause, or a
 * cause alone.
 */
package com.zalvono.dsnote.exceptions;

import java.io.IOException;

public class DownloadIncompleteException extends IOException {
    private static final long serialVersionUID = -123418695948969840L;

    public DownloadIncompleteException(String message) {
        super(message);
    }

    public DownloadIncompleteException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public DownloadIncompleteException(Throwable cause) {
        // With only a cause, the message is the cause's toString(), or null when no cause is
        // given; initCause then records the cause.
        super(cause == null ? null : cause.toString());
        initCause(cause);
    }
}
