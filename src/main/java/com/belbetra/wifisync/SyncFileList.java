/*
 * Holds one file-list group: type, file count, description, total size and version, plus an array
 * of file name and size pairs, with nested types for single files and file requests. toString
 * writes the five fields and then each pair, the layout that parseFileList reads for each group.
 * When files is null, only the five fields are written.
 */
package com.belbetra.wifisync;

public class SyncFileList {
    public static class SyncFile {
        public String fileName; // 文件名称
        public int fileSize;    // 文件大小
    }
    
    public static class ReqFile {
        public String fileName; // 文件名称
        public int offset;    // 文件偏移
        public int length;
        public String version;
        
        @Override
        public String toString() {
            String content = fileName + "," + offset + "," + length + "," + version;
            return content;
        }
    }
    
    public int type;        // 类型
    public int fileNum;     // 文件数量
    public String description;  // 文件说明
    public int totalSize;       // 文件总大小
    public String version;      // 版本号
    
    public SyncFile[] files;
    
    @Override
    public String toString() {
        String content = type + "," + fileNum + "," + description + "," + totalSize + "," + version;
        if (null != files) {
            for (SyncFile file : files) {
                content += "," + file.fileName + "," + file.fileSize;
            }
        }
        return content;
    }
}
