/*
 * Stand-in for the TIBCO library class com.tibco.neo.util.FileUtils,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.util;

import com.tibco.neo.exception.BaseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Creates the folder and its parents if they do not exist.
	 * 
	 * @param folder the folder
	 * @throws BaseException if the folder cannot be created
	 */
	public static void maybeCreateFolder(File folder) throws BaseException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new BaseException("Cannot create the folder " + folder); //$NON-NLS-1$
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 * 
	 * @param file the file or folder
	 */
	public static void removeAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				removeAll(child);
			}
		}
		file.delete();
	}

	/**
	 * Copies a file, or a folder with everything in it, creating the target's
	 * parent folders.
	 * 
	 * @param src the file or folder to copy
	 * @param dst the copy
	 * @throws IOException if the copy fails
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			for (File child : src.listFiles()) {
				copyFile(child, new File(dst, child.getName()));
			}
			return;
		}
		dst.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the rest of a stream into another; neither is closed.
	 * 
	 * @param in the source
	 * @param out the target
	 * @throws IOException if reading or writing fails
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
