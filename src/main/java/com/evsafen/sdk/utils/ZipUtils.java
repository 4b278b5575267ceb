/*
 * Zip helpers that pack files and directory trees into an archive, list entry names, and extract
 * all entries or the matching ones under a root directory. Entry names are reinterpreted between
 * ISO-8859-1 and GB2312 bytes when written, listed or extracted. Each extracted path is checked by
 * targetInRoot to resolve inside the root before it is written. Each ZipFile opened here is closed
 * in a finally block, and the writers close the output stream after all files are added.
 */
package com.evsafen.sdk.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * One mebibyte, used both for buffered stream sizes and for copy buffers; extraction allocates
	 * a fresh buffer for each entry.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;

	public static void zipFiles(Collection<File> files, File zipFile)
			throws IOException {
		// Top-level items get an empty prefix, so each becomes a root entry named after the file;
		// directories recurse through addToZip.
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile), BUFFER_SIZE));
		for (File file : files) {
			addToZip(file, zipout, "");
		}
		zipout.close();
	}
	public static java.util.ArrayList<String> listZipEntryNames(File zipFile)
			throws ZipException, IOException {
		java.util.ArrayList<String> list = new java.util.ArrayList<String>();
		// listEntries returns a copy, so the archive is already closed while the names are read
		// here.
		Enumeration<?> es = listEntries(zipFile);
		while (es.hasMoreElements()) {
			ZipEntry ze = (ZipEntry) es.nextElement();

			// Uses the name as converted by getEntryName.
			String gbk = getEntryName(ze);
			list.add(gbk);
		}
		return list;
	}

	public static void zipFilesWithComment(Collection<File> files,
			File zipFile, String comment) throws IOException {
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile), BUFFER_SIZE));
		for (File file : files) {
			addToZip(file, zipout, "");
		}
		// The comment is set before close, which writes it into the archive's end record.
		zipout.setComment(comment);
		zipout.close();
	}

	public static String getEntryName(ZipEntry ze) throws UnsupportedEncodingException {
		// Each GB2312 byte of the name is decoded as one ISO-8859-1 char, so a two-byte GB2312
		// character becomes two chars.
		String gbk = new String(ze.getName().getBytes("GB2312"),
				"8859_1");
		return gbk;
	}
	@SuppressWarnings("unchecked")
	public static void unzip(File zipFile, String rootPath) throws ZipException,
			IOException {

		// The result of mkdirs isn't checked; if it fails, the error surfaces when a file is
		// opened later.
		File pathFile = new File(rootPath);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		// The ZipFile is closed once the loop ends or an error stops it.
		ZipFile zipf = new ZipFile(zipFile);
		try {
		for (Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipf
				.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			InputStream in = zipf.getInputStream(entry);

			// The root is joined before conversion, so the whole path, root included, is
			// reinterpreted as GB2312.
			String entryName = rootPath + File.separator + entry.getName();

			String realName = new String(entryName.getBytes("8859_1"), "GB2312");

			// Throws ZipException and stops the extraction if the resolved path falls outside the
			// root, for example for an entry named "../x".
			File f = targetInRoot(rootPath, realName);
			if (!f.exists()) {
				File f2 = f.getParentFile();
				if (!f2.exists()) {
					f2.mkdirs();
				}
				f.createNewFile();
			}
			// FileOutputStream truncates an existing file, so an entry overwrites what is on disk.
			OutputStream out = new FileOutputStream(f);
			byte[] by = new byte[BUFFER_SIZE];
			int c;
			// The copy ends when read returns 0 or -1.
			while ((c = in.read(by)) > 0) {
				out.write(by, 0, c);
			}
			in.close();
			out.close();
		}
		} finally {
			zipf.close();
		}
	}

	private static File targetInRoot(String rootPath, String realName)
			throws IOException {
		// The root is converted the same way as entry paths, so the prefix check compares like
		// with like. The trailing separator stops a sibling such as "/out2" from matching root
		// "/out".
		String base = new File(new String((rootPath + File.separator)
				.getBytes("8859_1"), "GB2312")).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		File f = new File(realName);
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new ZipException("Entry is outside of the target directory: "
					+ realName);
		}
		return f;
	}

	public static java.util.ArrayList<File> unzipMatching(File zipFile, String rootPath,
			String part) throws ZipException, IOException {
		java.util.ArrayList<File> files = new java.util.ArrayList<File>();
		File pathFile = new File(rootPath);
		if (!pathFile.exists()) {
			// mkdir creates only the last level, unlike unzip's mkdirs, so the parent of rootPath
			// has to exist already.
			pathFile.mkdir();
		}
		ZipFile zipf = new ZipFile(zipFile);
		try {
		for (Enumeration<?> entries = zipf.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			// part is a plain substring test on the raw entry name; for example, "res/" matches
			// every entry with a res folder anywhere in its path.
			if (entry.getName().contains(part)) {
				InputStream in = zipf.getInputStream(entry);

				String entryName = rootPath + File.separator + entry.getName();

				String realName = new String(entryName.getBytes("8859_1"), "GB2312");

				File f = targetInRoot(rootPath, realName);
				if (!f.exists()) {
					File f2 = f.getParentFile();
					if (!f2.exists()) {
						f2.mkdirs();
					}
					f.createNewFile();
				}
				OutputStream out = new FileOutputStream(f);
				byte[] by = new byte[BUFFER_SIZE];
				int c;
				while ((c = in.read(by)) > 0) {
					out.write(by, 0, c);
				}
				in.close();
				out.close();
				// Only the files written are returned, in archive order.
				files.add(f);
			}
		}
		} finally {
			zipf.close();
		}

		return files;
	}

	public static Enumeration<?> listEntries(File zipFile)
			throws ZipException, IOException {
		// The entries are copied so the ZipFile can be closed before the enumeration is returned.
		ZipFile zipf = new ZipFile(zipFile);
		try {
			return Collections.enumeration(Collections.list(zipf.entries()));
		} finally {
			zipf.close();
		}
	}

	public static String getEntryComment(ZipEntry ze) throws UnsupportedEncodingException {
		// Same conversion as getEntryName, applied to the entry comment.
		String gbk = new String(ze.getComment().getBytes("GB2312"),
				"8859_1");
		return gbk;
	}

	private static void addToZip(File file, ZipOutputStream zos,
			String rootPath) throws FileNotFoundException, IOException {
		// The platform separator joins prefix and name only when the prefix isn't blank, so a
		// top-level "a.txt" stays "a.txt" while a child of "dir" becomes "dir/a.txt".
		String filePath = rootPath
				+ (rootPath.trim().length() == 0 ? "" : File.separator)
				+ file.getName();
		// Only the entry name is converted; the file on disk is still read through the File
		// object.
		String realPath = new String(filePath.getBytes("8859_1"), "GB2312");
		if (!file.isDirectory()) {
			byte[] buf = new byte[BUFFER_SIZE];
			int c;
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(file), BUFFER_SIZE);
			// Each regular file becomes one entry; directories get no entry of their own, so empty
			// directories are not stored.
			zos.putNextEntry(new ZipEntry(realPath));
			while ((c = in.read(buf)) != -1) {
				zos.write(buf, 0, c);
			}
			in.close();
			zos.flush();
			zos.closeEntry();
		} else {
			File[] children = file.listFiles();
			for (File child : children) {
				// The unconverted filePath is passed down as the prefix, so each name is converted
				// once.
				addToZip(child, zos, filePath);
			}
		}
	}
}
