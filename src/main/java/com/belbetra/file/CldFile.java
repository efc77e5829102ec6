/*
 * File-level helpers that follow CldDirectory's convention of 0 for success and -1 for failure.
 * delete hands directories to CldDirectory.removeDir, and CldDirectory.copyDir calls the
 * path-based copy for each file. Checked failures are caught, printed and returned as -1 (or
 * false) rather than thrown. Both copy methods move data through a 1024-byte buffer inside
 * try-with-resources, so their streams close even when a read or write fails; write appends while
 * holding a lock on the name string.
 */
package com.belbetra.file;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 文件操作类
 * 
 */
public class CldFile {

	/**
	 * 创建文件
	 * 
	 * @param fileName
	 *        文件路径（全路径）
	 * @param overWrite
	 *        文件已存在时是否覆盖
	 * @return 0：成功，otherwize：错误码
	 */
	public static int create(String fileName, boolean overWrite) {
		if (TextUtils.isEmpty(fileName)) {
			return -1;
		}

		try {
			File f = new File(fileName);
			if (f.exists()) {
				// Without overWrite, an existing file is left untouched and still reported as
				// success.
				if (!overWrite) {
					return 0;
				}

				boolean bRet = f.delete();
				if (!bRet) {
					return -1;
				}
			}

			//创建上级目录
			File parentFile =  f.getParentFile();
			// The mkdirs result is not checked; if the parents are still missing, createNewFile
			// throws IOException, which the catch turns into -1.
			if (null != parentFile && !parentFile.exists()) {
				parentFile.mkdirs();
			}

			// createNewFile returns false when the file already exists, for example if it
			// reappeared after the delete above.
			boolean bRet = f.createNewFile();
			if (!bRet) {
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 *        被删除文件路径（全路径）
	 * @return 0：成功，otherwize：错误码
	 */
	public static int delete(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return -1;
		}

		File f = new File(fileName);
		if (f.exists()) {
			// Directories go through recursive removal because File.delete alone fails on a
			// non-empty directory.
			if (f.isDirectory()) {
				return CldDirectory.removeDir(fileName);
			}

			boolean bRet = f.delete();
			if (!bRet) {
				return -1;
			}
		}

		// 文件不存在也视为删除成功
		return 0;
	}

	/**
	 * 复制文件
	 * 
	 * @param srcFile
	 *        源文件路径（全路径）
	 * @param dstFile
	 *        目的文件路径（全路径）
	 * @param overWrite
	 *        目的文件已存在时是否覆盖
	 * @return 0：成功，otherwize：错误码
	 */
	public static int copy(String srcFile, String dstFile, boolean overWrite) {
		if (TextUtils.isEmpty(srcFile) || TextUtils.isEmpty(dstFile)) {
			return -1;
		}

		try {
			File f = new File(srcFile);
			if (!f.exists()) {
				return -1;
			}

			// 目标文件存在的情况
			File dstF = new File(dstFile);
			if (dstF.exists()) {

				// 覆盖
				if (overWrite) {
					boolean bRet = dstF.delete();
					if (!bRet) {
						return -1;
					}
				} else {
					return 0;
				}
			}

			// Nothing here creates the destination's parent, so a missing parent makes this throw
			// and the method return -1.
			boolean bRet = dstF.createNewFile();
			if (!bRet) {
				return -1;
			}

			try (FileInputStream in = new FileInputStream(srcFile);
					FileOutputStream out = new FileOutputStream(dstFile)) {
				byte[] dataBuffer = new byte[1024];
				int readlength = 0;
				// read returns -1 at end of stream; only readlength bytes are written, so a
				// 1324-byte file is copied as 1024 and then 300 bytes with no padding.
				while ((readlength = in.read(dataBuffer)) != -1) {
					out.write(dataBuffer, 0, readlength);
				}

				out.flush();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * 拷贝inputstream文件到指定目录 | 从资源文件拷贝到外部存储
	 * 
	 * @param in_stream
	 *        : 输入流
	 * @param in_fileName
	 *        ：文件名
	 * @param in_strDestPath
	 *        ：指定目标路径（目录全路径）
	 * @return 0：成功，-1：失败
	 */
	public static int copy(InputStream in_stream, String in_fileName, String in_strDestPath) {
		try {
			// 目标目录不存在的情况下，首先创建目录
			File targetFile = new File(in_strDestPath);
			// mkdir creates only the last path segment, so a missing grandparent leaves the
			// directory absent and the FileOutputStream below throws, giving -1.
			if (!targetFile.exists()) {
				targetFile.mkdir();
			}
			// 目标文件存在的情况下
			File outputFile = new File(in_strDestPath + File.separator + in_fileName);
			if (outputFile.exists()) {
				// An existing target is replaced with an empty file rather than appended to.
				outputFile.delete();
				outputFile.createNewFile();
			}

			// The streams close in reverse order, the buffered output first so its pending bytes
			// are flushed. Closing bin also closes the caller's in_stream.
			try (BufferedInputStream bin = new BufferedInputStream(in_stream);
					FileOutputStream out = new FileOutputStream(in_strDestPath + File.separator + in_fileName);
					BufferedOutputStream bout = new BufferedOutputStream(out)) {
				byte[] buffer = new byte[1024];
				int length = bin.read(buffer);

				while (length != -1) {
					bout.write(buffer, 0, length);
					length = bin.read(buffer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * 文件改名
	 * 
	 * @param strSrcFile
	 *        文件原始路径（全路径）
	 * @param strDstFile
	 *        文件目标路径（全路径）
	 * @return 0：成功，otherwize：错误码
	 */
	public static int rename(String strSrcFile, String strDstFile) {
		if (TextUtils.isEmpty(strSrcFile) || TextUtils.isEmpty(strDstFile)) {
			return -1;
		}

		File srcFile = new File(strSrcFile);
		if (!srcFile.exists()) {
			// 源文件不存在
			return -1;
		}

		File dstFile = new File(strDstFile);

		// 源文件存在的情况
		boolean bRet = srcFile.renameTo(dstFile);
		if (!bRet) {
			return -1;
		}

		return 0;
	}

	/**
	 * 移动文件
	 * 
	 * @param strSrcFile
	 *        文件原始路径（全路径）
	 * @param strDstPath
	 *        文件目标路径（目录）
	 * @return 0：成功，otherwize：错误码
	 */
	public static int move(String strSrcFile, String strDstPath) {
		File srcFile = new File(strSrcFile);
		// The name is joined with no separator, so strDstPath must end with one: "/a/b/" plus
		// "x.txt" gives "/a/b/x.txt".
		String strDstFullPath = strDstPath + srcFile.getName();
		return rename(strSrcFile, strDstFullPath);
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param strFile
	 *        文件路径（全路径）
	 * @return 是否存在
	 */
	public static boolean isExist(String strFile) {
		if (TextUtils.isEmpty(strFile)) {
			return false;
		}

		File srcFile = new File(strFile);
		return srcFile.exists();
	}

	/**
	 * Returns 0 for an empty path or a missing file, so those cases look the same as an empty
	 * file.
	 */
	public static long getSize(String str) {
		long lSize = 0;
		if (!TextUtils.isEmpty(str)) {
			File file = new File(str);
			if (file.exists()) {
				lSize = file.length();
			}
		}
		return lSize;
	}

	/**
	 * Appends the first length bytes of buffer; a length larger than buffer throws inside write
	 * and ends up as false.
	 */
	public static boolean write(String fileName, byte[] buffer, int length) {
		if (null == buffer || (length < 1)) {
			return false;
		}
		// Locking on the String serialises only callers that pass the same String object, such as
		// one shared constant path.
		synchronized (fileName) {
			try {
				File logFile = new File(fileName);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}

				// The second argument opens the file in append mode, so each call adds to the end.
				try (FileOutputStream fout = new FileOutputStream(logFile, true)) {
					fout.write(buffer, 0, length);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
