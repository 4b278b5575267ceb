/*
 * Reads and writes files for the SDK. writeToFile encrypts text with EncryptionHelper, using the
 * context held in UELogHelper.state, and writes it as UTF-8 through Okio. readDecryptedFile reads
 * the same way and decrypts, so the two form a pair. Other helpers delete, truncate, copy and
 * clear files. I/O failures are logged or printed rather than thrown, and reads return an empty
 * string on any failure.
 */
package com.evsafen.network;

import android.text.TextUtils;

import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.LogManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 文件存储工具
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * 写文件
	 */
	public static void writeToFile(File file, String content) {
		// A null file or empty content writes nothing, so an existing file keeps its old contents;
		// the same holds when encryption yields empty text.
		if (file != null && !TextUtils.isEmpty(content)) {
			EncryptionHelper encryptionHelper = EncryptionHelper.getInstance(UELogHelper.state.context);
			String encryptString = encryptionHelper.encrypt(content);
			if (TextUtils.isEmpty(encryptString)) return;
			BufferedSink bufferedSink = null;
			try {
				// Okio.sink opens the file for overwrite, so earlier contents are replaced rather
				// than appended to.
				bufferedSink = Okio.buffer(Okio.sink(file));
				bufferedSink.writeUtf8(encryptString);
			} catch (FileNotFoundException e) {
				LogManager.logError(TAG, "file not found", e);
			} catch (IOException e) {
				LogManager.logError(TAG, "exception", e);
			} finally {
				// Closing the buffered sink flushes it, so the encrypted text only reaches disk
				// here.
				closeQuietly(bufferedSink);
			}
		}
	}

	/**
	 * 删除目录
	 */
	public static void deleteDirectory(File delFolderName) {
		if (null == delFolderName) return;
		if (!delFolderName.exists()) return;
		if (!delFolderName.isDirectory()) return;
		File files[] = delFolderName.listFiles();
		// Recurses depth first so each subdirectory is emptied before its own delete, since
		// File.delete fails on a non-empty directory.
		for (File file : files) {
			if (file.isFile()) file.delete();
			else if (file.isDirectory()) deleteDirectory(file);
		}
		delFolderName.delete();
	}

	/**
	 * 删除文件
	 */
	public static void deleteFile(File file) {
		if (file.exists()) {
			// When delete fails, the file is truncated to zero length instead, so later reads see
			// empty content.
			if(!file.delete()){
				createEmptyFile(file);
			}

		}
	}

	public static void createEmptyFile(File file){
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file);
		} catch(IOException ex) {
			LogManager.logError(TAG, ex.getMessage(), ex);
		} finally {
			closeQuietly(fileWriter);
		}
	}

	/**
	 * 读文件返回string
	 */
	public static String readDecryptedFile(File file) {
		String content = readFile(file);
		// Empty or unreadable files return empty without calling decrypt.
		if (TextUtils.isEmpty(content)) return "";
		EncryptionHelper encryptionHelper = EncryptionHelper.getInstance(UELogHelper.state.context);
		String decryptString = encryptionHelper.decrypt(content);
		return decryptString;
	}

	public static String readFile(File file) {
		if (null == file) return "";
		BufferedSource bufferedSource = null;
		try {
			bufferedSource = Okio.buffer(Okio.source(file));
			String content = bufferedSource.readUtf8();
			if (TextUtils.isEmpty(content)) return "";
			return content;
		} catch (FileNotFoundException e) {
			LogManager.logError(TAG, "file not found", e);
		} catch (IOException e) {
			LogManager.logError(TAG, "exception", e);
		} finally {
			closeQuietly(bufferedSource);
		}
		return "";
	}

	public static String readFileByPath(String filePath) {
		return readFile(new File(filePath));
	}

	/**
	 * Null entries are skipped and close failures swallowed, so this can run in finally blocks
	 * without replacing the original exception.
	 */
	public static void closeQuietly(Closeable... closeables) {
		if (null == closeables) return;
		for (Closeable closeable : closeables) {
			if (null != closeable) try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	public static void copyFile(File from, File to) {
		try {
			FileInputStream fromInput = new FileInputStream(from);
			FileOutputStream toOutput = new FileOutputStream(to);
			// Copies in 2 MiB chunks (2048 * 1024 bytes); n is the count actually read, so a final
			// partial chunk is written exactly.
			byte[] bts = new byte[2048 * 1024];
			int n;
			while ((n = fromInput.read(bts)) != -1) {
				toOutput.write(bts, 0, n);
			}
			fromInput.close();
			toOutput.flush();
			toOutput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除目录下的文件
	 */
	public static void clearFiles(File path) {
		if (path == null || !path.exists() || !path.isDirectory()) {
			return;
		}
		File files[] = path.listFiles();
		// Only plain files directly inside path are removed; subdirectories and their contents
		// stay.
		for (File f : files) {
			if (f.isFile()) {
				f.delete();
			}
		}
	}
}
