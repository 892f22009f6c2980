package com.gardavik.utils;

import com.gardavik.live.LiveLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Static file helpers; failures are printed or logged, and copyFile also throws them.
 */
public class FileOperate {
	public static final String TAG = "FileOperate";

	// 获取本地playList
	public static String getLocalPlayList(String path) {
		// Reads the whole file in 1023-byte chunks, then decodes it with the default charset.
		// Returns null on any error.
		try {
			ByteArrayOutputStream ret = new ByteArrayOutputStream();
			DataInputStream dis = new DataInputStream(new FileInputStream(path));
			try {
				byte[] buffer = new byte[1023];
				int i = dis.read(buffer);// 返回的是读出字节的个数
				while (i > 0) {
					ret.write(buffer, 0, i);
					i = dis.read(buffer);
				}
			} finally {
				dis.close();
			}
			return ret.toString();
		} catch (Exception e) {
			e.printStackTrace();
			LiveLog.logError(TAG, "Get exception: "+ e.toString());
		}
		return null;
	}

	/**
	 * Empties the folder, then deletes the folder itself; failures are printed only.
	 */
	public static void delFolder(String folderPath) {
		LiveLog.logDebug(TAG, "begin to delete folder:"+folderPath);
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			new File(folderPath).delete(); // 删除空文件夹
		} catch (Exception e) {
			System.out.println("删除文件夹操作出错");
			e.printStackTrace();
		}
	}

	// 删除指定文件夹下所有文件
	// param path 文件夹完整绝对路径
	public static boolean delAllFile(String path) {
		// Returns true only if at least one subdirectory was found. A missing path, a
		// non-directory, or plain files alone give false.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// Subdirectories are emptied, then removed through delFolder, which empties them
				// once more before deleting.
				delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
				delFolder(path + "/" + tempList[i]);// 再删除空文件夹
				flag = true;
			}
		}
		return flag;
	}
	
	// 通过FileChannel复制文件
	// A file that can't be read or written throws IOException, and both files are closed.
	public static void copyFile(File in, File out) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);
			FileChannel fcin = fis.getChannel();
			FileChannel fcout = fos.getChannel();
			fcin.transferTo(0, fcin.size(), fcout);
			fcin.close();
			fcout.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		}
	}

}
