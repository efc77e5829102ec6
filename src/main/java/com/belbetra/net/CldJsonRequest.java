/*
 * Gets the JSON text from the parent's parsing, done with no target class, and turns it into a
 * JSONObject. The parent's errors and cache entry are passed through.
 */
package com.belbetra.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CldJsonClassRequest that delivers a JSONObject: the JSON text it extracts is parsed here.
 */
public class CldJsonRequest extends CldJsonClassRequest<JSONObject> {

	public CldJsonRequest(int method, String url, String requestBody, boolean isZip,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// The null class argument makes the parent deliver the response as text.
		super(method, url, requestBody, null, isZip, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Without a class the parent delivers the JSON text itself.
		Response<?> text = super.parseNetworkResponse(response);
		if (!text.isSuccess()) {
			// The parent's error goes on unchanged.
			return Response.error(text.error);
		}
		try {
			// The cast relies on the parent giving a String when no class is set.
			return Response.success(new JSONObject((String) text.result), text.cacheEntry);
		} catch (JSONException e) {
			// Malformed JSON becomes a ParseError, which reaches the error listener.
			return Response.error(new ParseError(e));
		}
	}
}
