/*
 * Wraps the note requests at versions 1 to 4. call(Class) sends the request through the inherited
 * doRequest and decodes the UTF-8 JSON reply with Gson, returning null when parsing fails. call()
 * instead hands back the raw stream from doRequest. toString rebuilds the request as a URL from
 * mWebapi's connect URL plus the accumulated mParams pairs.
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

public class ApiNSNote extends ApiRequest {
    private static final String TAG = ApiNSNote.class.getSimpleName();

    public static final String NAME = "SYNO.NoteStation.Note";
    public static final int VERSION = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3_SMART = 3;
    public static final int VERSION_4_ATTACH_SEARCH = 4;

    public static final String SZ_LIST = "list";
    public static final String SZ_CREATE = "create";
    public static final String SZ_DELETE = "delete";
    public static final String SZ_RESTORE = "restore";
    public static final String SZ_SET = "set";
    public static final String SZ_GET = "get";
    public static final String SZ_COPY = "copy";
    public static final String SZ_DOWNLOAD = "download";
    public static final String SZ_GET_ATTACHMENT_TEXT = "get_attachment_text";

    /**
     * Each constant's toString is its method string, so GET_ATTACHMENT_TEXT gives
     * "get_attachment_text".
     */
    public enum Method implements ApiRequest.Method {
        LIST(SZ_LIST),
        CREATE(SZ_CREATE),
        DELETE(SZ_DELETE),
        RESTORE(SZ_RESTORE),
        SET(SZ_SET),
        GET(SZ_GET),
        COPY(SZ_COPY),
        DOWNLOAD(SZ_DOWNLOAD),
        GET_ATTACHMENT_TEXT(SZ_GET_ATTACHMENT_TEXT),;
        private final String value;

        Method(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ApiNSNote(Context context) {
        super(context);
    }


    @Override
    protected int[] provideSupportedVersion() {
        // All four versions are listed as supported, from VERSION (1) up to
        // VERSION_4_ATTACH_SEARCH (4).
        return new int[]{VERSION, VERSION_2, VERSION_3_SMART, VERSION_4_ATTACH_SEARCH};
    }

    @Override
    public <Result> Result call(Class<Result> resultClass) throws IOException {
        InputStream inputStream = null;
        JsonReader jsonReader = null;

        try {
            inputStream = doRequest(mApiName, mVersion);
            jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            // Parse failures are logged and fall through to return null, so callers must check for
            // null. The finally block closes the reader, and with it the response stream.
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

    /**
     * Return InputStream with low level connection. User is expected to invoke InputStream.close()
     * after using.
     */
    public InputStream call() throws IOException {
        // Skips JSON parsing entirely and returns the stream from doRequest unchanged.
        return doRequest(mApiName, mVersion);
    }

    @Override
    public String toString() {
        try {
            // Asks mWebapi for the connect URL of this API. A NoApiException or a malformed URL
            // lands in the catches below and makes toString return null.
            final String path = mWebapi.getConnectURL(mApiName).toExternalForm();
            // URL String + ? + params
            final StringBuilder paramStringBuilder = new StringBuilder();
            for (Pair<String, String> pair : mParams) {
                String key = pair.getFirst();
                String value = pair.getSecond();
                // Adds '&' only between pairs, so no separator leads. For the pairs (method, get)
                // and (version, 4), the result is "method=get&version=4".
                if (paramStringBuilder.length() != 0) {
                    paramStringBuilder.append('&');
                }
                // Keys and values are appended as they are, with no encoding step here.
                paramStringBuilder.append(key).append('=').append(value);
            }

            // With no params the result still ends in "?", giving "<url>?".
            return path + "?" + paramStringBuilder.toString();
        } catch (NoApiException e) {
            Log.e(TAG, "NoApiException:", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException:", e);
        }

        return null;
    }
}
