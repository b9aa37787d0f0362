/*
 * Binds the SYNO.NoteStation.Shortcut API to the ApiRequest base, exposing list, set and delete
 * through its Method enum and version 1 only; call issues the request with the inherited mApiName
 * and mVersion and turns the UTF-8 JSON reply into an instance of the given class via Gson.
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

public class ApiNSShortcut extends ApiRequest {

    public static final String NAME = "SYNO.NoteStation.Shortcut";
    public static final String SZ_LIST = "list";
    public static final String SZ_SET = "set";
    public static final String SZ_DELETE = "delete";

    public static final int VERSION = 1;
    private static final String TAG = ApiNSShortcut.class.getSimpleName();

    /**
     * toString returns the SZ_ string, not the constant name, so SET becomes "set" wherever the
     * method is turned into text.
     */
    public enum Method implements ApiRequest.Method {
        LIST(SZ_LIST),
        SET(SZ_SET),
        DELETE(SZ_DELETE);

        private final String value;
        Method(String value) { this.value = value; }
        @Override public String toString() { return value; }
    }

    public ApiNSShortcut(Context context) {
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
