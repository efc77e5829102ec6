/*
 * Downloads a URL to a file in resumable chunks and reports through an ICldFileDownloadCallBack.
 * downloadFileSync first sends a plain GET only to learn the content length. It then keeps opening
 * ranged requests that start at the bytes already written, appending until the file reaches that
 * length or a stop condition fires. A static table keyed by the URL's MD5 limits how often the
 * same URL may be started afresh. stop() and the network checks set the shared isStop flag, which
 * every loop reads.
 */
package com.belbetra.net;

import android.text.TextUtils;

import com.belbetra.device.CldPhoneNet;
import com.belbetra.log.CldLog;
import com.belbetra.utils.CldAlg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CldFileDownloader {

	/**
	 * Runs downloadFileSync on a new thread; the outcome reaches only the callback.
	 */
	public void downloadFile(final String url, final String target, final boolean isResume, final ICldFileDownloadCallBack callback){
		new Thread(){
			public void run() {
				downloadFileSync(url, target, isResume, callback);
			}
		}.start();
	}

	public boolean downloadFileSync(final String url, final String target, final boolean isResume, final ICldFileDownloadCallBack callback) {
		// The callback is kept on the instance, so a second download on the same object replaces
		// the first one's callback.
		mDlCb = callback;
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(target) ) {
			if(null != mDlCb)
				mDlCb.onFailure("download parameter error!");
			return false;
		}
		
		// Resumed downloads skip the repeat limit; fresh ones count against it.
		if(!isResume && !checkUrl(url, 0, false)) {
			if(null != mDlCb)
				mDlCb.onFailure("file download repeat too much!");
			return false;
		}
		
		// Because the flag is cleared here, a stop() made before this line has no effect on this
		// call.
		isStop = false;
		boolean bSuccess = false;
		
		try {
			HttpClient client = new DefaultHttpClient();  
			String userAgent = "CldHttpV1.0"; 	
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			HttpParams httpParams = client.getParams();  
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);  
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			if(null != mDlCb)
				mDlCb.onConnecting(false, "connecting to server...");
			String strUrl = url;
			if (url.startsWith("www") || !url.contains("://")) {
				strUrl = "http://"+url;
				CldLog.i("strUrl: "+strUrl);
			}
			
			String urlTag = CldNetUtil.getUrlTag(url);

			final CldResponse.ICldNetworkFlow flowListener = CldHttpClient.getFlowListener();
		   	if (null != flowListener) {
		   		flowListener.onResponse(16 * 16, 16 * 16, 100, strUrl);
		   	}
			HttpGet get = new HttpGet(strUrl); 

			HttpResponse response=client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode(); 
			long fileSize = 0;
			
			// Only a status below 300 yields a size; otherwise fileSize stays 0 and the failure
			// branch below runs.
			if(statusCode < 300){
				HttpEntity entity = response.getEntity();  
				fileSize = entity.getContentLength();
				
				// With bUpdate true, the size is recorded without counting a start; a positive
				// size tightens later checks for this URL.
				checkUrl(url, fileSize, true);
			}
			// Only the size was wanted: the file itself is read below by ranges.
			client.getConnectionManager().shutdown();
			
			if (fileSize <= 0 ) {
				if(null != mDlCb)
					mDlCb.onFailure("download file size error! size: "+ fileSize +", statusCode: "+statusCode);
			} else {
				long downloadSize = 0;
				byte[] buf = new byte[4096];
				String saveFile = target;
				
	            File targetFile = new File(saveFile); 
		        if (!targetFile.exists()){  
		        	File dir = targetFile.getParentFile();
		        	if (dir.exists() || dir.mkdirs()) {
		        		targetFile.createNewFile();
		        	}
		        } else {
		        	if (targetFile.isDirectory()) {
		        		// When target is a directory, the url's last segment with its slash is
		        		// appended, e.g. target /sdcard/dl and a url ending /a.apk give
		        		// /sdcard/dl/a.apk.
		        		int pos = url.lastIndexOf("/");
		        		String fileName = url.substring(pos);
		        		saveFile += fileName;
						CldLog.i("save file: "+saveFile);
						targetFile = new File(saveFile);
		        		targetFile.createNewFile();
		        	}
		        }
		        
		        FileOutputStream fileOutputStream = null; 
		        InputStream input = null;
		        
		        if (isResume) {
		        	// Resume starts from the existing file length, which becomes the start of the
		        	// first Range request; a fresh download truncates the file.
		        	downloadSize = targetFile.length();
		        	fileOutputStream = new FileOutputStream(saveFile, true); 
		        } else {
		        	fileOutputStream = new FileOutputStream(saveFile); 
		        }
			       
		        URL fileUrl = new URL(strUrl);
		        long lDownSize = 0;
		        long lCurDownSize = 0;
		        long lStartTime = System.currentTimeMillis();
		        long lCurStartTime = lStartTime;
				// Each pass is one ranged connection; after a dropped connection the next pass
				// asks for bytes=downloadSize- so nothing already written is fetched again.
				while(downloadSize < fileSize && !isStop) {  
					try {
						CldLog.d("try to get: "+url);
		                // give up after too many consecutive failed attempts
						if(retryNum > 200)
		                    isStop = true;
						// retryNum lives on the instance across calls and is cleared only by a
						// successful read, so after more than 200 attempts in a row without one,
						// the loop stops.
						++ retryNum;
					    HttpURLConnection httpConnection = (HttpURLConnection) fileUrl.openConnection();  
					    httpConnection.setRequestProperty("User-Agent", userAgent);  
					    httpConnection.setConnectTimeout(5000);
					    httpConnection.setReadTimeout(5000);
					    
					    String sProperty = "bytes=" + downloadSize + "-";  
					    httpConnection.setRequestProperty("RANGE", sProperty);  
		                    
			            input = httpConnection.getInputStream(); 
			        
	 	                int nRead = 0;
	 	                // only reset retry_num if read success once, in case of infinite loop.
	 	                while((nRead = input.read(buf)) > 0 && (downloadSize < fileSize) && !isStop) {
	 	                	int netType = CldPhoneNet.getNetworkType();
	 	        			// Off Wi-Fi, reading stops when mobile data is reported exhausted, or
	 	        			// when this call has fetched over 60 MiB and Wi-Fi is not connected;
	 	        			// the chunk already read is still written.
	 	        			if( CldPhoneNet.NET_TYPE_WIFI != netType && CldNetUtil.isMoblieFlowExhausted()) {
	 	        				CldLog.e("Moblie Flow Exhausted!");
	 							isStop = true;
	 		        		}
	 						if(lCurDownSize > 60L * 1024 * 1024 && !CldPhoneNet.isWifiConnected()){
	 							isStop = true;
	 		        		}
	 						
	 	                	retryNum = 0;
	 	                	CldNetUtil.updateFlow(netType, 0, nRead);
	 						try {
	 	                		downloadSize += nRead;
	 	                		lCurDownSize += nRead;
			                    CldLog.i("socket read: "+nRead+","+lCurDownSize);
	 							fileOutputStream.write(buf, 0, nRead);

	 							lDownSize += nRead;
	 							if (null != mDlCb) {
	 								long lEndTime = System.currentTimeMillis();
	 								long lElapse = lEndTime - lStartTime;
	 								if (lElapse > 1000) {
	 									// The rate is the bytes since the last report times 1000,
	 									// divided by the elapsed ms, and it is reported only after
	 									// more than a second has passed; e.g. 300000 bytes over
	 									// 1500 ms gives 200000 bytes per second.
	 									long lRate = (lDownSize*1000)/lElapse;
	 		    						mDlCb.updateProgress(downloadSize, fileSize, lRate);
	 		    						lDownSize = 0;
	 		    						lStartTime = lEndTime;
	 		    					}
	 		    				}
	 						}
	 		    			catch(Exception inputexp) {
	 		    				isStop = true;
	 						}
	 	                }
	 	                if (null != flowListener) {
	 	                	// After each pass the flow listener gets the bytes fetched so far in
	 	                	// this call, the ms since the call started, and the tag from the
	 	                	// unprefixed url.
	 	                	flowListener.onResponse(0, lCurDownSize, (System.currentTimeMillis()-lCurStartTime), urlTag);
	 	                }

	 	                try {
	 	                	// The stream stays open for the next pass when the server ended early.
	 	                	fileOutputStream.flush();
						} catch (Exception e) {
							isStop = true;
						}
					}catch (FileNotFoundException file){
						isStop = true;
					}catch (Exception e){ 
						if(null != input){
							input.close(); 
							input = null;
						}
						try {
							// Other failures wait 3 seconds and report a reconnect; the next pass
							// then resumes from downloadSize.
							Thread.sleep(3000);
						} catch (Exception e2) {
						}
						if(null != mDlCb)
							mDlCb.onConnecting(true, e.getMessage());
					}
					if(null != input)
					    input.close();  
				}
				
				fileOutputStream.close();
				if(null != mDlCb) {
					// Success needs the byte count to equal the probed size exactly; onSuccess
					// gets only this call's bytes and elapsed ms, not the total for a resumed
					// file.
					if(downloadSize == fileSize)
						mDlCb.onSuccess(lCurDownSize, (System.currentTimeMillis()-lCurStartTime));
					else if(isStop)
					    mDlCb.onCancel();
				}

				 if(downloadSize == fileSize)
					 bSuccess = true;
			}
		} catch(Exception e) {
			// Failures outside the loop, such as in the size request, the directory setup or
			// closing the file, end here with bSuccess still false.
			if(null != mDlCb)
				mDlCb.onFailure("download error! exception: " + e.getMessage());
		}
		
		return bSuccess;
	}
	
	public void stop() {
		isStop = true;
	}
	
	public void setCB(ICldFileDownloadCallBack callback) {
		mDlCb = callback;
	}
	
	/**
	 * volatile so that stop() called from another thread is seen by the loops in downloadFileSync.
	 */
	private volatile boolean isStop = false;
    private long retryNum = 0;
    private ICldFileDownloadCallBack mDlCb = null;
    
    /**
     * Per-URL record of fresh starts and the last size probed for that URL.
     */
    private static class MonitorItem {
    	protected long count = 0;
    	protected long size = 0;
    }
    
    private static HashMap<String, MonitorItem> mReqMonitor = new HashMap<String, MonitorItem>();
    
    /**
     * Each call without bUpdate counts one start. With a positive size recorded, starts are
     * allowed while the count is below 3, which allows three fresh starts. With no size, starts
     * are allowed up to a count of 10, which allows eleven. The next call returns false. Nothing
     * in this class removes entries, so the limit lasts for the whole process.
     */
    private synchronized static boolean checkUrl(String url, long size, boolean bUpdate) {
    	String key = CldAlg.getMd5(url.getBytes());
    	MonitorItem m = mReqMonitor.get(key);
    	if(null == m) {
    		m = new MonitorItem();
    		m.count = 1;
    		m.size = size;
    		mReqMonitor.put(key, m);
    		return true;
    	} else {
    		if(m.count <= 10L && (m.size <= 0 || m.count < 3)) {
    			if(bUpdate)
    				m.size = size;
    			else
    				m.count ++;
    			mReqMonitor.put(key, m);
        		return true;
    		}
    		
    		CldLog.e("file download repeat too much! url: " + url);
    		return false;
    	}
    }
}
