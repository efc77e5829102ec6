/*
 * Holds the twelve fields of a device-info message. toString joins them with commas in the same
 * order that parseVersion reads them, so the text can be parsed back. A comma inside any string
 * field would shift every later field when it is parsed.
 */
package com.belbetra.wifisync;

/**
 * 设备信息
 */
public class SyncDeviceInfo {
    public String devName;      // 设备名称
    public String appVer;       // APP 版本号
    public String mapVer;       // MAP 版本号
    public String devNo;        // 设备注册号
    public String licence;      // 用户序列号
    public String safeCode;     // 安全码
    public int status;          // 状态
    public int usedSize;        // 已用空间
    public int freeSize;        // 剩余空间
    
    public String btMac;        // 蓝牙地址
    public String wifiMac;      // WIFI 地址
    public String icCid;
    
    @Override
    public String toString() {
        String content = devName + "," + appVer + "," + mapVer + "," + devNo + "," + licence + "," + 
                        safeCode + "," + status + "," + usedSize + "," + freeSize + "," +
                        btMac + "," + wifiMac + "," + icCid;
        return content;
    }
}
