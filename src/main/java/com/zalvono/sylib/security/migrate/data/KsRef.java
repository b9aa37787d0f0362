/*
 * Holds one value that a called method sets and its caller reads afterwards, as decryptAsString
 * does with its deprecated flag.
 */
package com.zalvono.sylib.security.migrate.data;

/**
 * A mutable out-parameter: a method fills it in, the caller reads it afterwards. It starts empty
 * (isNull) until set.
 */
public class KsRef<T> {
    private T mValue;

    /**
     * Same as new KsRef<Boolean>(); the value starts null.
     */
    public static KsRef<Boolean> newBoolean() {
        return new KsRef<>();
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }

    public boolean isNull() {
        return mValue == null;
    }
}
