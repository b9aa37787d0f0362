/*
 * Binds the SYNO.NoteStation.Smart API to the ApiRequest base with create, list, set, delete and
 * get methods and version 1; call performs the request with the inherited mApiName and mVersion,
 * reads the reply as UTF-8 JSON, and lets Gson build the caller's result type, logging and
 * returning null on unreadable JSON.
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

public class ApiNSSmart extends ApiRequest {

    public static final String NAME = "SYNO.NoteStation.Smart";
    public static final String SZ_CREATE = "create";
    public static final String SZ_LIST = "list";
    public static final String SZ_SET = "set";
    public static final String SZ_DELETE = "delete";
    public static final String SZ_GET = "get";

    public static final int VERSION = 1;

    private static final String TAG = ApiNSSmart.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        CREATE(SZ_CREATE),
        LIST(SZ_LIST),
        SET(SZ_SET),
        DELETE(SZ_DELETE),
        GET(SZ_GET);

        private final String value;
        Method(String value) { this.value = value; }
        @Override public String toString() { return value; }
    }

    public ApiNSSmart(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        return new int[] { VERSION };
    }

    @Override
    public <Result> Result call(Class<Result> classResult) throws IOException {
        JsonReader jsonReader = null;
        try {
            InputStream is = doRequest(mApiName, mVersion);
            // UTF-8 is fixed here rather than taken from the platform default charset, so decoding
            // does not depend on device settings.
            jsonReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            return gson.fromJson(jsonReader, classResult);
        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: ", e);
            return null;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: ", e);
            return null;
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
