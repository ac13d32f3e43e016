/*
 * Keeps the uccam camera list in memory and on disk. init points dev_dir at the files dir's
 * "uccam" folder and data_dir at the external path's "uccam" folder, creates both, loads the list
 * from dev_dir and hands that same list object back to the caller. Each add, remove and
 * update_camera_* call finds the camera by id, changes it and writes the whole list back through
 * StorageHelper. Album and record calls work on a per-camera folder under data_dir. init must run
 * first: until then dev_dir is null and saves are skipped.
 */
package com.obnolor.storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

/**
 * Uccam mode: one camera list with no user, in the files dir's and the external path's "uccam"
 * folders, laid out as one account user's. Each change is saved at once.
 */
public class UCCamStorageHelper
{
	/**
	 * Kept from init so the methods that take no context can pass one to StorageHelper's delete
	 * helpers.
	 */
	private static Context m_context;
	/**
	 * Private folder that holds the saved list and each camera's "<id>.jpg"; while it is null,
	 * save_camera_list writes nothing.
	 */
	private static File dev_dir;
	private static File data_dir;
	/**
	 * Replaced by init with the loaded list; the caller gets that same object, so its changes and
	 * this helper's saves act on one list.
	 */
	private static ArrayList<CAMERA_INFO> camera_list = new ArrayList<CAMERA_INFO>();

	/**
	 * The returned list is the one Storage changes and this helper saves.
	 */
	public static ArrayList<CAMERA_INFO> init(Context context)
	{
		m_context = context;
		dev_dir = new File(context.getApplicationContext().getFilesDir(), "uccam");
		data_dir = new File(FileSystemObject.getExternalPath(), "uccam");
		dev_dir.mkdirs();
		data_dir.mkdirs();
		camera_list = StorageHelper.load_cameras(dev_dir);
		return camera_list;
	}

	/**
	 * Linear search by id that returns the first match, or null when no entry has the id.
	 */
	private static CAMERA_INFO find(String camera_id)
	{
		for (CAMERA_INFO camera : camera_list)
		{
			if (camera.getId().equals(camera_id))
				return camera;
		}
		return null;
	}

	/**
	 * The context parameter is not used; the list always goes to dev_dir.
	 */
	public static void save_camera_list(Context context)
	{
		if (dev_dir != null)
			StorageHelper.save_cameras(camera_list, dev_dir);
	}

	/**
	 * Storage has already put the camera in the list.
	 */
	public static void add_camera(CAMERA_INFO camera_info)
	{
		// Storage may already hold this same object, so it is added only when no entry has its id;
		// the save below runs either way.
		if (find(camera_info.getId()) == null)
			camera_list.add(camera_info);
		StorageHelper.album_folder(data_dir, camera_info.getId());
		save_camera_list(m_context);
	}

	public static void remove_camera(String camera_id)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
			camera_list.remove(camera);
		// The cover file is deleted even when the id was not in the list; File.delete just returns
		// false for a missing file.
		new File(dev_dir, camera_id + ".jpg").delete();
		StorageHelper.delete_tree(new File(data_dir, camera_id), m_context);
		save_camera_list(m_context);
	}

	/**
	 * Same pattern for every update_camera_* method: an unknown id changes nothing and saves
	 * nothing.
	 */
	public static void update_camera_master(String camera_id, boolean master)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.set_master(master);
			save_camera_list(m_context);
		}
	}

	public static void update_camera_alias(String camera_id, String alias)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.setAlias(alias);
			save_camera_list(m_context);
		}
	}

	public static void update_camera_user(String camera_id, String user)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.setUser(user);
			save_camera_list(m_context);
		}
	}

	public static void update_camera_pwd(String camera_id, String pwd)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.setPwd(pwd);
			save_camera_list(m_context);
		}
	}

	public static void update_camera_https(String camera_id, boolean https)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.setHttps(https);
			save_camera_list(m_context);
		}
	}

	public static void update_camera_cover(String camera_id, Bitmap cover)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.SetCover(cover);
			save_camera_list(m_context);
		}
	}

	public static void update_camera_obj_id(String camera_id, String obj_id)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.setObj_id(obj_id);
			save_camera_list(m_context);
		}
	}

	public static void update_camera_stream(String camera_id, int stream)
	{
		CAMERA_INFO camera = find(camera_id);
		if (camera != null)
		{
			camera.set_stream(stream);
			save_camera_list(m_context);
		}
	}

	/**
	 * add_camera asks StorageHelper for this same folder under data_dir when a camera is added.
	 */
	public static String get_album_folder(String camera_id)
	{
		return StorageHelper.album_folder(data_dir, camera_id);
	}

	public static ArrayList<ALBUM_ITEM> get_local_records_list(String camera_id)
	{
		return StorageHelper.records_list(get_album_folder(camera_id));
	}

	public static void delete_local_records_list(String camera_id)
	{
		// Works on the folder that get_local_records_list reads from.
		StorageHelper.delete_records(get_album_folder(camera_id), m_context);
	}
}
