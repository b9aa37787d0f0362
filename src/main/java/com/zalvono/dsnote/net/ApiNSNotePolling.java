/*
 * Describes one remote API by a dotted name, a single supported version 1 and six method strings,
 * and performs requests against it. call() gets the response stream from the inherited doRequest,
 * passing the inherited mApiName and mVersion fields. It reads that stream as UTF-8 JSON and lets
 * Gson build an instance of the caller's class. Malformed or ill-typed JSON is logged and becomes
 * a null result, while other I/O failures reach the caller.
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

public class ApiNSNotePolling extends ApiRequest {
    public static final String NAME = "SYNO.NoteStation.Note.Polling";
    public static final int VERSION = 1;

    private static final String TAG = ApiNSNotePolling.class.getSimpleName();

    /**
     * Each constant's toString gives its lowercase wire string, so SET_STATUS prints as
     * "set_status" rather than its enum name.
     */
    public enum Method implements ApiRequest.Method {
        SET(SZ_SET),
        SET_STATUS(SZ_SET_STATUS),
        SET_STOP(SZ_SET_STOP),
        COPY(SZ_COPY),
        COPY_STATUS(SZ_COPY_STATUS),
        COPY_STOP(SZ_COPY_STOP);

        private final String value;
        Method(String value) {this.value = value;}

        public String toString() {return value;}
    }

    public static final String SZ_SET        = "set";
    public static final String SZ_SET_STATUS = "set_status";
    public static final String SZ_SET_STOP   = "set_stop";
    public static final String SZ_COPY       = "copy";
    public static final String SZ_COPY_STATUS= "copy_status";
    public static final String SZ_COPY_STOP  = "copy_stop";

    public ApiNSNotePolling(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        return new int[]{VERSION};
    }

    @Override
    public <Result> Result call(Class<Result> classOfResult) throws IOException {
        InputStream inputStream;
        JsonReader reader = null;

        try {
            inputStream = doRequest(mApiName, mVersion);
            reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            // A fresh Gson is built on every call, and the returned object has the type chosen by
            // classOfResult.
            return gson.fromJson(reader, classOfResult);

        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: ", e);
            return null;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: ", e);
            return null;
        } finally {
            if (reader != null) reader.close();
        }
    }
}
