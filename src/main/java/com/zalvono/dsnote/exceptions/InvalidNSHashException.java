/*
 * An IOException for an invalid NS hash, holding only the given message.
 */
package com.zalvono.dsnote.exceptions;

import java.io.IOException;

public class InvalidNSHashException extends IOException {

    private static final long serialVersionUID = -2465443102931133067L;

    public InvalidNSHashException(String message) {
        super(message);
    }

}
