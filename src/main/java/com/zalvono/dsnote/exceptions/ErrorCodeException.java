/*
 * An IOException carrying an ApiRequest.ErrorCode, a flag for whether to show contact support, and
 * a Bundle of extra data that the thrower can add to.
 */
package com.zalvono.dsnote.exceptions;

import android.os.Bundle;

import com.zalvono.dsnote.net.ApiRequest;

import java.io.IOException;

public class ErrorCodeException extends IOException {
    private static final long serialVersionUID = -2362300045814750070L;

    private final ApiRequest.ErrorCode mCode;
    private final Bundle mData;

    private boolean mShowContactSupport;

    public ErrorCodeException(ApiRequest.ErrorCode code) {
        // Without the flag, contact support defaults to off.
        this(code, false);
    }

    public ErrorCodeException(ApiRequest.ErrorCode code, boolean needContactSupport) {
        mData = new Bundle();
        mCode = code;
        mShowContactSupport = needContactSupport;
    }

    public ApiRequest.ErrorCode getCode() {
        return mCode;
    }

    public boolean isNeedContactSupport() {
        return mShowContactSupport;
    }

    /**
     * Null is ignored; otherwise keys are merged with putAll, so a repeated key overwrites the
     * earlier value.
     */
    public void addData(Bundle data) {
        if (data != null) {
            mData.putAll(data);
        }
    }

    /**
     * Returns the held Bundle itself, so changes made by the caller show up in later calls.
     */
    public Bundle getData() {
        return mData;
    }

    public void removeFromData(String key) {
        mData.remove(key);
    }
}
