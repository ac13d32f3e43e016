/*
 * Static helpers that keep account-mode files: the user list, the global settings, per-user camera
 * lists with JPEG covers, the collections, and each camera's album and alarm folders. Lists are
 * saved by Java serialization of an ArrayList. A missing or unreadable list reads as an empty
 * list, and write errors are ignored. The path getters create their folders as a side effect.
 */
package com.obnolor.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

/**
 * Account mode files. Under dev_path: users.dat, global.ini and users/<user>/ with cameras.dat,
 * <camera id>.jpg covers and collections.dat. Under data_path: users/<user>/<camera id>/ with
 * album/ and alarm/<timestamp>/.
 */
public class StorageHelper
{
	private static final String USERS_FILE = "users.dat";
	private static final String GLOBAL_INI_FILE = "global.ini";
	private static final String CAMERAS_FILE = "cameras.dat";
	private static final String COLLECTIONS_FILE = "collections.dat";

	/**
	 * The dev and data trees share this users/<user_id> layout.
	 */
	private static File user_dir(String path, String user_id)
	{
		return new File(path, "users/" + user_id);
	}

	public static void create_work_folder(String dev_path, String data_path)
	{
		new File(dev_path, "users").mkdirs();
		new File(data_path, "users").mkdirs();
	}

	public static ArrayList<USER_INFO> get_users_list(String dev_path)
	{
		// read_list gives null for a missing or unreadable file, which becomes an empty list.
		ArrayList<USER_INFO> list = read_list(new File(dev_path, USERS_FILE));
		return (list != null) ? list : new ArrayList<USER_INFO>();
	}

	/**
	 * Nothing is written while dev_path is unset (before Storage.init).
	 */
	public static void save_users_list(ArrayList<USER_INFO> list, String dev_path)
	{
		if (dev_path.equals(""))
			return;
		write_object(list, new File(dev_path, USERS_FILE));
	}

	public static GLOBAL_INI_BEAN get_global_ini(String dev_path)
	{
		// Defaults stay when the file is missing. The whole block shares one catch, so a push_mode
		// that is not a constant name throws before forbidden_with_mobile is read, and both
		// settings keep their defaults.
		GLOBAL_INI_BEAN ini = new GLOBAL_INI_BEAN();
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dev_path, GLOBAL_INI_FILE)))
		{
			props.load(in);
			// valueOf needs the exact constant name, which save_global_ini writes with name().
			ini.setPUSH_MODE(Storage.PUSH_MODE.valueOf(props.getProperty("push_mode", ini.getPUSH_MODE().name())));
			ini.set_forbidden_with_mobile(Boolean.parseBoolean(props.getProperty("forbidden_with_mobile", "false")));
		} catch (Exception ex)
		{
		}
		return ini;
	}

	public static void save_global_ini(GLOBAL_INI_BEAN ini, String dev_path)
	{
		if (dev_path.equals(""))
			return;
		Properties props = new Properties();
		props.setProperty("push_mode", ini.getPUSH_MODE().name());
		props.setProperty("forbidden_with_mobile", String.valueOf(ini.get_forbidden_with_mobile()));
		try (FileOutputStream out = new FileOutputStream(new File(dev_path, GLOBAL_INI_FILE)))
		{
			// Replaces the whole file; errors are ignored.
			props.store(out, null);
		} catch (Exception ex)
		{
		}
	}

	public static ArrayList<CAMERA_INFO> get_camera_list(String user_id, String dev_path, String data_path)
	{
		return load_cameras(user_dir(dev_path, user_id));
	}

	public static void save_camera_list(String user_id, ArrayList<CAMERA_INFO> list, String dev_path)
	{
		save_cameras(list, user_dir(dev_path, user_id));
	}

	public static ArrayList<Storage.COLLECTION_INFO> get_collections_list(String user_id, String dev_path)
	{
		ArrayList<Storage.COLLECTION_INFO> list = read_list(new File(user_dir(dev_path, user_id), COLLECTIONS_FILE));
		return (list != null) ? list : new ArrayList<Storage.COLLECTION_INFO>();
	}

	public static void save_collections_list(String user_id, ArrayList<Storage.COLLECTION_INFO> list, String dev_path)
	{
		File dir = user_dir(dev_path, user_id);
		// The user's folder may not exist yet, for example before any camera was saved.
		dir.mkdirs();
		write_object(list, new File(dir, COLLECTIONS_FILE));
	}

	/**
	 * Makes the camera's album and alarm folders; the list itself is written by save_camera_list.
	 */
	public static void add_camera(String user_id, String camera_id, String dev_path, String data_path)
	{
		File dir = new File(user_dir(data_path, user_id), camera_id);
		// Only the data-side folders are made; nothing is created under dev_path.
		new File(dir, "album").mkdirs();
		new File(dir, "alarm").mkdirs();
	}

	/**
	 * Deletes the camera's cover and its album and alarm files.
	 */
	public static void remove_camera(String user_id, String camera_id, String dev_path, String data_path, Context context)
	{
		// The cover is deleted directly, without notifying the media scanner.
		new File(user_dir(dev_path, user_id), camera_id + ".jpg").delete();
		delete_tree(new File(user_dir(data_path, user_id), camera_id), context);
	}

	public static void remove_user(String user_id, String dev_path, String data_path, Context context)
	{
		delete_tree(user_dir(dev_path, user_id), context);
		delete_tree(user_dir(data_path, user_id), context);
	}

	public static String get_album_folder(String user_id, String camera_id, String data_path)
	{
		return album_folder(user_dir(data_path, user_id), camera_id);
	}

	public static ArrayList<ALBUM_ITEM> get_local_records_list(String user_id, String camera_id, String data_path)
	{
		return records_list(get_album_folder(user_id, camera_id, data_path));
	}

	public static void delete_local_records_list(String user_id, String camera_id, String data_path, Context context)
	{
		delete_records(get_album_folder(user_id, camera_id, data_path), context);
	}

	public static String get_alarm_folder(String user_id, String camera_id, String timestamp, String data_path)
	{
		// The timestamp becomes a folder name, and the folder is created on each call.
		File dir = new File(user_dir(data_path, user_id), camera_id + "/alarm/" + timestamp);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static void delete_alarm_folder(String user_id, String camera_id, String data_path, Context context)
	{
		delete_tree(new File(user_dir(data_path, user_id), camera_id + "/alarm"), context);
	}

	// Shared with UCCamStorageHelper, which keeps the same layout in its own folders.

	static ArrayList<CAMERA_INFO> load_cameras(File dir)
	{
		// decodeFile gives null for a file it cannot decode, which leaves that camera's cover
		// null.
		ArrayList<CAMERA_INFO> list = read_list(new File(dir, CAMERAS_FILE));
		if (list == null)
			return new ArrayList<CAMERA_INFO>();
		for (CAMERA_INFO camera : list)
		{
			File cover = new File(dir, camera.getId() + ".jpg");
			if (cover.isFile())
				camera.SetCover(BitmapFactory.decodeFile(cover.getAbsolutePath()));
		}
		return list;
	}

	static void save_cameras(ArrayList<CAMERA_INFO> list, File dir)
	{
		dir.mkdirs();
		// Covers are written after the list. A camera without a cover keeps any older <id>.jpg,
		// since nothing is deleted here.
		write_object(list, new File(dir, CAMERAS_FILE));
		for (CAMERA_INFO camera : list)
		{
			if (camera.GetCover() == null)
				continue;
			try (FileOutputStream out = new FileOutputStream(new File(dir, camera.getId() + ".jpg")))
			{
				// JPEG quality 90; a failed cover write is ignored and the rest continue.
				camera.GetCover().compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception ex)
			{
			}
		}
	}

	static String album_folder(File dir, String camera_id)
	{
		// Created on each call, so callers always get an existing folder.
		File folder = new File(dir, camera_id + "/album");
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * A .jpg file is an image, any other file a video clip; newest first by modification time.
	 */
	static ArrayList<ALBUM_ITEM> records_list(String folder)
	{
		ArrayList<ALBUM_ITEM> list = new ArrayList<ALBUM_ITEM>();
		File[] files = new File(folder).listFiles();
		if (files == null)
			return list;
		for (File file : files)
		{
			// Only regular files count; subfolders are skipped.
			if (file.isFile())
				list.add(new ALBUM_ITEM(file.getName().toLowerCase().endsWith(".jpg"),
						new Date(file.lastModified()), file.length(), file.getAbsolutePath()));
		}
		// Newest modification time first; equal times sort by path descending, so b.mp4 comes
		// before a.jpg.
		Collections.sort(list, (a, b) -> (a.getDate().equals(b.getDate()))
				? b.getPath().compareTo(a.getPath()) : b.getDate().compareTo(a.getDate()));
		return list;
	}

	static void delete_records(String folder, Context context)
	{
		// Deletes only the folder's own files; subfolders are left alone.
		File[] files = new File(folder).listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isFile())
				FileSystemObject.delete_file(file.getAbsolutePath(), context);
		}
	}

	static void delete_tree(File file, Context context)
	{
		// Children go first so each directory is empty when it is deleted. Files go through
		// delete_file so the media scanner is told.
		File[] files = file.listFiles();
		if (files != null)
		{
			for (File child : files)
				delete_tree(child, context);
		}
		if (file.isFile())
			FileSystemObject.delete_file(file.getAbsolutePath(), context);
		else
			file.delete();
	}

	/**
	 * The runtime cast checks only for an ArrayList, not its element type; any other object throws
	 * inside the try and gives null.
	 */
	@SuppressWarnings("unchecked")
	private static <T> ArrayList<T> read_list(File file)
	{
		if (!file.isFile())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			return (ArrayList<T>) in.readObject();
		} catch (Exception ex)
		{
			return null;
		}
	}

	private static void write_object(Object object, File file)
	{
		// Overwrites the file. A failure is ignored and may leave a partial file, which read_list
		// later reads as null, giving an empty list.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(object);
		} catch (Exception ex)
		{
		}
	}
}
