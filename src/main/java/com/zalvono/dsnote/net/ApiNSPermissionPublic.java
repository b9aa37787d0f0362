/*
 * Wraps a named remote API for public permissions with set and delete methods, version 1 only. Its
 * one operation, call(), pulls the response stream from the inherited doRequest and decodes it as
 * UTF-8. A new Gson instance then deserialises it into the caller's class. Decoding errors are
 * logged, tagged with the class's simple name, and come back as null.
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

public class ApiNSPermissionPublic extends ApiRequest {
    public static final String NAME = "SYNO.NoteStation.Permission.Public";
    public static final int VERSION = 1;

    private static final String TAG = ApiNSPermissionPublic.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        SET(SZ_SET),
        DELETE(SZ_DELETE);

        private final String value;
        Method(String value) {this.value = value;}

        public String toString() {return value;}
    }

    public static final String SZ_SET = "set";
    public static final String SZ_DELETE = "delete";

    public ApiNSPermissionPublic(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        // A new array is built on each call, so no caller shares or alters a stored one.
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
            return gson.fromJson(reader, classOfResult);

        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: ", e);
            return null;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: ", e);
            return null;
        } finally {
            // The null check covers doRequest throwing before the reader exists.
            if (reader != null) reader.close();
        }
    }
}
