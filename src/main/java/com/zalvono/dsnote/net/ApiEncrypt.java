/*
 * Wraps the SYNO.API.Encryption web API, which has a single getinfo method and accepts only
 * version 1. call sends the request prepared through the ApiRequest base and decodes the UTF-8
 * JSON reply into the given class with Gson. It returns null when the JSON cannot be parsed and
 * closes the reader in every case.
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

public class ApiEncrypt extends ApiRequest {
	public static final String NAME = "SYNO.API.Encryption";
	public static final int VERSION = 1;

	public enum Method implements com.zalvono.dsnote.net.ApiRequest.Method {
		/**
		 * The enum refers to SZ_GET_INFO, which is declared below. As a compile-time String
		 * constant, it is already set when the enum is initialized.
		 */
		GET_INFO(SZ_GET_INFO);

		private final String value;

		Method(String s) {
			value = s;
		}

		@Override
		public String toString() { return value; }
	}

	public static final String SZ_GET_INFO = "getinfo";
	private static final String TAG = ApiEncrypt.class.getSimpleName();

	public ApiEncrypt(Context appContext) {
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
			// The API name and version come from the base class's fields.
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
