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

public class ApiNSTodo extends ApiRequest {

    public static final String NAME = "SYNO.NoteStation.Todo";
    public static final String SZ_LIST = "list";
    public static final String SZ_CREATE = "create";
    public static final String SZ_GET = "get";
    public static final String SZ_SET = "set";
    public static final String SZ_DELETE = "delete";

    public static final int VERSION = 1;
    /**
     * VERSION_2_SUBTASK is only listed in provideSupportedVersion; nothing else in this class
     * reads it.
     */
    public static final int VERSION_2_SUBTASK = 2;
    private static final String TAG = ApiNSTodo.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        LIST(SZ_LIST),
        CREATE(SZ_CREATE),
        GET(SZ_GET),
        SET(SZ_SET),
        DELETE(SZ_DELETE);

        private final String value;
        Method(String value) { this.value = value; }
        @Override public String toString() { return value; }
    }

    public ApiNSTodo(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        return new int[] { VERSION , VERSION_2_SUBTASK};
    }

    @Override
    public <Result>  Result call(Class<Result> classResult) throws IOException {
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
