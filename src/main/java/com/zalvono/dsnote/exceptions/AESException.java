/*
 * An IOException that carries a caller-supplied action string, read back through getAction; it has
 * no message or cause.
 */
package com.zalvono.dsnote.exceptions;

import java.io.IOException;

public class AESException extends IOException {
    private static final long serialVersionUID = -3492359811128457478L;

    private final String mAction;

    public AESException(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }
}
