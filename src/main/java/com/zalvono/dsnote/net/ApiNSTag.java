/*
 * Binds the SYNO.NoteStation.Tag API to the ApiRequest base with list, set and delete methods,
 * accepting versions 1 and 2; call sends the request with the inherited mApiName and mVersion,
 * decodes the UTF-8 JSON reply into the given class with Gson, and maps parse errors to null.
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

public class ApiNSTag extends ApiRequest {

    public static final String NAME = "SYNO.NoteStation.Tag";
    public static final String SZ_SET   = "set";
    public static final String SZ_LIST  = "list";
    public static final String SZ_DELETE   = "delete";

    public static final int VERSION = 1;
    public static final int VERSION_2 = 2;
    private static final String TAG = ApiNSTag.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        LIST(SZ_LIST),
        SET(SZ_SET),
        DELETE(SZ_DELETE);

        private final String value;
        Method(String value) { this.value = value; }
        @Override public String toString() { return value; }
    }

    public ApiNSTag(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        // Both VERSION and VERSION_2 are reported; the class keeps no per-version logic, so the
        // reply is parsed the same way at either version.
        return new int[] { VERSION, VERSION_2 };
    }

    @Override
    public <Result> Result call(Class<Result> classResult) throws IOException {
        JsonReader jsonReader = null;
        try {
            InputStream is = doRequest(mApiName, mVersion);
            jsonReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            // A new Gson per call keeps no state between requests; the result type comes only from
            // classResult.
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
