/*
 * Wraps a named remote permission API exposing only the set method at version 1. call() fetches
 * the response with the inherited doRequest and reads it as UTF-8 JSON. Gson fills an object of
 * the class the caller supplies. Parse failures are logged and produce null rather than an
 * exception.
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

public class ApiNSPermission extends ApiRequest {
    public static final String NAME = "SYNO.NoteStation.Permission";
    public static final int VERSION = 1;

    private static final String TAG = ApiNSPermission.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        /**
         * SET is the sole constant, and its toString is "set", the string this enum exists to
         * supply.
         */
        SET(SZ_SET);

        private final String value;
        Method(String value) {this.value = value;}

        public String toString() {return value;}
    }

    public static final String SZ_SET = "set";

    public ApiNSPermission(Context context) {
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
            // The charset is fixed to UTF-8 rather than left to the platform default.
            reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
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
