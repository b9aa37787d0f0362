/*
 * Closing helper for finally blocks, where a failed close must not replace the result or exception
 * already produced.
 */
package com.zalvono.sylib.util;

public class IOUtils {

    /**
     * Closes the given stream, reader, cursor or other resource, ignoring null and any exception
     * thrown while closing.
     */
    public static void closeSilently(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
