/*
 * Batches several API calls into one SYNO.Entry.Request request. Callers add each sub-request as a
 * JsonObject with addCompound and then call call. call serializes the collected list into the
 * compound parameter, sets stop_when_error to false, sends the request through the ApiRequest base
 * and parses the UTF-8 JSON reply into the requested class with Gson.
 */
package com.zalvono.dsnote.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ApiEntryRequest extends ApiRequest {
	public static final String NAME = "SYNO.Entry.Request";
	public static final int VERSION = 1;
	public enum Method implements com.zalvono.dsnote.net.ApiRequest.Method {
		REQUEST(SZ_REQUEST);

		private final String value;

		Method(String s) {
			value = s;
		}

		@Override
		public String toString() { return value; }
	}

	public static final String SZ_REQUEST = "request";
	public static final String SZ_COMPOUND = "compound";
	public static final String SZ_STOP_WHEN_ERROR = "stop_when_error";
	private static final String TAG = ApiEntryRequest.class.getSimpleName();

	/**
	 * Sub-requests keep their insertion order, which is the order they are written into the
	 * compound parameter.
	 */
	private List<JsonObject> mCompound = new ArrayList<>();

	/**
	 * Duplicates are added again rather than merged.
	 */
	public void addCompound(JsonObject api) {
		if (mCompound == null) {
			mCompound = new ArrayList<>();
		}
		mCompound.add(api);
	}

	public ApiEntryRequest(Context appContext) {
		super(appContext);
	}

	@Override
	protected int[] provideSupportedVersion() {
		return new int[]{1};
	}

	@Override
	public <Result> Result call(Class<Result> classOfT) throws IOException {
		Result result;
		JsonReader reader = null;

		try {
			// default setting
			putParam(SZ_STOP_WHEN_ERROR, Boolean.toString(false));

			// convert request to string
			final String compound_str = new Gson().toJson(mCompound);
			putParam(SZ_COMPOUND, compound_str);

			// Both parameters must be set before this line, because doRequest sends whatever the
			// base class holds at that moment.
			InputStream response = doRequest(mApiName, mVersion);
			reader = new JsonReader(new InputStreamReader(response, StandardCharsets.UTF_8));
			Gson gson = new Gson();
			result = gson.fromJson(reader, classOfT);
		} catch (MalformedJsonException e) {
			Log.e(TAG, "MalformedJsonException: ", e);
			result = null;
		} catch (JsonSyntaxException e) {
			Log.e(TAG, "JsonSyntaxException: ", e);
			result = null;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return result;
	}
}
