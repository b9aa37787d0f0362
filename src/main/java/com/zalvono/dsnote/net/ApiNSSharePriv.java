/*
 * Binds the SYNO.NoteStation.Share.Priv API to the ApiRequest base with a single list method and
 * two accepted versions; call runs the request through doRequest using the inherited mApiName and
 * mVersion, decodes the body as UTF-8 JSON with Gson into the requested class, and returns null
 * when that JSON cannot be parsed.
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

public class ApiNSSharePriv extends ApiRequest {

    public static final String NAME = "SYNO.NoteStation.Share.Priv";
    public static final String SZ_LIST = "list";


    public static final int VERSION = 1;
    public static final int VERSION_2_GROUP = 2;

    private static final String TAG = ApiNSSharePriv.class.getSimpleName();

    public enum Method implements ApiRequest.Method {
        LIST(SZ_LIST);

        private final String value;
        Method(String value) { this.value = value; }
        @Override public String toString() { return value; }
    }

    public ApiNSSharePriv(Context context) {
        super(context);
    }

    @Override
    protected int[] provideSupportedVersion() {
        // Both VERSION and VERSION_2_GROUP are reported as supported; which one mVersion holds is
        // not decided in this class.
        return new int[] { VERSION , VERSION_2_GROUP};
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
            // Closing the JsonReader also closes the InputStreamReader and the response stream
            // beneath it; a failure there surfaces as IOException even after a successful parse.
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
