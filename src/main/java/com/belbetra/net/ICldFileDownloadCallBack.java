/*
 * Callbacks for one file download: connection attempts, progress while bytes arrive, and the
 * ending as success, cancel or failure.
 */
package com.belbetra.net;

/**
 * 文件下载回调
 */
public interface ICldFileDownloadCallBack {
	/**
	 * @param retry true when connecting again after a failure
	 */
	void onConnecting(boolean retry, String msg);

	/**
	 * @param rate bytes per second
	 */
	void updateProgress(long done, long total, long rate);

	void onSuccess(long size, long elapseMs);

	void onCancel();

	void onFailure(String msg);
}
