/*
 * Base for the sync server and client. The volatile fields are flags and ports that their threads
 * read and change, and setCB stores the callback that transfers report to.
 */
package com.belbetra.wifisync;

import com.belbetra.net.ICldFileDownloadCallBack;

/**
 * State that the sync server and client share: run flags, ports and the transfer callback.
 */
public class CldSocketBase {
	private static final int DEFAULT_TCP_PORT = 9527;
	private static final int DEFAULT_UDP_PORT = 9528;

	protected volatile boolean mStarted = false;
	/**
	 * Both stop flags start true, so nothing counts as running until a subclass clears them.
	 */
	protected volatile boolean mTcpStop = true;
	protected volatile boolean mUdpStop = true;
	protected volatile int mTcpPort = DEFAULT_TCP_PORT;
	protected int mUdpPort = DEFAULT_UDP_PORT;
	protected volatile ICldFileDownloadCallBack mDlCb = null;

	/**
	 * 设置文件传输回调
	 */
	public void setCB(ICldFileDownloadCallBack callback) {
		mDlCb = callback;
	}

	/**
	 * Sleeps, returning early without an exception when interrupted.
	 */
	protected void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets a calling loop still see the interrupt after sleep
			// returns early.
			Thread.currentThread().interrupt();
		}
	}
}
