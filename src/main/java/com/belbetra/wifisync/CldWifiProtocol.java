/*
 * Frames and unframes the Wi-Fi sync messages. Each message is a ProtocolHead, carrying a code, a
 * count, a payload length and a CRC32, followed by a comma-separated text payload. packData builds
 * such a frame. parseStream and parseData check the length and CRC and return the payload with its
 * code, and parseData also turns some payloads into objects. parseQrVersion reads the device-info
 * text from a QR string.
 */
package com.belbetra.wifisync;

import android.text.TextUtils;

import com.belbetra.log.CldLog;
import com.belbetra.utils.CldAlg;
import com.belbetra.utils.CldNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步协议
 */
public class CldWifiProtocol {

    /**
     * 解析二维码所获地图版本及设备状态下载信息
     */
    public static SyncDeviceInfo parseQrVersion(final String qrString) {
        // The prefix is 14 characters long, so the substring below keeps only the comma-separated
        // device fields after it; a string without the prefix yields null.
        if (TextUtils.isEmpty(qrString) || !qrString.contains("cldqr://f=u&p=")) {
            return null;
        }
        
        return parseVersion(qrString.substring(14));
    }
    
    /**
     * 解析地图版本及设备状态下载信息
     */
    public static SyncDeviceInfo parseVersion(final String version) {
        if (TextUtils.isEmpty(version)) {
            return null;
        }
        
        // String.split drops trailing empty fields, so text ending in an empty field such as ",,"
        // gives fewer than 12 parts and is rejected; parts beyond the twelfth are ignored.
        String[] pa = version.trim().split(",");
        if (pa.length < 12) {
            return null;
        }
        
        SyncDeviceInfo device = new SyncDeviceInfo();
        device.devName = pa[0];
        device.appVer = pa[1];
        device.mapVer = pa[2];
        device.devNo = pa[3];
        device.licence = pa[4];
        device.safeCode = pa[5];
        device.status = CldNumber.parseInt(pa[6]);
        device.usedSize = CldNumber.parseInt(pa[7]);
        device.freeSize = CldNumber.parseInt(pa[8]);
        device.btMac = pa[9];
        device.wifiMac = pa[10];
        device.icCid = pa[11];
        return device;
    }

    /**
     * 解析数据流
     */
    public static ParseObject parseStream(java.io.InputStream is) {
        int size = 0;
        int code = 0;
        byte[] buffer = new byte[1024];
        try {
            // 16 字节协议头
            size = is.read(buffer, 0, ProtocolHead.HEAD_LEN);
            if (size != ProtocolHead.HEAD_LEN) {
                return null;
            }
            ProtocolHead ph = new ProtocolHead();
            ph.setData(buffer);
            code = ph.getCode();
            int len = ph.getDataLen();
            // The payload must fit in the same 1024-byte buffer, so a length of 1024 or more is
            // refused, as is a negative length from a corrupt header.
            if (len < 0 || len >= 1024) { // FIXME: 扩大缓存
                return null;
            }
            
            size = is.read(buffer, 0, len);
            if (size != len) {
                return null;
            }
            long sCrc32 = ph.getCRC32();
            // The CRC covers only the payload bytes, not the header, matching how packData
            // computes it.
            long tCrc32 = CldAlg.getCrcValue(buffer, 0, len);
            if (sCrc32 != tCrc32) {
                CldLog.e("parse data crc error! crc: " + sCrc32 + ", expected: " + tCrc32);
                return null;
            }       
            
            ParseObject ret = new ParseObject();
            ret.obj = new String(buffer, 0, len);
            ret.code = code;
            return ret;
            
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 解析数据
     */
    public static ParseObject parseData(byte[] data) {
        ProtocolHead ph = new ProtocolHead();
        ph.setData(data);
        int code = ph.getCode();
        int len = ph.getDataLen();
        // The header's length must fit in the bytes after the header; extra trailing bytes are
        // allowed and ignored.
        if (len < 0 || data.length - ProtocolHead.HEAD_LEN < len) {
            CldLog.e("parse data length error! len: " + len);
            return null;
        }
        long sCrc32 = ph.getCRC32();
        long tCrc32 = CldAlg.getCrcValue(data, ProtocolHead.HEAD_LEN, len);
        if (sCrc32 != tCrc32) {
            CldLog.e("parse data crc error! crc: " + sCrc32 + ", expected: " + tCrc32);
            return null;
        }
        
        String content = new String(data, ProtocolHead.HEAD_LEN, len);
        Object object = null;
        CldLog.d("parse data code: " + code + ", content: " + content);
        // Device info becomes a SyncDeviceInfo, and a file list becomes a list of SyncFileList
        // with the header count as the number of groups. A file request becomes a ReqFile, and any
        // other code, such as heartbeat, keeps the plain string.
        switch (code) {
        case ProtocolType.PROT_DEVICE_INFO:
            object = CldWifiProtocol.parseVersion(content);
            break;
        case ProtocolType.PROT_FILE_LIST:
            object = CldWifiProtocol.parseFileList(content, ph.getCount());
            break;
        case ProtocolType.PROT_FILE_REQ:
            object = CldWifiProtocol.parseFileReq(content);
            break;
        default:
            object = content;
            break;
        }
        // A known code whose text fails to parse makes the whole message null, so callers never
        // get a half-parsed result.
        if (null == object) {
            CldLog.e("parse error! content: " + content);
            return null;
        }
        ParseObject ret = new ParseObject();
        ret.obj = object;
        ret.code = code;
        return ret;
    }
    
    public static byte[] packData(int code, String content) {
        return packData(code, content, 1);
    }
    
    public static byte[] packData(int code, String content, int count) {
        if (code < 0) {
            CldLog.e("pack data error! code: " + code);
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            CldLog.e("pack data error! content empty!");
            return null;
        }
        
        CldLog.d("pack data code: " + code + ", count: " + count + ", content: " + content);
        // The CRC and length come from the encoded bytes, not the string, so a multi-byte
        // character counts once for each of its bytes.
        byte[] data = content.getBytes();
        long crc = CldAlg.getCrcValue(data);
        ProtocolHead ph = new ProtocolHead();
        ph.setCode(code);
        ph.setCount(count);
        ph.setCRC32(crc);
        ph.setDataLen(data.length);
        // The payload is appended to the header's stream, giving header then payload; if the write
        // throws, data still holds only the payload and that is returned.
        java.io.ByteArrayOutputStream bs = ph.getDataStream();
        try {
            bs.write(data);
            data = bs.toByteArray();
            bs.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        return data;
    }
    
    /**
     * Reads count groups in turn from one comma list: five fields (type, file count, description,
     * total size, version), then fileNum name,size pairs. For example, with count 1,
     * "2,2,maps,300,v1,a.dat,100,b.dat,200" has 9 parts; after the five fields the offset is 5,
     * and the 4 parts left hold 4/2 = 2 pairs, enough for fileNum 2. More than 10 groups is
     * refused, and a count of 0 or less returns an empty list.
     */
    private static List<SyncFileList> parseFileList(final String content, int count) {
        if (TextUtils.isEmpty(content) || count > 10) {
            return null;
        }
        
        String[] pa = content.trim().split(",");
        if (pa.length < 5) {
            return null;
        }
        
        int offset = 0;
        List<SyncFileList> fls = new ArrayList<SyncFileList>();
        for (int group = 0; group < count; group++) {
            if (pa.length - offset < 5) {
                return null;
            }
            SyncFileList fl = new SyncFileList();
            fl.type = CldNumber.parseInt(pa[offset++]);
            fl.fileNum = CldNumber.parseInt(pa[offset++]);
            fl.description = pa[offset++];
            fl.totalSize = CldNumber.parseInt(pa[offset++]);
            fl.version = pa[offset++];
            
            
            // Enough name,size pairs must remain before allocating, so a negative or oversized
            // file count cannot index past the parts.
            if (fl.fileNum < 0 || (pa.length - offset) / 2 < fl.fileNum) {
                return null;
            }
            fl.files = new SyncFileList.SyncFile[fl.fileNum];
            for (int i = 0; i < fl.fileNum; i++) {
                fl.files[i] = new SyncFileList.SyncFile();
                fl.files[i].fileName = pa[offset++];
                fl.files[i].fileSize = CldNumber.parseInt(pa[offset++]);
            }
            fls.add(fl);
        }
        
        return fls;
    }
    
    private static SyncFileList.ReqFile parseFileReq(final String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        
        // Expects name, offset, length and version in that order, the same layout that
        // ReqFile.toString writes.
        String[] pa = content.trim().split(",");
        if (pa.length < 4) {
            return null;
        }
        SyncFileList.ReqFile reqFile = new SyncFileList.ReqFile();
        reqFile.fileName = pa[0];
        reqFile.offset = CldNumber.parseInt(pa[1]);
        reqFile.length = CldNumber.parseInt(pa[2]);
        reqFile.version = pa[3];
        return reqFile;
    }
}
