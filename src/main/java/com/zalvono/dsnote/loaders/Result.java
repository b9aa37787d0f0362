/*
 * Holds either a loader's value or an exception, each set by its own constructor. isSuccess only
 * tests whether the value is non-null and ignores the exception field.
 */
package com.zalvono.dsnote.loaders;

public class Result<T> {

    private T mResult;
    private Exception mException;

    public Result(T result) {
        mResult = result;
    }

    public Result(Exception exception) {
        mException = exception;
    }

    public T getResult() {
        return mResult;
    }

    public boolean isSuccess() {
        return mResult != null;
    }

    public boolean hasException() {
        return mException != null;
    }

    public Exception getException() {
        return mException;
    }
}
