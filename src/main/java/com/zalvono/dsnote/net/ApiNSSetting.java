/*
 * Wraps a named remote settings API offering init and get, declaring versions 1 and 2. call()
 * issues the request through the inherited doRequest with the inherited name and version fields.
 * Gson turns the UTF-8 JSON reply into an instance of the requested class. On malformed or
 * ill-typed JSON it logs and returns null, and the reader is closed in every case where it was
 * opened.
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

public class ApiNSSetting extends ApiRequest {
    public static final String NAME = "SYNO.NoteStation.Setting";
    public static final int VERSION = 1;
    public static final int VERSION_2_ATTACH_SEARCH = 2;

    private static final String TAG = ApiNSSetting.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        INIT(SZ_INIT),
        GET(SZ_GET);

        private final String value;
        Method(String value) {this.value = value;}

        public String toString() {return value;}
    }

    public static final String SZ_INIT = "init";
    public static final String SZ_GET = "get";

    public ApiNSSetting(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        // Declares 1 and 2 in that order; the class-qualified names are the same VERSION and
        // VERSION_2_ATTACH_SEARCH fields declared above.
        return new int[]{ApiNSSetting.VERSION, ApiNSSetting.VERSION_2_ATTACH_SEARCH};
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
            if (reader != null) reader.close();
        }
    }
}
