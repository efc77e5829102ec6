/*
 * Volley request that sends a string body, optionally gzip-compressed, and turns the reply into an
 * instance of a given class with Gson, or keeps it as raw JSON text when no class is given. Volley
 * calls getHeaders and getBody to build the request and then calls parseNetworkResponse. That
 * method gunzips the bytes if they carry a gzip header and passes them to the CldHttpClient
 * response listener when one is set. It then trims the text to its outermost braces and parses it.
 * Any failure while parsing comes back as a ParseError rather than an exception.
 */
package com.belbetra.net;

import com.belbetra.log.CldLog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CldJsonClassRequest<T> extends JsonRequest<T> {

	private final Class<T> mCls;
	private final String mRequestBody;
	/**
	 * Set only by the constructor; when true the body is gzipped and the Content-Encoding header
	 * announces it.
	 */
	private boolean mIsZip = false;

	public CldJsonClassRequest(int method, String url, String requestBody,
			Class<T> cls, boolean zip, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);
		mRequestBody = requestBody;
		mIsZip = zip;
		mCls = cls;

		// Timeout of 15 000 ms, zero retries and backoff multiplier 1.0, so a slow request fails
		// once instead of being sent again.
		setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0F));
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		HashMap<String, String> headers = new HashMap<String, String>();
		if (mIsZip) {
			headers.put("Content-Encoding", "gzip");
		}
		// Always sent, so the server may reply gzipped; unZip recognises that by the leading magic
		// bytes, not by response headers.
		headers.put("Accept-Encoding", "gzip");
		return headers;

	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Data without the gzip header comes back unchanged, so plain responses pass straight
			// through.
			byte[] data = CldNetUtil.unZip(response.data);
			CldResponse.ICldNetworkResponse listener = CldHttpClient.getReponseListener();
			if (null != listener) {
				listener.onNetworkResponse(response, data);
			}

			String jsonString = new String(data, HttpHeaderParser.parseCharset(response.headers));

			// Keeps only the text from the first '{' to the last '}', so cb({"a":1}) becomes
			// {"a":1}. An empty body or text with no braces throws here and ends as a ParseError
			// in the outer catch.
			if (data[0] != '{') {
				jsonString = jsonString.substring(jsonString.indexOf("{"),
						jsonString.lastIndexOf("}") + 1);
			}

			// Unchecked cast: with a null class the caller receives the JSON string itself, so T
			// must then be String.
			T parsed = (T) jsonString;
			if (null != mCls) {
				Gson gson = new Gson();
				try {
					parsed = gson.fromJson(jsonString, mCls);
				} catch (JsonSyntaxException e) {
					CldLog.e("parse error! JsonSyntaxException, url: "
							+ getUrl());
					return Response.error(new ParseError(e));
				}
			}

			// Cache entry metadata comes from the raw response headers, while the key comes from
			// getCacheKey.
			return Response.success(parsed,
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			CldLog.e("parse error! UnsupportedEncodingException, url: "
					+ getUrl());
			return Response.error(new ParseError(e));
		} catch (Exception e) {
			CldLog.e("parse error! Exception url: " + getUrl());
			return Response.error(new ParseError(e));
		}

	}

	/**
	 * Returns the UTF-8 request body, gzip-compressed when zipping is enabled.
	 * Falls back to the uncompressed body if compression fails.
	 */
	@Override
	public byte[] getBody() {
		try {
			// A null body is returned as null and never compressed.
			byte[] ret = mRequestBody == null ? null : mRequestBody
					.getBytes("utf-8");
			if (mIsZip && null != ret) {
				try {
					byte[] retb = CldNetUtil.zip(ret);
					CldLog.d("post param size:" + ret.length + ",zip size:"
							+ retb.length);
					return retb;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret;

		} catch (UnsupportedEncodingException uee) {
			VolleyLog.wtf( "Unsupported Encoding while trying to get the bytes of %s using %s",
					mRequestBody, "utf-8");
			return null;
		}
	}

	@Override
	public String getCacheKey() {
		// The request tag serves as cache key, so it has to be a String; any other tag type throws
		// ClassCastException.
		return (String) getTag();
	}
}
