/*
 * Turns an API value object into an exception when the object is missing or carries an error code.
 */
package com.zalvono.dsnote.utils;

import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class VoUtils {

    /**
     * Check if Vo is object of error.
     * @param vo The Vo object extends from BasicVo
     * @param <T> The type extends from BasicVo
     * @throws IOException IO exception with API request error code
     */
    public static <T extends BasicVo> void assertNotError(T vo)
            throws IOException
    {
        // A null object raises a plain IOException. Otherwise, whatever
        // ApiRequest.ErrorCode.fromErrorCode builds from the error code is thrown. A null error
        // means success and the method returns normally.
        if (vo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo errorCodeVo = vo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }
    }
}
