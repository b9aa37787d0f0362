/*
 * Wraps a named remote API for notebooks with list, create, delete, set and get methods, declaring
 * two versions, 1 and 2. Requests go through the inherited doRequest using the inherited mApiName
 * and mVersion. Gson maps the UTF-8 JSON answer onto the caller's class. JSON that cannot be
 * parsed or bound is logged under TAG and yields null, and other IOExceptions propagate after the
 * reader is closed.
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

public class ApiNSNotebook extends ApiRequest {
    public static final String NAME = "SYNO.NoteStation.Notebook";
    public static final int VERSION = 1;
    public static final int VERSION_2_STACK = 2;

    private static final String TAG = ApiNSNotebook.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        LIST(SZ_LIST),
        CREATE(SZ_CREATE),
        DELETE(SZ_DELETE),
        SET(SZ_SET),
        GET(SZ_GET);

        private final String value;
        Method(String value) {
            this.value = value;
        }
        public String toString() {
            return value;
        }
    }

    public static final String SZ_CREATE         = "create";
    public static final String SZ_DELETE         = "delete";
    public static final String SZ_GET            = "get";
    public static final String SZ_LIST           = "list";
    public static final String SZ_SET            = "set";

    public ApiNSNotebook(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        // Both versions are declared, 1 and then 2, unlike the single-version classes beside it.
        return new int[]{VERSION, VERSION_2_STACK};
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
            // This runs on success and after either caught error, so the stream is released before
            // the value or null is returned.
            if (reader != null) reader.close();
        }
    }
}
