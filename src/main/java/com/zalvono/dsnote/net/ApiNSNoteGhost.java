/*
 * Issues the ghost-note create request at version 2 alone and decodes its UTF-8 JSON reply with
 * Gson into the caller's class, returning null after logging a parse failure. toString renders the
 * request as the connect URL from mWebapi followed by the mParams pairs joined as a query string.
 * It returns null when the URL cannot be built.
 */
package com.zalvono.dsnote.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.zalvono.dsnote.exceptions.NoApiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import kotlin.Pair;

public class ApiNSNoteGhost extends ApiRequest {
    private static final String TAG = ApiNSNoteGhost.class.getSimpleName();

    public static final String NAME = "SYNO.NoteStation.Note.Ghost";
    /**
     * The lowest and only supported version is 2, and there is no version 1 constant.
     */
    public static final int VERSION = 2;

    public static final String SZ_CREATE = "create";

    public enum Method implements ApiRequest.Method {
        CREATE(SZ_CREATE),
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

    public ApiNSNoteGhost(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        return new int[]{VERSION};
    }

    @Override
    public <Result> Result call(Class<Result> resultClass) throws IOException {
        InputStream inputStream = null;
        JsonReader jsonReader = null;

        try {
            inputStream = doRequest(mApiName, mVersion);
            jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            // Closing the reader in finally closes the underlying stream too, whether parsing
            // succeeds or fails.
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
        return null;
    }

    @Override
    public String toString() {
        try {
            // Throws NoApiException or MalformedURLException if the connect URL cannot be built.
            // Both are logged below, and toString then returns null.
            final String path = mWebapi.getConnectURL(mApiName).toExternalForm();
            // URL String + ? + params
            final StringBuilder paramStringBuilder = new StringBuilder();
            for (Pair<String, String> pair : mParams) {
                String key = pair.getFirst();
                String value = pair.getSecond();
                // The separator goes before every pair except the first, so the pairs (a, 1) and
                // (b, 2) give "a=1&b=2". An empty mParams leaves the result as "<url>?".
                if (paramStringBuilder.length() != 0) {
                    paramStringBuilder.append('&');
                }
                // No encoding is applied to keys or values at this point.
                paramStringBuilder.append(key).append('=').append(value);
            }

            return path + "?" + paramStringBuilder.toString();
        } catch (NoApiException e) {
            Log.e(TAG, "NoApiException:", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException:", e);
        }

        return null;
    }
}
