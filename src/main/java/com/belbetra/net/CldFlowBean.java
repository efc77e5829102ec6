/*
 * Plain counters of bytes sent and received over Wi-Fi, over mobile, and in total.
 */
package com.belbetra.net;

/**
 * 流量统计 (bytes)
 */
public class CldFlowBean {
	public long wifiSend = 0;
	public long wifiRecv = 0;
	public long mobileSend = 0;
	public long mobileRecv = 0;
	public long totalSend = 0;
	public long totalRecv = 0;
}
