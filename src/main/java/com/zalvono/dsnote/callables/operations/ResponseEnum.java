/*
 * Outcome kinds for note operations: success, a continue signal, and distinct error cases.
 */
package com.zalvono.dsnote.callables.operations;

public enum ResponseEnum {
    SUCCESS,
    ERROR_BLOCK,
    ERROR_IGNORE,
    ERROR_SET_CONFLICT,
    ERROR_COPY_NO_DEST_NOTEBOOK,
    ERROR_COPY_NO_SOURCE,
    ERROR_MOVE,
    CONTINUE
}
