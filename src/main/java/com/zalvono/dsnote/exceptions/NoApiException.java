/*
 * An IOException whose message is the given text prefixed by a phrase chosen from its
 * NoApiErrType.
 */
package com.zalvono.dsnote.exceptions;

import java.io.IOException;

public class NoApiException extends IOException {
    private static final long serialVersionUID = -2465443102931133067L;

    public NoApiException(NoApiErrType errType, String message) {
        super(getErrorPrefix(errType) + message);
    }

    /**
     * For example, NO_SUCH_METHOD with "get" yields "Unsupported API method: get"; a null type
     * throws NullPointerException at the switch.
     */
    private static String getErrorPrefix(NoApiErrType errType) {
        switch (errType) {
            case NO_SUCH_API:
                return "Unsupported API name: ";
            case NO_SUCH_METHOD:
                return "Unsupported API method: ";
            case NO_SUPPORT_VERSION:
                return "Unsupported API version: ";
        }
        // Java requires this return after the switch even though the switch covers every constant.
        return "";
    }

    public enum NoApiErrType {
        NO_SUCH_API, NO_SUCH_METHOD, NO_SUPPORT_VERSION
    }
}
