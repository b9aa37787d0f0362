/*
 * Describes the SYNO.API.Auth web API to the ApiRequest base, with login and logout methods and
 * four accepted versions, and parses its reply. call sends the request the base class has
 * assembled, reads the reply as UTF-8 JSON and maps it onto the requested class with Gson.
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

public class ApiAuth extends ApiRequest {
	public static final String SZ_LOGIN = "login";
	public static final String SZ_LOGOUT = "logout";

	/**
	 * Each constant's toString gives the method name that is sent to the server.
	 */
	public enum Method implements com.zalvono.dsnote.net.ApiRequest.Method {
		LOGIN(SZ_LOGIN),
		LOGOUT(SZ_LOGOUT);

		private final String value;

		Method(String s) {
			value = s;
		}

		@Override
		public String toString() { return value; }
	}

	public static final String NAME = "SYNO.API.Auth";
	public static final int VERSION = 1;
	public static final int VERSION_4_PORTAL = 4;
	public static final int VERSION_5_OTP_ENFORCED = 5;
	public static final int VERSION_6_OTP_DID = 6;

	private static final String TAG = ApiAuth.class.getSimpleName();

	public ApiAuth(Context appContext) {
		super(appContext);
	}

	@Override
	protected int[] provideSupportedVersion() {
		// Versions 1, 4, 5 and 6 are accepted; versions 2 and 3 are not listed.
		return new int[]{VERSION, VERSION_4_PORTAL, VERSION_5_OTP_ENFORCED, VERSION_6_OTP_DID};
	}

	@Override
	public <Result> Result call(Class<Result> classOfT) throws IOException {
		Result result;
		JsonReader reader = null;

		try {
			// doRequest uses the API name and version held by the base class. Its IOException
			// passes straight to the caller.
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
			// The reader is closed whether or not parsing succeeded. It is null only when
			// doRequest threw before the reader was built.
			if (reader != null) {
				reader.close();
			}
		}
		return result;
	}
}
