/*
 * Wraps a named remote API for per-user permissions with set and delete methods at version 1.
 * call() takes the response stream that the inherited doRequest supplies for the inherited
 * mApiName and mVersion. Gson reads that stream as UTF-8 JSON into an object of the caller's
 * class. A MalformedJsonException or JsonSyntaxException is logged and produces null, and the
 * reader is closed on every path where it was created.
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

public class ApiNSPermissionUser extends ApiRequest {
    public static final String NAME = "SYNO.NoteStation.Permission.User";
    public static final int VERSION = 1;

    /**
     * TAG is "ApiNSPermissionUser", the simple class name, used on the error log lines.
     */
    private static final String TAG = ApiNSPermissionUser.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        SET(SZ_SET),
        DELETE(SZ_DELETE);

        private final String value;
        Method(String value) {this.value = value;}

        public String toString() {return value;}
    }

    public static final String SZ_SET = "set";
    public static final String SZ_DELETE = "delete";

    public ApiNSPermissionUser(Context context) {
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
            // The method returns from inside try, so finally still closes the reader before the
            // value reaches the caller.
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
