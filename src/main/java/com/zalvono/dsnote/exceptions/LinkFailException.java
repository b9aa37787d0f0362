/*
 * An unchecked exception whose message is always "Link fail".
 */
package com.zalvono.dsnote.exceptions;

public class LinkFailException extends RuntimeException {
    public LinkFailException() {
        super("Link fail");
    }
}
