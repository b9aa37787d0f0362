/*
 * Wraps a named remote API that offers the get, list and restore methods at version 1 only. call()
 * requests it through the inherited doRequest with the inherited name and version fields. Gson
 * then decodes the UTF-8 JSON body into whatever class the caller passes. The method returns null
 * when parsing fails, so callers must check for null before use.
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

public class ApiNSNoteVersion extends ApiRequest {
    public static final String NAME = "SYNO.NoteStation.Note.Version";
    public static final int VERSION = 1;

    private static final String TAG = ApiNSNoteVersion.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        GET(SZ_GET),
        LIST(SZ_LIST),
        RESTORE(SZ_RESTORE);

        private final String value;
        Method(String value) {this.value = value;}

        /**
         * Returns the wire string: RESTORE gives "restore", which differs from name().
         */
        public String toString() {return value;}
    }

    public static final String SZ_GET = "get";
    public static final String SZ_LIST = "list";
    public static final String SZ_RESTORE = "restore";

    public ApiNSNoteVersion(Context context) {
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
            return gson.fromJson(reader, classOfResult);

        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: ", e);
            return null;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: ", e);
            return null;
        } finally {
            // Closing the JsonReader also closes the wrapped reader and the response stream; when
            // doRequest throws, reader is still null and nothing is closed here.
            if (reader != null) reader.close();
        }
    }
}
