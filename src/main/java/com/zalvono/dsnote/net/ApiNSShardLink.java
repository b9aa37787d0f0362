/*
 * Binds the SYNO.NoteStation.Shard.Link API to the ApiRequest base: the enum offers only get,
 * provideSupportedVersion reports version 1, and call sends the request with the inherited
 * mApiName and mVersion and maps the UTF-8 JSON reply onto the caller's class with Gson.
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

public class ApiNSShardLink extends ApiRequest {

    public static final String NAME = "SYNO.NoteStation.Shard.Link";
    public static final String SZ_GET = "get";

    public static final int VERSION = 1;

    private static final String TAG = ApiNSShardLink.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        GET(SZ_GET);

        private final String value;
        Method(String value) { this.value = value; }
        @Override public String toString() { return value; }
    }

    public ApiNSShardLink(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        return new int[] { VERSION };
    }

    @Override
    public <Result> Result call(Class<Result> classResult) throws IOException {
        // Declared before the try so the finally block can close it; it stays null if doRequest
        // throws, so no close is attempted.
        JsonReader jsonReader = null;
        try {
            InputStream is = doRequest(mApiName, mVersion);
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
