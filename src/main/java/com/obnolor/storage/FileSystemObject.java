/*
 * Static file helpers for the album and alarm folders: a base path on external storage, a
 * regular-file check, deletion that tells the media scanner, and whole-file writes.
 */
package com.obnolor.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * File helpers for the album and alarm folders on external storage.
 */
public class FileSystemObject
{
	private static final String APP_FOLDER = "ipcam";

	public static String getExternalPath()
	{
		return new File(Environment.getExternalStorageDirectory(), APP_FOLDER).getAbsolutePath();
	}

	public static boolean is_exist_file(String file_path)
	{
		return (file_path != null) && new File(file_path).isFile();
	}

	/**
	 * The media scanner is told of the removed path, so galleries drop it.
	 */
	public static boolean delete_file(String file_path, Context context)
	{
		if (file_path == null)
			return false;

		// The scanner is told only when the delete succeeded and a context was given.
		boolean deleted = new File(file_path).delete();
		if (deleted && (context != null))
			MediaScannerConnection.scanFile(context, new String[] {file_path}, null, null);
		return deleted;
	}

	public static boolean write_file(byte[] data, String file_path)
	{
		if ((data == null) || (file_path == null))
			return false;

		File file = new File(file_path);
		File parent = file.getParentFile();
		// If the folders cannot be made, opening the stream fails and the method returns false.
		if (parent != null)
			parent.mkdirs();

		// Replaces any existing file; any exception gives false.
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
			return true;
		} catch (Exception ex)
		{
			return false;
		}
	}
}
