/*
 * Numeric message codes carried in the protocol header; parseData decodes only device info, file
 * list and file request into objects and passes the other codes through as text.
 */
package com.belbetra.wifisync;

public class ProtocolType {
	public static final int PROT_UNKNOWN = 0x0000; // 未知

	public static final int PROT_DEVICE_INFO = 0x0001; // 设备信息
	public static final int PROT_VER_STATUS = 0x0002; // 版本状态
	public static final int PROT_FILE_LIST = 0x0003; // 文件列表
	public static final int PROT_FILE_REQ = 0x0004; // 文件请求
	public static final int PROT_FILE_RES = 0x0005; // 文件返回

	public static final int PROT_HEART_BEAT = 0x0006; // 心跳检测
}
