package com.belbetra.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.belbetra.log.CldLog;
import com.belbetra.net.CldResponse.ICldNetworkFlow;
import com.belbetra.net.CldResponse.ICldNetworkResponse;
import com.belbetra.net.CldResponse.ICldPreHandle;
import com.belbetra.net.CldResponse.ICldResponse;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.belbetra.net.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.belbetra.utils.CldAlg;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONObject;

/**
 * volley管理类
 */
public class CldHttpClient {
	
	/**
	 * 初始化Volley RequestQueue
	 * @param context
	 */
	public static void init(Context context){
		// Only the first call creates the queue. Later calls, even with another context, change
		// nothing.
		if (null == mRequestQueue){
			mRequestQueue = Volley.newRequestQueue(context);
		}
	}
	
	/**
	 * 释放Volley RequestQueue
	 */
	public static void unInit(){
		// Stops and drops the queue and its image loader, so requests are refused until init makes
		// new ones, and forgets all throttle history, so later identical requests start fresh
		// windows.
		if (null != mRequestQueue){
			mRequestQueue.stop();
			mReqMonitor.clear();
			mRequestQueue = null;
			mImageLoader = null;
			mbStartQueue = false;
		}
	}
	
	/**
	 * 设置网络response监听
	 * @param listener 接口
	 */
	public static void setReponseListener(ICldNetworkResponse listener){
		mNetResponse = listener;
	}
	
	/**
	 * 获取网络response监听
	 * @return 监听接口对象，null表示没有设置监听
	 */
	public static ICldNetworkResponse getReponseListener(){
		
		return mNetResponse;
	}
	
	/**
	 * 设置网络流量监听
	 * @param listener 接口
	 */
	public static void setFlowListener(ICldNetworkFlow listener){
		mNetFlow = listener;
	}
	
	/**
	 * 获取网络流量监听设置
	 * @return 监听接口对象，null表示没有设置监听
	 */
	public static ICldNetworkFlow getFlowListener(){
		
		return mNetFlow;
	}
	
	/**
	 * 设置移动网络下最大流量(字节)
	 * @param value 最大流量
	 */
	public static void setMaxMoblieFlow(long value){
		
		CldNetUtil.setMaxMoblieFlow(value);
	}
	
	/**
	 * 获取移动网络下最大流量(字节)
	 * @return
	 */
	public static long getMaxMoblieFlow() {
		
		return CldNetUtil.getMaxMoblieFlow();
	}
	
	/**
	 * 获取总的流量
	 * @return 字节byte
	 */
	public static long getTotalFlowBytes(){
        
		return CldNetUtil.getTotalFlowBytes();
	}
	
	/**
	 * 获取流量信息
	 * @return 流量信息对象
	 */
	public static CldFlowBean getFlowInfo(){
		
		return CldNetUtil.getFlowInfo();
	}
	
	/**
     * Make a GET request and return a Bean Object
     * @param url The URL to fetch the JSON from.
     * @param cls The Bean Class to parse the JSON into.
     * @param listener 
     * 
     */
    public static <T> void get(String url, 
    		Class<T> cls, ICldResponse<T> listener) {
            exec(Request.Method.GET, url, null, cls, false, false, listener);
    }

    /**
     * Make a POST request and return a Bean Object
     * @param url The URL to send the request to.
     * @param jsonRequest
     * @param cls The Bean Class to parse the JSON into.
     * @param listener 
     */
    public static <T> void post(String url, String jsonRequest, 
    		Class<T> cls, ICldResponse<T> listener) {
            exec(Request.Method.POST, url, jsonRequest, cls, false, false, listener);
    }
    
    /**
     * Make a GET request and return a Bean Object
     * @param url The URL to fetch the JSON from.
     * @param cls The Bean Class to parse the JSON into.
     * @param shouldCache 
     * @param listener
     * 
     */
    public static <T> void get(String url, Class<T> cls,
    		boolean shouldCache, ICldResponse<T> listener) {
            exec(Request.Method.GET, url, null, cls, false, shouldCache, listener);
    }

    /**
     * Make a POST request and return a Bean Object
     * @param url The URL to send the request to.	
     * @param jsonRequest
     * @param cls The Bean Class to parse the JSON into.
     * @param shouldCache 
     * @param listener 
     */
    public static <T> void post(String url, String jsonRequest, 
    		Class<T> cls, boolean shouldCache,
    		ICldResponse<T> listener) {
            exec(Request.Method.POST, url, jsonRequest, cls, false, shouldCache, listener);
    }
    
    /**
     * Make a GET/POST request and return a Bean Object
     * 
     */
    private static <T> void exec(int method, String url, 
    		String jsonRequest, Class<T> cls, boolean isZip,
    		boolean shouldCache,
    		final ICldResponse<T> listener) {
    	
    	CldJsonClassRequest<T> request = new CldJsonClassRequest<T>(
    			method, url, jsonRequest, cls, isZip,
    			new Listener<T>() {
                	@Override
                    public void onResponse(T response) {
                		if (null != listener){
                			listener.onResponse(response);
                    	}
                	}
                }, 
                new ErrorListener() {
                	@Override
                    public void onErrorResponse(VolleyError error) {
                		if (null != listener){
    	            		listener.onErrorResponse(error);
                    	}
                	}
                }
        		);
    	
		String data = url;
		if (!TextUtils.isEmpty(jsonRequest)) {
			data += jsonRequest;
		}
    	// The key is MD5 of url plus JSON text. A null or empty body hashes the url alone.
    	String reqKey = CldAlg.getMd5(data.getBytes());
		if(null != listener){
			// Reported before addRequest, which may still refuse the request. In that case no
			// response or error callback follows.
			listener.onGetReqKey(reqKey);
		}
		
		request.setTag(reqKey);
		request.setShouldCache(shouldCache);
		addRequest(request);
    }
	
    /**
     * 发送请求，可获取返回的JSONObject对象
     * @param url 请求url地址
     * @param listener 回调接口
     */
    public static void get(String url,
    		final ICldResponse<JSONObject> listener) {
    	
    	exec(Request.Method.GET, url, null, false, false, listener);
    }
    
    /**
     * 发送请求，可获取返回的JSONObject对象
     * @param url 请求url地址
     * @param params 请求参数的key-value数据
     * @param shouldCache 是否缓存
     * @param listener 回调接口
     */
    public static void get(String url,
    		final Map<String, String> params,
    		boolean shouldCache,
    		final ICldResponse<JSONObject> listener) {
    	
    	
    	// Params are appended with '&' when the url already has a query and with '?' otherwise.
    	// Example: "a?x=1" with {b=2} becomes "a?x=1&b=2&".
    	if ( null != params && params.size() > 0){
    		if (url.contains("?")){
    			url += ("&" + encodeParameters(params, "UTF-8"));
    		}
    		else{
    			url += ("?" + encodeParameters(params, "UTF-8"));
    		}
		}
    	
    	exec(Request.Method.GET, url, null, false, shouldCache, listener);
    }
    
    /**
     * 发送请求，可获取返回的JSONObject对象
     * @param url 请求url地址
     * @param jsonRequest 请求数据
     * @param listener 回调接口
     */
    public static void post(String url, JSONObject jsonRequest,
    		final ICldResponse<JSONObject> listener) {
    	
    	// jsonRequest must not be null, since toString is called on it.
    	exec(Request.Method.POST, url, jsonRequest.toString(), false, false, listener);
    }
    
    /**
     * 发送请求，可获取返回的JSONObject对象
     * @param url 请求url地址
     * @param jsonRequest 请求数据
     * @param isZip 请求数据是否压缩
     * @param shouldCache 是否缓存
     * @param listener 回调接口
     */
    public static void post(String url, JSONObject jsonRequest, 
    		boolean isZip, boolean shouldCache,
    		final ICldResponse<JSONObject> listener) {
    	
    	exec(Request.Method.POST, url, jsonRequest.toString(), isZip, shouldCache, listener);
    }
    
    /**
     * 发送请求，可获取返回的JSONObject对象
     * @param url 请求url地址
     * @param jsonRequest 请求数据
     * @param listener 回调接口
     */
    public static void post(String url, String jsonRequest,
    		final ICldResponse<JSONObject> listener) {
    	
    	exec(Request.Method.POST, url, jsonRequest, false, false, listener);
    }
    
    /**
     * 发送请求，可获取返回的JSONObject对象
     * @param url 请求url地址
     * @param jsonRequest 请求数据
     * @param isZip 请求数据是否压缩
     * @param shouldCache 是否缓存
     * @param listener 回调接口
     */
    public static void post(String url, String jsonRequest, 
    		boolean isZip, boolean shouldCache,
    		final ICldResponse<JSONObject> listener) {
    	
    	exec(Request.Method.POST, url, jsonRequest, isZip, shouldCache, listener);
    }
    
    
    /**
     * Make a GET/POST request and return a JSONObject
     */
    private static void exec(int method, String url, 
    		String jsonRequest, boolean isZip,
    		boolean shouldCache,
    		final ICldResponse<JSONObject> listener) {
    	
    	CldJsonRequest request = new CldJsonRequest(
    			method, url, jsonRequest, isZip,
    			new Listener<JSONObject>() {
                	@Override
                    public void onResponse(JSONObject response) {
                		if (null != listener){
                			listener.onResponse(response);
                    	}
                	}
                }, 
                new ErrorListener() {
                	@Override
                    public void onErrorResponse(VolleyError error) {
                		if (null != listener){
    	            		listener.onErrorResponse(error);
                    	}
                	}
                }
        		);
    	
		String data = url;
		if (!TextUtils.isEmpty(jsonRequest)) {
			data += jsonRequest;
		}
    	String reqKey = CldAlg.getMd5(data.getBytes());
		if(null != listener){
			listener.onGetReqKey(reqKey);
		}
		
		request.setTag(reqKey);
		request.setShouldCache(shouldCache);
		addRequest(request);
    }
    
    /**
     * 发送请求，可获取返回的字节数据byte[]
     * @param url 请求url地址
     * @param listener 回调接口
     */
    public static void getBytes(String url,
    		final ICldResponse<byte[]> listener) {
    	
    	exec(Request.Method.GET, url, null, false, false,
    			true, null, listener);
    }
    
    /**
     * 发送请求，同步获取返回的字节数据byte[]
     * @param url 请求url地址
     */
    public static byte[] getBytes(String url) {
    	
    	return execb(Request.Method.GET, url, 
    			null, false, false, true);
    }
    
    /**
     * 发送请求，可获取返回的字节数据byte[]
     * @param url 请求url地址
     * @param preHandle 解析response.data, 解析error时触发事件
     * @param listener 回调接口
     */
    public static void getBytes(String url,
    		ICldPreHandle<byte[]> preHandle,
    		final ICldResponse<byte[]> listener) {
    	
    	exec(Request.Method.GET, url, null, false, 
    			false, true, preHandle,
    			listener);
    }
    
    /**
     * 发送请求，可获取返回的字节数据byte[]
     * @param url 请求url地址
     * @param shouldCache 是否缓存
     * @param listener
     */
    public static void get(String url,
    		boolean shouldCache,
    		final ICldResponse<byte[]> listener) {
    	
    	exec(Request.Method.GET, url, null, false, shouldCache,
    			true, null, listener);
    }
    
    /**
     * 发送请求，同步获取返回的字符串
     * @param url 请求url地址
     */
    public static String get(String url) {
    	
    	return exec(Request.Method.GET, url, 
    			null, false, false, true);
    }
    
    /**
     * 发送请求，同步获取返回的字符串
     * @param url 请求URL地址
     * @param jsonRequest 请求数据
     */
    public static String post(String url, String jsonRequest) {
    	
    	// The body is encoded with the platform default charset.
    	return exec(Request.Method.POST, url, jsonRequest.getBytes(), 
    			false, false, true);
    }
    
    /**
     * 发送请求，同步获取返回的字符串
     * @param url 请求URL地址
     * @param requestBody 请求字节数据
     */
    public static String post(String url, byte[] requestBody) {
    	
    	// This overload always sends the body compressed.
    	return exec(Request.Method.POST, url, 
    			requestBody, true, false, true);
    }
    
    /**
     * 发送请求，同步获取返回的字符串
     * @param url 请求URL地址
     * @param requestBody 请求字节数据byte[], 可为NULL
     * @param isOctet 是否流数据
     */
    public static String post(String url, byte[] requestBody, boolean isOctet) {
    	
    	return exec(Request.Method.POST, url, 
    			requestBody, true, false, isOctet);
    }
    
    /**
     * 发送请求，同步获取返回的字符串
     * @param url 请求URL地址
     * @param requestBody 请求字节数据
     * @param isZip 请求数据是否压缩
     * @param isOctet 是否流数据
     */
    public static String post(String url, byte[] requestBody, 
    		boolean isZip, boolean isOctet) {
    	
    	return exec(Request.Method.POST, url, 
    			requestBody, isZip, false, isOctet);
    }
    
    /**
     * 发送请求，可获取返回的字节数据byte[]
     * @param url 请求URL地址
     * @param requestBody 请求字节数据byte[], 可为NULL
     * @param listener
     */
    public static void post(String url, byte[] requestBody,
    		final ICldResponse<byte[]> listener) {
    	
    	exec(Request.Method.POST, url, requestBody, true,
    			false, true, null, listener);
    }
    
    /**
     * 发送请求，可获取返回的字节数据byte[]
     * @param url 请求URL地址
     * @param requestBody 请求字节数据byte[]
     * @param isZip 请求数据是否压缩
     * @param listener
     */
    public static void post(String url, byte[] requestBody, boolean isZip,
    		final ICldResponse<byte[]> listener) {
    	
    	exec(Request.Method.POST, url, requestBody, isZip,
    			false, true, null, listener);
    }
    
    /**
     * 发送请求，可获取返回的字节数据byte[]
     * @param url 请求URL地址
     * @param requestBody 请求字节数据byte[]
     * @param isZip 请求数据是否压缩
     * @param shouldCache 是否缓存
     * @param listener
     */
    public static void post(String url, byte[] requestBody, boolean isZip, 
    		boolean shouldCache,
    		final ICldResponse<byte[]> listener) {
    	
    	exec(Request.Method.POST, url, requestBody, isZip,
    			shouldCache, true, null, listener);
    }
    
    /**
     * 发送请求，同步获取返回的字符串
     * @param url 请求URL地址
     * @param params 请求参数的key-value数据
     * @return 参数为空时返回null
     */
    public static String post(String url, final Map<String, String> params) {
    	
    	// With null or empty params nothing is sent and null is returned.
    	if ( null != params && params.size() > 0){
    		
			byte[] body = null;
			try {
				body = encodeParameters(params, "UTF-8").
						getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				body = null;
			}
			
			if (null != body){
				return exec(Request.Method.POST, url, body, false, false, false);
			}
    	}
    	
    	return null;
    }
    
    /**
     * 发送请求，可获取返回的字符串
     * @param url 请求URL地址
     * @param params 请求参数的key-value数据
     * @param listener
     */
    public static void post(String url, final Map<String, String> params,
    		final ICldResponse<String> listener) {
    	
    	// With null or empty params nothing is sent and the listener is never called.
    	if ( null != params && params.size() > 0) {
    		
			byte[] body = null;
			try {
				body = encodeParameters(params, "UTF-8")
						.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				body = null;
			}
			
			if (null != body) {
				exec(Request.Method.POST, url, body, false, false, false,
						new ICldPreHandle<String>() {

							@Override
							public String parseNetworkResponse(
									NetworkResponse response) {
								
								try {
									String ret = new String(response.data, 
											HttpHeaderParser.parseCharset(response.headers));
									return ret;
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									return null;
								}
							}

							@Override
							public void parseNetworkError(
									VolleyError volleyError) {
							}
							
						}, listener);
			}
		}
    }
    
    /**
     * 发送请求，可获取返回的字符串
     * @param url 请求URL地址
     * @param params 请求参数的key-value数据
     * @param shouldCache 是否缓存
     * @param listener
     */
    public static void post(String url, final Map<String, String> params, 
    		boolean shouldCache, final ICldResponse<String> listener) {
    	
    	// With null or empty params nothing is sent and the listener is never called.
    	if ( null != params && params.size() > 0) {
    		
			byte[] body = null;
			try {
				body = encodeParameters(params, "UTF-8")
						.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				body = null;
			}
			
			if (null != body){
				exec(Request.Method.POST, url, body, false, shouldCache, false,
						new ICldPreHandle<String>() {

							@Override
							public String parseNetworkResponse(
									NetworkResponse response) {
								
								try {
									String ret = new String(response.data, 
											HttpHeaderParser.parseCharset(response.headers));
									return ret;
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									return null;
								}
							}

							@Override
							public void parseNetworkError(
									VolleyError volleyError) {
							}
							
						}, listener);
			}
		}
    }
    
    /**
     * 发送请求，可获取返回的Bean对象
     * @param url 请求URL地址
     * @param params 请求参数的key-value数据
     * @param cls Bean class
     * @param shouldCache 是否缓存
     * @param listener
     */
    public static <T> void post(String url, final Map<String, String> params, 
    		final Class<T> cls, boolean shouldCache, final ICldResponse<T> listener) {
    	
    	// With null or empty params nothing is sent and the listener is never called.
    	if ( null != params && params.size() > 0) {
    		
			byte[] body = null;
			try {
				body = encodeParameters(params, "UTF-8")
						.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				body = null;
			}
			
			if (null != body){
				exec(Request.Method.POST, url, body, false, shouldCache, false,
						new ICldPreHandle<T>() {

							@Override
							public T parseNetworkResponse(
									NetworkResponse response) {
								
								try {
									String jsonString = 
										new String(response.data, 
												HttpHeaderParser.parseCharset(response.headers));
									// When the body does not start with '{', only the outermost
									// braces are kept. Example: cb({"a":1}) becomes {"a":1}.
									if (response.data[0] != '{') {
										jsonString = jsonString.substring(
												jsonString.indexOf("{"), 
												jsonString.lastIndexOf("}")+1);
									}
									
									Gson gson = new Gson();
									try {
										// A JSON syntax error is logged and yields null rather
										// than an error callback from here.
										T bean = gson.fromJson(jsonString, cls);
										return bean;
									} catch (JsonSyntaxException ex) {
										CldLog.e("parse error! JsonSyntaxException, url: " + url);
										return null;
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									return null;
								}
							}

							@Override
							public void parseNetworkError(
									VolleyError volleyError) {
							}
							
						}, listener);
			}
		}
    }
    
    /**
     * 发送请求，阻塞等待并返回响应字符串
     * @param url 请求url地址
     * @param requestBody 请求字节数据
     * @return 响应字符串，失败时返回空串
     */
    private static String exec(int method, String url, byte[] requestBody,
    		boolean isZip, boolean shouldCache, boolean isOctet) {
    	
    	// This blocking queue only hands the result from the callback threads to this blocked
    	// caller. Both the pre-handler and the listener may add an entry, so the first take wins
    	// and clear drops the rest.
    	final BlockingQueue<String> bq = new PriorityBlockingQueue<String>();
    	boolean bRet = exec(method, url, requestBody, isZip, shouldCache, isOctet,
    			new ICldPreHandle<String>() {
					
					@Override
					public String parseNetworkResponse(NetworkResponse response) {
						try {
							String ret = new String(response.data,
									HttpHeaderParser.parseCharset(response.headers));
							
							// An entry is posted here as well as in onResponse, so the caller is
							// released as soon as the body is decoded.
							bq.add(ret);
							CldLog.d("res: " + ret);
							
							return ret;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							
							bq.add("");
							return null;
						}
					}
					
					@Override
					public void parseNetworkError(VolleyError volleyError) {
						// Errors post "" so take() never waits forever on a failed request.
						bq.add("");
					}
				}, new ICldResponse<String>() {
					
					@Override
					public void onResponse(String response) {
						
						if (null != response){
							bq.add(response);
						}
						else{
							bq.add("");
						}
					}
					
					@Override
					public void onErrorResponse(VolleyError error) {
						
						CldLog.d(error.getMessage());
						bq.add("");
					}
					
					@Override
					public void onGetReqKey(String reqKey) {
					}
				});
    	
    	// A request that was not queued (no init, or throttled) returns "" without waiting.
    	if (!bRet){
    		return "";
    	}
    	
    	String res = "";
    	try {
			// Blocks the calling thread until one of the callbacks posts. If interrupted, the
			// method returns "" and the thread keeps its interrupt status.
			res = bq.take();
			bq.clear();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
    	
    	return res;
    }
    
	/**
     * 发送请求，阻塞等待并返回响应字节数据byte[]
     * @param url 请求url地址
     * @param requestBody 请求字节数据
     * @return response.data or null.
     */
   private static byte[] execb(int method, String url, byte[] requestBody,
   		boolean isZip, boolean shouldCache, boolean isOctet) {
	   // The bytes travel through lst. bq only carries an empty signal to wake the caller, and the
	   // first array stored is returned.
	   final List<byte[]> lst = new ArrayList<byte[]>();
   	   final BlockingQueue<String> bq = new PriorityBlockingQueue<String>();
   	   boolean bRet = exec(method, url, requestBody, isZip, shouldCache,
   			   isOctet, new ICldPreHandle<byte[]>() {
				
				@Override
				public byte[] parseNetworkResponse(NetworkResponse response) {

					if (null != response){
						lst.add(response.data);	
					}
					
					bq.add("");
					return response.data;
				}
				
				@Override
				public void parseNetworkError(VolleyError volleyError) {
					
					bq.add("");
				}
			}, new ICldResponse<byte[]>() {

				@Override
				public void onResponse(byte[] response) {
					if (null != response){						
						lst.add(response);						
					}
					
					bq.add("");
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					CldLog.d(error.getMessage());
					bq.add("");
				}

				@Override
				public void onGetReqKey(String reqKey) {
				}
				
			});
   	   
   	   // A request that was not queued returns null without waiting.
   	   if (!bRet){
   		   return null;
   	   }
	   	   	   	
   	   byte[] res = null;
   	   try {
			bq.take();
			bq.clear();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
   	   
   	   if (lst.size() > 0){
   		   res = lst.get(0);   		   
   	   }
   	   
   	   return res; 
   }
   
    /**
     * 发送请求，通过回调获取返回数据
     * @param url 请求URL地址
     * @param requestBody 请求字节数据byte[], 可为NULL
     * @param isZip 请求数据是否压缩
     * @param shouldCache 是否缓存
     * @param preHandle 解析response.data, 解析error时触发事件
     * @param listener
     * @return 请求是否已加入队列
     */
    private static <T> boolean exec(int method, String url, byte[] requestBody,
    		boolean isZip, boolean shouldCache, boolean isOctet, 
    		final ICldPreHandle<T> preHandle,
    		final ICldResponse<T> listener) {
    	
    	CldByteArrayRequest<T> request = new CldByteArrayRequest<T>(
    			method, url, 
    			requestBody, isZip, isOctet, preHandle,
    			new Listener<T>() {
                	@Override
                    public void onResponse(T response) {
                		if(null != listener){
                			listener.onResponse(response);
                    	}
                	}
                }, 
                new ErrorListener() {
                	@Override
                    public void onErrorResponse(VolleyError error) {
                		if (null != listener){
    	            		listener.onErrorResponse(error);
                    	}
                	}
                }
        		);
	    	
	    	// The key is MD5 over the url bytes followed by the body bytes. Identical url and body
	    	// give the same key, so cancelRequest and the throttle treat them as one request.
	    	String reqKey = null;
	    	
	    	byte[] data = url.getBytes();
	    	int len = data.length;
	    	if (null != requestBody){
	    		len += requestBody.length;
	    		byte[] dataBytes = new byte[len];
	    		System.arraycopy(data, 0, dataBytes, 0, data.length);
	    		System.arraycopy(requestBody, 0, dataBytes, data.length, requestBody.length);   	
	    		reqKey = CldAlg.getMd5(dataBytes);
	    	}
	    	else{	    		
	        	reqKey = CldAlg.getMd5(data);
	    	}
	    	
			// The key is handed to the caller before queueing, so it can be used with
			// cancelRequest right away.
			if(null != listener){
				listener.onGetReqKey(reqKey);
			}
			
			request.setTag(reqKey);
			request.setShouldCache(shouldCache);
	    	return addRequest(request);
    }
    
    /**
     * Make a GET request and load into NetworkImageView
     * @param url						The URL of the image.
     * @param imageView					NetworkImageView
     * @param defaultImageResId			@DrawableRes int	Local resource to use as a default image	
     * @param errorImageResId			@DrawableRes int	Local resource to use as an error image
     */
    public static void getImage(String url,
    		NetworkImageView imageView, int defaultImageResId, int errorImageResId) {
    	
    	// The loader and bitmap cache are created on the first call and bound to whatever
    	// mRequestQueue holds then.
    	if (null == mImageLoader){
    		mBitmapCache = BitmapCache.getInstance();
    		mImageLoader = new ImageLoader(mRequestQueue, mBitmapCache);
		}
    	
    	imageView.setDefaultImageResId(defaultImageResId);
    	imageView.setErrorImageResId(errorImageResId);
    	imageView.setImageUrl(url, mImageLoader);
    }

    /**
     * 设置ImageView图片
     * Make a GET request and load into imageview
     * @param url						The URL of the image.
     * @param imageView					imageView
     * @param defaultImageResId			@DrawableRes int	Local resource to use as a default image	
     * @param errorImageResId			@DrawableRes int	Local resource to use as an error image
     */
    public static void loadImageView(final String url, final ImageView imageView, 
    		int defaultImageResId, final int errorImageResId) {
    	
    	// The view's tag holds the URL last asked for. The same URL skips the request.
    	String imgUrl = (String)imageView.getTag();
    	
    	//url相同，不设置image
    	if (TextUtils.isEmpty(url)
    			|| (!TextUtils.isEmpty(imgUrl) && imgUrl.equals(url))){
    		return;
    	}
    	
    	try{
        	imageView.setImageResource(defaultImageResId);    		
    		ImageRequest imgRequest = new ImageRequest(url, 
    	    	new Response.Listener<Bitmap>() {
    	            @Override
    	            public void onResponse(Bitmap bitmap) {
    	            	if (url.equals(imageView.getTag()))
    	            		imageView.setImageBitmap(bitmap);
    	            }	            
    	        }, 
    	        480, 360, ScaleType.FIT_CENTER, Config.ARGB_4444, 
    	        new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	if (url.equals(imageView.getTag())) {
	                		imageView.setImageResource(errorImageResId);
	                		imageView.setTag(null);
	                	}
	                }	            
    	        });

    		//取TAG为URL的MD5
    		String reqKey = CldAlg.getMd5(url.getBytes());		
    		imgRequest.setTag(reqKey);		
    		// Answers come later on this thread. Until one for this URL fails, the tag keeps it,
    		// so an answer for an earlier URL is dropped and the same URL is not asked again.
    		imageView.setTag(addRequest(imgRequest) ? url : null);
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * 设置ImageView图片
     * @param url				The URL of the image.
     * @param imageView			ImageView
     * @param defaultDrawable	loading时的图片
     * @param errorDrawable		fail时的图片
     */
    public static void loadImageView(final String url, final ImageView imageView,
    		final Drawable defaultDrawable, final Drawable errorDrawable) {
    	
    	String imgUrl = (String)imageView.getTag();
    	
    	//url相同，不设置image
    	if (TextUtils.isEmpty(url)
    			|| (!TextUtils.isEmpty(imgUrl) && imgUrl.equals(url))){
    		return;
    	}
    	
    	imageView.setImageDrawable(defaultDrawable);
    	ImageRequest imgRequest = new ImageRequest(url, 
	    	new Response.Listener<Bitmap>() {
	            @Override
	            public void onResponse(Bitmap bitmap) {
	            	if (url.equals(imageView.getTag()))
	            		imageView.setImageBitmap(bitmap);
	            }	            
	        }, 
	        480, 360, ScaleType.FIT_CENTER, Config.ARGB_4444, 
	        new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	if (url.equals(imageView.getTag())) {
                		imageView.setImageDrawable(errorDrawable);
                		imageView.setTag(null);
                	}
                }	            
	        });

		//取TAG为URL的MD5
		String reqKey = CldAlg.getMd5(url.getBytes());		
		imgRequest.setTag(reqKey);		
		// As above, the tag keeps the URL last asked for until its load fails.
		imageView.setTag(addRequest(imgRequest) ? url : null);
    }
    
    /**
     * 获取网络图片，自动转换为Bitmap对象，Image Request with default parameters.<br>
     * 480 * 360, ScaleType.FIT_CENTER, Config.ARGB_4444.
     * @param url url
     * @param listener
     */
    public static void getImage(String url,
    		final ICldResponse<Bitmap> listener){
    	
    	getImage(url, listener, 480, 360, ScaleType.FIT_CENTER, Config.ARGB_4444, true);
    }
    
    /**
     * 获取网络图片，自动转换为Bitmap对象
     * @param url url
     * @param listener 响应监听接口
     * @param maxWidth 最大允许的宽度
     * @param maxHeight 最大允许的高度
     * @param scaleType 对应ImageView的ScaleType
     * @param decodeConfig 
     * @param shouldCache 是否缓存
     */
    public static void getImage(String url, final ICldResponse<Bitmap> listener,
    		int maxWidth, int maxHeight, ScaleType scaleType, Config decodeConfig,
    		boolean shouldCache){
    	
    	// An empty url or a null listener returns without sending a request.
    	if (TextUtils.isEmpty(url) || null == listener){
    		return;
    	}
    	
    	try{   		
    		ImageRequest imgRequest = new ImageRequest(url, 
    	    	new Response.Listener<Bitmap>() {
    	            @Override
    	            public void onResponse(Bitmap bitmap) {
    	            	listener.onResponse(bitmap);
    	            }	            
    	        }, 
    	        maxWidth, maxHeight, scaleType, decodeConfig, 
    	        new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	listener.onErrorResponse(error);
	                }	            
    	        });
    		
    		String reqKey = CldAlg.getMd5(url.getBytes());
			if(null != listener){
				listener.onGetReqKey(reqKey);
			}
			
			imgRequest.setTag(reqKey);		
			imgRequest.setShouldCache(shouldCache);
			// Cached image responses are also marked to be kept without expiry.
			if (shouldCache){
				imgRequest.setCacheForever();
			}
    		addRequest(imgRequest);
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /** 清空磁盘缓存 */
    public static void cleanDiskCache(){
    	if (null != mRequestQueue) {			 
    		// Clears the response cache that the queue holds.
    		mRequestQueue.getCache().clear();  		
		} 
    }
    
    /** 清空内存缓存 */
    public static void cleanLruCache(){
    	if (null != mBitmapCache) {			 
    		mBitmapCache.clean();  		
		} 
    }
    
    /** 移除请求 */
    public static void cancelRequest(String tag) {
        //请求时设置了TAG（即请求的MD5 key），通过相应TAG即可取消对应请求
    	if (null != mRequestQueue) {
    		// The tag is the key from onGetReqKey, and every queued request sharing that key is
    		// cancelled.
    		mRequestQueue.cancelAll(tag);  		
		} 
    }

    /** 发起请求时add request */
    private static synchronized <T> boolean addRequest(Request<T> req) { 
    	
    	// Returns false and sends nothing until init has created the queue. Sync callers then get
    	// "" or null at once instead of blocking.
    	if (null == mRequestQueue){
    		return false;
    	}
    	
    	// The queue is started lazily on the first request and only once.
    	if (!mbStartQueue){
    		mRequestQueue.start();
    		mbStartQueue = true;
    	}
    	
    	//缓存的请求，不判断时间间隔
    	if (req.shouldCache()){
	    	mRequestQueue.add(req); 
    		return true;
    	}
    	
    	// Requests that are not cached are throttled per tag, and the tag is the MD5 key of url
    	// plus body. Identical requests therefore share one MonitorItem, while requests that
    	// differ only in body are counted apart.
    	long time = System.currentTimeMillis();
    	String key = (String)req.getTag();
    	MonitorItem m = mReqMonitor.get(key);
    	if (null == m){
    		m = new MonitorItem();
    		m.mtime = time;
    		m.ltime = time;
    		m.count = 1;
    		m.total = 1;
		}
    	else{
    		m.total++;
    		
    		//距上次请求超过30s时重新计时
    		if (time - m.ltime > 30000){
    			m.mtime = time;
    			m.ltime = time;
    			m.count = m.total;
    		}
    		else{
    			m.ltime  = time;
    			// dcount is the number of repeats since the window start. The check needs dcount >
    			// 15, which also keeps the division below from dividing by zero.
    			long dcount = m.total - m.count;
    			if (dcount > 15){ //相同请求数量
        			boolean bForbid = false;
        			long dtime = time - m.mtime;
        			// This is the average gap between repeats, measured from the window start.
        			// Example: 16 repeats in 20000 ms gives 20000 / 16 = 1250 ms, which is under
        			// 2000, so the request is refused.
        			long ims = dtime / dcount; //平均请求间隔时间
        			
        			//30s内，平均间隔小于2s时禁止
        			if (dtime <= 30000 && ims < 2000){
        				bForbid = true;
        				if (dcount < 30){
        					CldLog.e("addRequest too fast in 30s! dcount: " + dcount 
        							+ ", url: " + req.getUrl());
        				}
        				else{
        					CldLog.v("addRequest too fast in 30s! dcount: " + dcount 
        							+ ", url: " + req.getUrl());
        				}
        			}
        			
        			//超过30s，平均间隔小于9s时禁止
        			else if (dtime > 30000 && ims < 9000){
        				bForbid = true;
        				if (dcount < 100){
        					CldLog.e("addRequest avg ims too small! dcount: " + dcount 
        							+ ", url: " + req.getUrl());
        				}
        				else{
        					CldLog.d("addRequest avg ims too small! dcount: " + dcount 
        							+ ", url: " + req.getUrl());
        				}
        			}
        			
        			//相同的网络资源严格控制
        			if (bForbid){
        				// A refused attempt is still stored: total rose and ltime moved. Callers
        				// that keep retrying within 30 s therefore stay blocked until they pause
        				// for longer than 30 s.
        				mReqMonitor.put(key, m); 
        				return false;
        			}
    			}
    		}
    		
    		
    	}
    	
    	mReqMonitor.put(key, m); 
    	mRequestQueue.add(req); 
    	return true;
    }
        
    /** 根据Map<String, String> params，构建URL query string */
	private static String encodeParameters(Map<String, String> params, String paramsEncoding) {
	    // Every pair ends with '&', so {a=1,b=2} yields "a=1&b=2&", with the order set by the
	    // map's iteration.
	    StringBuilder encodedParams = new StringBuilder();
	    try {
	        for (Map.Entry<String, String> entry : params.entrySet()) {
	            encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
	            encodedParams.append('=');
	            encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
	            encodedParams.append('&');
	        }
	        return encodedParams.toString();
	    } catch (UnsupportedEncodingException uee) {
	        // An unknown charset name is rethrown unchecked, so the callers' catch of
	        // UnsupportedEncodingException never sees it.
	        throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
	    }
	}
    
	/**
	 * Throttle state for one request key. mtime is the window start, ltime is the last attempt,
	 * count is total at the window start, and total counts every attempt ever seen for the key.
	 */
	private static class MonitorItem{
		
		protected long mtime = 0;
		protected long ltime = 0;
		protected long count = 0;
		protected long total = 0;
	}
	
	private static RequestQueue mRequestQueue = null;
	private static BitmapCache mBitmapCache = null;
	private static ImageLoader mImageLoader = null;
	private static HashMap<String, MonitorItem> mReqMonitor = new HashMap<String, MonitorItem>();
	private static boolean mbStartQueue = false;
	
	/** 响应事件 */
	private static ICldNetworkResponse mNetResponse = null;
	
	/** 流量统计事件 */
	private static ICldNetworkFlow mNetFlow = null;
}
