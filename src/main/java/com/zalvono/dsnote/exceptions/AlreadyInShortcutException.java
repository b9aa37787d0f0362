/*
 * A checked IOException with no message, cause or extra fields.
 */
package com.zalvono.dsnote.exceptions;

import java.io.IOException;

public class AlreadyInShortcutException extends IOException {
    private static final long serialVersionUID = -3492359811128457478L;
}
