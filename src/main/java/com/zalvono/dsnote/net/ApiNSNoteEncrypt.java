/*
 * Sends note encryption requests (create, check, delete) at version 1 only and decodes the UTF-8
 * JSON reply into the caller's result class with Gson. The request goes through the inherited
 * doRequest with mApiName and mVersion. Malformed or mismatched JSON is logged and gives null,
 * while other I/O errors propagate.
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

public class ApiNSNoteEncrypt extends ApiRequest {
    private static final String TAG = ApiNSNoteEncrypt.class.getSimpleName();

    public static final String NAME = "SYNO.NoteStation.Note.Encrypt";
    public static final int VERSION = 1;

    public static final String SZ_CREATE = "create";
    public static final String SZ_CHECK = "check";
    public static final String SZ_DELETE = "delete";

    /**
     * toString returns the exact method string, so CHECK yields "check".
     */
    public enum Method implements ApiRequest.Method {
        CREATE(SZ_CREATE),
        CHECK(SZ_CHECK),
        DELETE(SZ_DELETE),
        ;
        private final String value;

        Method(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ApiNSNoteEncrypt(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        // Only version 1 is listed as supported.
        return new int[]{VERSION};
    }

    @Override
    public <Result> Result call(Class<Result> resultClass) throws IOException {
        InputStream inputStream = null;
        JsonReader jsonReader = null;

        try {
            inputStream = doRequest(mApiName, mVersion);
            jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            // A successful return skips the catches, but finally still closes the reader and
            // therefore the stream from doRequest.
            return (new Gson()).fromJson(jsonReader, resultClass);
        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: ", e);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: ", e);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
        // Reached only after a logged parse error.
        return null;
    }
}
