/*
 * Recursive directory helpers over java.io.File that return 0 on success and -1, or a nonzero code
 * passed up from a nested call, on failure. removeDir and copyDir walk a tree the same way: list
 * the child names, join each to the parent with File.separator, recurse into subdirectories and
 * handle plain files directly, stopping at the first nonzero result. copyDir hands each file to
 * CldFile.copy without overwrite. Nothing is rolled back, so a failure partway leaves earlier
 * deletions or copies in place.
 */
package com.belbetra.file;

import android.text.TextUtils;

import java.io.File;

/**
 * 目录操作类
 * 
 */
public class CldDirectory {

	/**
	 * 创建目录
	 * 
	 * @param str
	 *        目录路径
	 * @return 0：成功；otherwize：错误码
	 */
	public static int makeDir(String str) {
		if (TextUtils.isEmpty(str)) {
			return -1;
		}

		File f = new File(str);
		// An existing path counts as success even when it is a plain file rather than a directory.
		if (f.exists()) {
			return 0;
		}

		// mkdirs also creates missing parents, so "/a/b/c" works when only "/a" exists.
		boolean bRet = f.mkdirs();
		if (!bRet) {
			return -1;
		}

		return 0;
	}

	/**
	 * 删除目录（包括子目录和文件）
	 * 
	 * @param str
	 *        目录全路径
	 * @return 0：成功，otherwize：错误码
	 */
	public static int removeDir(String str) {
		if (TextUtils.isEmpty(str)) {
			return -1;
		}

		File f = new File(str);
		// A path that is already gone counts as removed, so repeated calls return 0.
		if (!f.exists()) {
			// 文件不存在
			return 0;
		}

		int nRet;
		String[] strFileNameList = f.list();
		// A plain file or an unreadable directory has no listing.
		if (null == strFileNameList) {
			return -1;
		}
		// Children are cleared first because File.delete refuses a non-empty directory.
		for (int i = 0; i < strFileNameList.length; i++) {
			String strPath = str + File.separator + strFileNameList[i];
			File tempFile = new File(strPath);
			if (tempFile.isDirectory()) {
				// 子目录递归删除
				nRet = removeDir(strPath);
				// The first failure ends the walk: entries deleted earlier stay deleted and later
				// siblings are left alone.
				if ( 0 != nRet) {
					return nRet;
				}
			} else {
				// 文件直接删除
				boolean bRet = tempFile.delete();
				if (!bRet) {
					return -1;
				}
			}
		}

		// 删除本目录
		boolean bRet = f.delete();
		if (!bRet) {
			return -1;
		}

		return 0;
	}

	/**
	 * 移动目录（包括子目录和文件）
	 * 
	 * @param strSrcPath
	 *        源目录全路径
	 * @param strDstPath
	 *        目的目录全路径
	 * @return 0：成功，otherwize：错误码
	 */
	public static int moveDir(String strSrcPath, String strDstPath) {
		if (TextUtils.isEmpty(strSrcPath) || TextUtils.isEmpty(strDstPath)) {
			return -1;
		}

		File srcFile = new File(strSrcPath);
		if (!srcFile.exists()) {
			// 文件不存在
			return -1;
		}

		File dstFile = new File(strDstPath);
		// This is a single File.renameTo call with no copy step, so any case the platform cannot
		// rename in place returns -1.
		boolean bRet = srcFile.renameTo(dstFile);
		if (!bRet) {
			return -1;
		}

		return 0;
	}

	/**
	 * 复制目录（包括子目录和文件）
	 * 
	 * @param strSrcPath
	 *        源目录全路径
	 * @param strDstPath
	 *        目的目录全路径
	 * @return 0：成功，otherwize：错误码
	 */
	public static int copyDir(String strSrcPath, String strDstPath) {
		if (TextUtils.isEmpty(strSrcPath) || TextUtils.isEmpty(strDstPath)) {
			return -1;
		}

		File srcFile = new File(strSrcPath);
		if (!srcFile.exists()) {
			// 文件不存在
			return -1;
		}

		// 创建目的目录
		makeDir(strDstPath);

		int nRet;
		// A plain-file source has no listing, so it returns -1 after the destination directory was
		// already created above.
		String[] strFileNameList = srcFile.list();
		if (null == strFileNameList) {
			return -1;
		}
		for (int i = 0; i < strFileNameList.length; i++) {
			String tmpSrcPath = strSrcPath + File.separator + strFileNameList[i];
			String tmpDstPath = strDstPath + File.separator + strFileNameList[i];
			File tmpSrcFile = new File(tmpSrcPath);
			if (tmpSrcFile.isDirectory()) {
				// 子目录递归复制
				nRet = copyDir(tmpSrcPath, tmpDstPath);
				if (0 != nRet) {
					return nRet;
				}
			} else {
				// 文件直接复制
				nRet = CldFile.copy(tmpSrcPath, tmpDstPath, false);
				if (0 != nRet) {
					return nRet;
				}
			}
		}

		return 0;
	}

	/**
	 * 判断目录或文件是否存在
	 * 
	 * @param path
	 *        目录，文件路径（全路径）
	 * @return 是否存在
	 */
	public static boolean isExist(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}

		File f = new File(path);
		return f.exists();
	}

	/**
	 * 在某个目录下查找指定文件名文件
	 * 
	 * @param dirPath
	 *        只是目录,不精确到文件
	 * @param fileName
	 *        文件名
	 * @return 是否找到
	 */
	public static boolean findFileInDirectory(File dirPath, String fileName) {
		// Only direct children are checked. Subdirectories are not searched, and a directory with
		// a matching name does not count; a null listing (dirPath is not a directory or cannot be
		// read) gives false.
		File[] files = dirPath.listFiles();
		if (null == files) {
			return false;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if (files[i].getName().equals(fileName)) {
					return true;
				}
			}
		}
		return false;
	}
}
