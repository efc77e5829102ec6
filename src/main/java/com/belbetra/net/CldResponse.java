/*
 * Groups the callbacks a network request can report to: the final result, custom parsing of the
 * body and of errors, every raw response, and the traffic each request used.
 */
package com.belbetra.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * 网络请求回调接口
 */
public class CldResponse {

	/**
	 * Result of one request. onGetReqKey hands over the key that cancelRequest takes.
	 */
	public interface ICldResponse<T> {
		void onResponse(T response);

		void onErrorResponse(VolleyError error);

		void onGetReqKey(String reqKey);
	}

	/**
	 * Turns the response body into the result before delivery; sees errors first.
	 */
	public interface ICldPreHandle<T> {
		T parseNetworkResponse(NetworkResponse response);

		void parseNetworkError(VolleyError volleyError);
	}

	/**
	 * Sees every raw response, with its body already unzipped.
	 */
	public interface ICldNetworkResponse {
		void onNetworkResponse(NetworkResponse response, byte[] data);
	}

	/**
	 * Traffic of one request.
	 */
	public interface ICldNetworkFlow {
		void onResponse(long send, long recv, long elapseMs, String urlTag);
	}
}
