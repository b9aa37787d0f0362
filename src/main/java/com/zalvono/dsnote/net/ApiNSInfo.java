/*
 * Fetches note service info in the same way as the other request classes. call issues doRequest
 * with the inherited mApiName and mVersion, decodes the UTF-8 body with Gson into resultClass, and
 * returns null after logging when the JSON is malformed or does not fit. The reader is closed
 * through IOUtils.closeSilently rather than a direct close.
 */
package com.zalvono.dsnote.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.zalvono.sylib.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ApiNSInfo extends ApiRequest {
    private static final String TAG = ApiNSInfo.class.getSimpleName();

    public static final String NAME = "SYNO.NoteStation.Info";
    public static final int VERSION = 1;

    public static final int VERSION_2_ALLOW_SHARE = 2;
    public static final int VERSION_3_PRECISE_SEARCH = 3;

    public static final String SZ_GET = "get";

    public enum Method implements ApiRequest.Method {
        GET(SZ_GET),
        ;
        private final String value;

        Method(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ApiNSInfo(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        // Lists versions 1, 2 and 3 (VERSION, VERSION_2_ALLOW_SHARE and VERSION_3_PRECISE_SEARCH)
        // as supported.
        return new int[]{VERSION, VERSION_2_ALLOW_SHARE, VERSION_3_PRECISE_SEARCH};
    }

    @Override
    public <Result> Result call(Class<Result> resultClass) throws IOException {
        InputStream inputStream = null;
        JsonReader jsonReader = null;

        try {
            inputStream = doRequest(mApiName, mVersion);
            jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            // A JsonSyntaxException from Gson is unchecked, so only the catch below keeps it from
            // escaping. Other IOExceptions from doRequest still reach the caller.
            return (new Gson()).fromJson(jsonReader, resultClass);
        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: ", e);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: ", e);
        } finally {
            IOUtils.closeSilently(jsonReader);
        }
        return null;
    }
}
