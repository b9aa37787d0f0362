/*
 * Queries the server's API info endpoint at version 1. call sends the request through the
 * inherited doRequest using mApiName and mVersion, reads the reply as UTF-8 JSON, and maps it onto
 * the caller's result class with Gson. Malformed or mismatched JSON is logged and yields null,
 * while other I/O failures propagate to the caller.
 */
package com.zalvono.dsnote.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ApiInfo extends ApiRequest {
    private static final String TAG = ApiInfo.class.getSimpleName();

    public static final String NAME = "SYNO.API.Info";
    public static final int VERSION = 1;

    public static final String SZ_QUERY = "query";
    public static final String SZ_ALL = "all";

    /**
     * QUERY's toString gives the method string "query".
     */
    public enum Method implements ApiRequest.Method {
        QUERY(SZ_QUERY),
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

    public ApiInfo(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        return new int[]{VERSION};
    }

    @Override
    public <Result> Result call(Class<Result> resultClass) throws IOException {
        InputStream inputStream = null;
        JsonReader jsonReader = null;

        try {
            inputStream = doRequest(mApiName, mVersion);
            jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            // Closing the JsonReader in finally also closes the InputStreamReader and the stream
            // from doRequest. If doRequest throws, the reader is still null and nothing is closed
            // here.
            return (new Gson()).fromJson(jsonReader, resultClass);
        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: ", e);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: ", e);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
        return null;
    }
}
