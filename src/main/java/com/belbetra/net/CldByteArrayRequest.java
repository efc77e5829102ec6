/*
 * Volley request that sends a raw byte body, optionally gzip-compressed, and returns the decoded
 * response bytes, either as they are or through a pre-handler that turns them into T. Volley
 * builds the call from getHeaders, getBody and getBodyContentType, then runs parseNetworkResponse
 * and hands its result to deliverResponse.
 */
package com.belbetra.net;

import com.belbetra.log.CldLog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CldByteArrayRequest<T> extends Request<T> {

    private final byte[] mRequestBody;
    private final Response.Listener<T> mListener;
    private final CldResponse.ICldPreHandle<T> mPreHandle;
    
	private boolean mIsZip = false;

    public CldByteArrayRequest(int method, String url, byte[] requestBody, boolean isZip, boolean isOctet, 
    		CldResponse.ICldPreHandle<T> preHandle, Response.Listener<T> listener, 
                                Response.ErrorListener errlistener) {
        super(method, url, errlistener);
        this.mListener = listener;
        this.mPreHandle = preHandle;
        this.mRequestBody = requestBody;
        mIsZip = isZip;
        mIsOctet = isOctet;
        // Each attempt times out after 15 seconds and is never retried, because the retry count is
        // 0.
        setRetryPolicy(new DefaultRetryPolicy(15*1000, 0, 1.0F));
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        T t = null;
        byte[] bytes = null;
        
        try {
			// An unZip failure ends the request as a ParseError, which goes to the error listener.
			bytes = CldNetUtil.unZip(response.data);
        } catch (Exception e) {
			 e.printStackTrace();
			 return Response.error(new ParseError(e));
		}
        
        final CldResponse.ICldNetworkResponse listener = CldHttpClient.getReponseListener();
    	if (null != listener) {
    		listener.onNetworkResponse(response, bytes);
    	}
    	
        // Without a pre-handler the decoded bytes are the result, so T must be byte[] in that
        // case; the pre-handler gets a copy of the response whose data is the decoded bytes, while
        // cache headers still come from the original.
        t = (T) bytes;
        if (null != mPreHandle) {
        	NetworkResponse res = new NetworkResponse(response.statusCode, bytes, response.headers, response.notModified, response.networkTimeMs);
        	t = mPreHandle.parseNetworkResponse(res);
        }
        return Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError){
        if (null != mPreHandle) {
        	mPreHandle.parseNetworkError(volleyError);
        }
        // The pre-handler only observes the error; the same error is returned unchanged.
        return volleyError;
    }

    @Override
    protected void deliverResponse(T response) {
        if(mListener != null){
            mListener.onResponse(response);
        }
    }
    
    private boolean mIsOctet = true;
    @Override
    public String getBodyContentType() {
    	if (mIsOctet) {
    		return "application/octet-stream";
    	} else {
    		return null;
    	}
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	Map<String, String> hs = new HashMap<String, String>();
    	// Content-Encoding is sent only when the body is compressed, while gzip responses are
    	// always accepted.
    	if (mIsZip) {
    		hs.put("Content-Encoding", "gzip");
    	}
    	hs.put("Accept-Encoding", "gzip");
        return hs;
    }

    @Override
    public byte[] getBody() {
    	if (mIsZip) {
			try {
				byte[] retb = CldNetUtil.zip(mRequestBody);
				CldLog.d("post param size:"+mRequestBody.length+",zip size:"+retb.length);
				return retb;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return mRequestBody;
    }
    

    @Override
    public String getCacheKey() { 
    	// The request tag serves as the cache key, so it must be a String; any other tag type
    	// throws ClassCastException here.
    	return (String) getTag();
    }
}
