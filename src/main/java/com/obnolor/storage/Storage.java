/*
 * Keeps the app's stored state in static fields and mirrors changes to disk through StorageHelper,
 * or through UCCamStorageHelper when the uccam flag is set. init must run first: it fills the
 * paths, the user list, the global settings and the uccam camera list, and most other methods
 * return early or give empty results until it has. set_current_user then loads that user's camera
 * and collection lists, which the add, remove, update and merge methods change in place and save.
 * merge_cameras and merge_collections reconcile those lists with lists from WebService, and a
 * single listener is told about saved collection changes.
 */
package com.obnolor.storage;

import android.content.Context;
import android.graphics.Bitmap;

import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Storage
{
	/**
	 * Doubles as the initialised flag: while it is null, init does its one-time setup and most
	 * methods return at once. Later init calls only replace it.
	 */
	private static Context m_context;
	
	/**
	 * Internal files directory of the application, set once by init. Settings, the user list and
	 * per-user camera and collection lists are saved under it; it stays empty until init runs.
	 */
	private static String dev_path = "";
	/**
	 * External path from FileSystemObject, passed to the helpers for camera folders, albums, local
	 * records and alarm folders.
	 */
	private static String data_path = "";
	
	/**
	 * Holds defaults until init loads the saved settings; each setter below writes the whole
	 * object back after changing one value.
	 */
	private static GLOBAL_INI_BEAN global_ini = new GLOBAL_INI_BEAN();
	
	/**
	 * Every known login. update_user keeps the most recently updated user at the end of the list
	 * and marks it latest.
	 */
	private static ArrayList<USER_INFO> user_list = new ArrayList<USER_INFO>();
	
	/**
	 * Id of the current user. The empty string means none, and camera and collection methods then
	 * do nothing outside uccam mode.
	 */
	private static String m_user_id = ""; 
	/**
	 * Current user's cameras, replaced by set_current_user. get_cameras hands out this same list,
	 * so callers see later in-place edits.
	 */
	private static ArrayList<CAMERA_INFO> camera_list = new ArrayList<CAMERA_INFO>();
	/**
	 * Current user's collections, handed out as the same live list by get_collections.
	 */
	private static ArrayList<COLLECTION_INFO> collections_list = new ArrayList<COLLECTION_INFO>();


    /**
     * Stored as a user's type by update_user. ACCOUNT_USER fills name and password, QQ_USER and
     * FACEBOOK_USER fill open id and token, and any other type, OFFLINE_USER included, sets
     * neither.
     */
    public static final int
            ACCOUNT_USER = 1,
            QQ_USER = 2,
            FACEBOOK_USER = 3,
            OFFLINE_USER = 0;
    
    /**
     * One saved collection. merge_collections copies only collection_id, alias and cover_url from
     * the service, so user, pwd, valid, recent and stream are local values that survive a merge.
     * New entries start with user guest, an empty pwd, valid true and zeros.
     */
    public static class COLLECTION_INFO implements Serializable
    {
    	private static final long serialVersionUID = 1L;
    	
    	public String collection_id = "";
    	public String alias = "";
    	public String user = "guest";
    	public String pwd = "";
    	public String cover_url = "";
    	public boolean valid = true; 
    	public int recent = 0;
    	public int stream = 0;
    }
    
    /**
     * Kept in global_ini; set_push_mode saves a new value at once.
     */
    public static enum PUSH_MODE
    {
    	NEVER,
    	IN_RUNNING,
    	ALWAYS,
    }
    
    /**
     * Called with no arguments after saved collection changes: a merge that changed something,
     * add_collection, remove_collection and the valid, recent and stream updates.
     * update_collection_pwd does not call it.
     */
    public interface collections_changed_listener
    {
    	public abstract void on_collections_changed();
    }
    
    private static collections_changed_listener m_collections_changed_listener;
    /**
     * Only one listener is held; a new one replaces the old, and null turns notification off.
     */
    public static void set_collections_changed_listener(collections_changed_listener listener)
    {
    	m_collections_changed_listener = listener;
    }
    
    /**
     * Setup runs only on the first call. Later calls just swap in the given context, leaving paths
     * and lists as first loaded.
     */
    public static void init(Context context)
    {
    	if (m_context == null)
    	{
    		dev_path = context.getApplicationContext().getFilesDir().getAbsolutePath();
    		data_path = FileSystemObject.getExternalPath();

    		// The work folders are created before the user list and settings are read from
    		// dev_path.
    		StorageHelper.create_work_folder(dev_path, data_path);
    		
    		user_list = StorageHelper.get_users_list(dev_path);
    		global_ini = StorageHelper.get_global_ini(dev_path);
    		
    		// Loaded even when uccam is false, so the list is ready if the flag is switched on
    		// later.
    		uccam_cameras_list = UCCamStorageHelper.init(context);
    	}

        // Assigned outside the if, so every call updates the context later used for file deletions
        // and media calls.
        m_context = context;
    }
    
    public static PUSH_MODE push_mode()
    {
    	return global_ini.getPUSH_MODE();
    }
    
    /**
     * Saves global_ini as soon as the mode changes, so the choice persists without a separate save
     * call.
     */
    public static void set_push_mode(PUSH_MODE mode)
    {
    	global_ini.setPUSH_MODE(mode);
    	StorageHelper.save_global_ini(global_ini, dev_path);
    }
    
    public static boolean forbidden_with_mobile()
    {
    	return global_ini.get_forbidden_with_mobile();
    }
    
    /**
     * Saves global_ini right away, the same way set_push_mode does.
     */
    public static void set_forbidden_with_mobile(boolean forbidden_with_mobile)
    {
    	global_ini.set_forbidden_with_mobile(forbidden_with_mobile);
    	StorageHelper.save_global_ini(global_ini, dev_path);
    }

    /**
     * Returns the live list, not a copy; changes made through it are written by the next save of
     * the user list.
     */
    public static ArrayList<USER_INFO> get_users_info()
	{
		return user_list;
	}
    
    /**
     * Inserts or updates a user, leaves the latest flag only on that user, moves it to the end of
     * user_list and saves the list. Example: with [A, B, C] and user_id B, found_index is 1, so B
     * is removed and re-added, giving [A, C, B] with only B marked latest. A new id is appended
     * the same way. Does nothing before init.
     */
    public static void update_user(String user_id, String name_or_openid, String pwd_or_token, int user_type, String user_alias)
    {
    	if (m_context == null)
    		return;
    	
    	boolean found = false;
    	int found_index = 0;
    	for(USER_INFO user_info : user_list)
    	{
    		// The flag is cleared on every entry, not only the match, so it remains only on
    		// entries whose id matches or on the new user added below.
    		user_info.setLatest(false);
    		if (user_info.getId().equals(user_id))
    		{
    			found = true;
    			// The list is not changed inside the loop; the move to the end waits until the
    			// loop is done.
    			found_index = user_list.indexOf(user_info);

    			user_info.setUserType(user_type);
    			user_info.setLatest(true);
    			user_info.setAlias(user_alias);
    			if (user_type == Storage.ACCOUNT_USER)
    			{
    				user_info.setName(name_or_openid);
        			user_info.setPwd(pwd_or_token);
    			} else
    			if ((user_type == Storage.QQ_USER) || (user_type == Storage.FACEBOOK_USER))
    			{
    				user_info.setOpenID(name_or_openid);
    				user_info.setAccessToken(pwd_or_token);
    			}
    		}
    	}
    	
    	if (found == false)
    	{
    		USER_INFO user_info = new USER_INFO();
    		user_info.setId(user_id);
    		user_info.setUserType(user_type);
    		user_info.setLatest(true);
    		user_info.setAlias(user_alias);
    		if (user_type == Storage.ACCOUNT_USER)
			{
    			user_info.setName(name_or_openid);
    			user_info.setPwd(pwd_or_token);
			} else
			if ((user_type == Storage.QQ_USER) || (user_type == Storage.FACEBOOK_USER))
			{
				user_info.setOpenID(name_or_openid);
				user_info.setAccessToken(pwd_or_token);
			}
    		user_list.add(user_info);
    	} else
    	{
    		// remove returns the entry, which add puts back at the end, so the list keeps its
    		// size.
    		user_list.add(user_list.remove(found_index));
    	}

        StorageHelper.save_users_list(user_list, dev_path);
    }
    
    /**
     * Leaves no user marked latest and saves the list at once.
     */
    public static void clear_user_latest()
    {
    	for(USER_INFO user_info : user_list)
    	{
    		user_info.setLatest(false);
    	}
    	
    	StorageHelper.save_users_list(user_list, dev_path);
    }
    
    /**
     * Removes the first entry with this id, deletes its stored data through StorageHelper and
     * saves the list. If it was the current user, the current id and both lists are emptied. An
     * unknown id changes nothing.
     */
    public static void remove_user(String user_id)
    {
    	if (m_context == null)
    		return;
    	
    	boolean found = false;
    	for(USER_INFO user_info : user_list)
    	{
    		if (user_info.getId().equals(user_id))
    		{
    			found = true;
    			user_list.remove(user_info);
    			// Breaking straight after the removal stops the for-each before its iterator moves
    			// on over the changed list, which could otherwise throw
    			// ConcurrentModificationException.
    			break;
    		}
    	}
    	
    	if (found)
    	{
    		StorageHelper.remove_user(user_id, dev_path, data_path, m_context);
    		
    		StorageHelper.save_users_list(user_list, dev_path);
    		
    		if (m_user_id.equals(user_id))
    		{
    			m_user_id = "";
    			// The lists are cleared in place, so references handed out earlier by get_cameras
    			// and get_collections also become empty.
    			camera_list.clear();
    			collections_list.clear();
    		}
    	}
    }
    
    /**
     * Switches only to a different id that is present in user_list; otherwise it returns with
     * nothing changed. The old lists are cleared in place and then replaced with newly loaded
     * ones, so callers must call get_cameras and get_collections again to see the new user's data.
     */
    public static void set_current_user(String user_id)
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(user_id))
    		return;
    	
    	boolean found = false;
    	for(USER_INFO user_info : user_list)
    	{
    		if (user_info.getId().equals(user_id))
    		{
    			found = true;
    			break;
    		}
    	}
    	
    	if (found == false)
    		return;    	
    	
    	m_user_id = user_id;
    	
    	camera_list.clear();
    	
    	collections_list.clear();
    	
    	camera_list = StorageHelper.get_camera_list(user_id, dev_path, data_path);
    	
    	collections_list = StorageHelper.get_collections_list(user_id, dev_path);
    }
    
    /**
     * Returns m_user_id only while that user still exists in user_list; otherwise it returns the
     * empty string.
     */
    public static String get_current_user_id()
    {
    	if (m_context == null)
    		return "";
    	
    	if (m_user_id.equals(""))
    		return "";
    	
    	for(USER_INFO user_info : user_list)
    	{
    		if (user_info.getId().equals(m_user_id))
    		{
    			return user_info.getId();
    		}
    	}
    	
    	return "";
    }
    
    /**
     * Same lookup as get_current_user_id, returning the alias of the matching user.
     */
    public static String get_current_user_alias()
    {
    	if (m_context == null)
    		return "";
    	
    	if (m_user_id.equals(""))
    		return "";

    	for(USER_INFO user_info : user_list)
    	{
    		if (user_info.getId().equals(m_user_id))
    		{
    			return user_info.getAlias();
    		}
    	}

    	return "";
    }
    
    /**
     * Public switch read by every camera method. When true, those methods use uccam_cameras_list
     * and UCCamStorageHelper and need no current user; merge_cameras, the collection methods and
     * the alarm methods ignore it.
     */
    public static boolean uccam = false;
    private static ArrayList<CAMERA_INFO> uccam_cameras_list = new ArrayList<CAMERA_INFO>();
    /**
     * Returns the live list for the current mode, so holders see later changes and clears.
     */
    public static ArrayList<CAMERA_INFO> get_cameras()
    {
    	if (uccam)
    		return uccam_cameras_list;
    	else
    		return camera_list;
    }
    
    public static ArrayList<COLLECTION_INFO> get_collections()
    {
    	return collections_list;
    }
    
    /**
     * Makes camera_list match the service list by id. Local cameras missing from it are dropped,
     * matches take https, obj_id and alias from the service, and new ids are added. It saves and
     * returns true only if something changed. Example: local [c1, c2] and service [c2, c3] drop
     * c1, refresh c2, add c3 and return true. It works on camera_list even in uccam mode, and
     * returns false before init or with no current user.
     */
    public static boolean merge_cameras(ArrayList<WebService.SERVICE_CAMERA_INFO> cameras)
    {
    	boolean local_changed = false;
    	
    	if (m_context == null)
    		return false;
    	
    	if (m_user_id.equals(""))
    		return false;
    
    	//删除多余的本地摄像机
    	Iterator<CAMERA_INFO> iterator = camera_list.iterator();
    	while (iterator.hasNext())
    	{
    		CAMERA_INFO camera_info = iterator.next();
    		boolean found = false;
    		
    		for (WebService.SERVICE_CAMERA_INFO service_camera : cameras) 
    		{
    			if (camera_info.getId().equals(service_camera.id))
    			{
    				found = true;
    				
    				// Only https, obj_id and alias are synced; model, user, pwd and other local
    				// settings of an existing camera are kept.
    				if (camera_info.getHttps() != service_camera.https)
    				{
    					local_changed = true;
    					camera_info.setHttps(service_camera.https);
    				}   				
    				
    				if (camera_info.getObj_id().equals(service_camera.obj_id) == false)
    				{
    					local_changed = true;
    					camera_info.setObj_id(service_camera.obj_id);
    				}   
    				
    				if (camera_info.getAlias().equals(service_camera.alias) == false)
    				{
    					local_changed = true;
    					camera_info.setAlias(service_camera.alias);
    				} 
    				
    				break;
    			}
    		}
    		
    		if (found == false)
    		{
    			local_changed = true;
    			// Removing through the iterator keeps the loop valid; calling camera_list.remove
    			// here would break the iteration.
    			iterator.remove();
    		} 
    	}
    	
    	//增加本地缺少的摄像机
    	for (WebService.SERVICE_CAMERA_INFO service_camera : cameras)
    	{
    		boolean found = false;
    		
    		// Runs after the removal pass, so it checks surviving cameras plus those added for
    		// earlier service entries; a service id listed twice is therefore added once.
    		for (CAMERA_INFO camera_info : camera_list) 
    		{
    			if (camera_info.getId().equals(service_camera.id))
    			{
    				found = true;
    				break;
    			}
    		}
    		
    		if (found == false)
    		{
    			local_changed = true;
    			
    			CAMERA_INFO camera_info = new CAMERA_INFO();
    			camera_info.setId(service_camera.id);
 
    			camera_info.setObj_id(service_camera.obj_id);
    			
    			camera_info.setHttps(service_camera.https);
    			
    			camera_info.setAlias(service_camera.alias);

    			try{
        			// A model that does not parse as an integer falls back to 0 instead of failing
        			// the whole merge.
        			camera_info.setModel(Integer.parseInt(service_camera.model));
        		} catch(Exception ex)
        		{
        			camera_info.setModel(0);
        		}
    			
    			// An empty service user is stored as admin with an empty password; otherwise both
    			// user and password come from the service.
    			if (service_camera.user.equals(""))
    			{
    				camera_info.setUser("admin");
    				camera_info.setPwd("");
    			} else
    			{
    				camera_info.setUser(service_camera.user);  
    				camera_info.setPwd(service_camera.pwd);    				
    			}

    			camera_list.add(camera_info);
    		}
    	}
    	
    	// Nothing is written when every camera already matched.
    	if (local_changed)
    	{
    		//保存本地摄像机信息
    		StorageHelper.save_camera_list(m_user_id, camera_list, dev_path);
    	}
    	
    	return local_changed;
    }
    
    /**
     * Same two-pass reconcile as merge_cameras, syncing only alias and cover_url for matching
     * collection ids. When anything changed it saves first and then notifies the listener, so the
     * listener runs after the list is stored.
     */
    public static boolean merge_collections(ArrayList<WebService.SERVICE_COLLECTION_INFO> collections)
    {
    	boolean local_changed = false;
    	
    	if (m_context == null)
    		return false;
    	
    	if (m_user_id.equals(""))
    		return false;
    	
    	//删除多余的本地收藏夹
    	Iterator<COLLECTION_INFO> iterator = collections_list.iterator();
    	while (iterator.hasNext())
    	{
    		COLLECTION_INFO collection_info = iterator.next();
    		boolean found = false;
    		
    		for (WebService.SERVICE_COLLECTION_INFO service_collection : collections) 
    		{
    			if (collection_info.collection_id.equals(service_collection.collection_id))
    			{
    				found = true;
    				
    				if (collection_info.alias.equals(service_collection.alias) == false)
    				{
    					local_changed = true;
    					collection_info.alias = service_collection.alias;
    				}  
    				
    				if (collection_info.cover_url.equals(service_collection.cover_url) == false)
    				{
    					local_changed = true;
    					collection_info.cover_url = service_collection.cover_url;
    				}     		
    				
    				break;
    			}
    		}
    		
    		if (found == false)
    		{
    			local_changed = true;
    			iterator.remove();
    		}
    	}
    	
    	//增加本地缺少的收藏夹
    	for (WebService.SERVICE_COLLECTION_INFO service_collection : collections)
    	{
    		boolean found = false;
    		
    		for (COLLECTION_INFO collection_info : collections_list) 
    		{
    			if (collection_info.collection_id.equals(service_collection.collection_id))
    			{
    				found = true;
    				break;
    			}
    		}
    		
    		if (found == false)
    		{
    			local_changed = true;
    			
    			// New entries keep the class defaults for user, pwd, valid, recent and stream.
    			COLLECTION_INFO collection_info = new COLLECTION_INFO();
    			collection_info.collection_id = service_collection.collection_id;
    			
    			collection_info.alias = service_collection.alias;
    			
    			collection_info.cover_url = service_collection.cover_url;

    			collections_list.add(collection_info);
    		}
    	}
    	
    	if (local_changed)
    	{
    		//保存本地收藏夹信息
    		StorageHelper.save_collections_list(m_user_id, collections_list, dev_path);
    		
    		if (m_collections_changed_listener != null)
    			m_collections_changed_listener.on_collections_changed();
    	}
    	
    	return local_changed;
    }
    
    /**
     * Writes the in-memory camera list for the current mode. Outside uccam mode the
     * update_camera_* methods rely on this call to persist their changes.
     */
    public static void save_cameras()
    {
    	if (m_context == null)
    		return;
    	
    	// In uccam mode this guard passes even with no current user; outside it an empty user id
    	// stops the call. The camera methods below use the same check.
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    		UCCamStorageHelper.save_camera_list(m_context);
    	else
    		StorageHelper.save_camera_list(m_user_id, camera_list, dev_path);
    }
    
    /**
     * Ignores cameras with an empty id or with an id already in the active list. The uccam helper
     * receives the whole object, while StorageHelper.add_camera gets only the user, the id and the
     * paths.
     */
    public static void add_camera(CAMERA_INFO camera_info)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (camera_info.getId().equals(""))
    		return;

    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_info.getId()))
        		{
        			return;
        		}      		
        	}
    		
    		uccam_cameras_list.add(camera_info);
    		
    		UCCamStorageHelper.add_camera(camera_info);
    	} else
    	{
    		//如果摄像机存在，返回
        	for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_info.getId()))
        		{
        			return;
        		}      		
        	}
        	
        	camera_list.add(camera_info);
        	
        	StorageHelper.add_camera(m_user_id, camera_info.getId(), dev_path, data_path);
    	}

    }
    
    /**
     * Appends a collection only if its id is non-empty and new, then saves the whole list and
     * notifies the listener. A duplicate is dropped silently and the existing entry is kept.
     */
    public static void add_collection(COLLECTION_INFO collection_info)
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(""))
    		return;
    	
    	if (collection_info.collection_id.equals(""))
    		return;

    	//如果收藏夹存在，返回
    	for (COLLECTION_INFO collection : collections_list)
    	{
    		if (collection.collection_id.equals(collection_info.collection_id))
    		{
    			return;
    		}   		
    	}
    	
    	collections_list.add(collection_info);
    	
    	StorageHelper.save_collections_list(m_user_id, collections_list, dev_path);
    	
    	if (m_collections_changed_listener != null)
			m_collections_changed_listener.on_collections_changed();
    }
    
    /**
     * Removes the first camera with this id from the active list and tells the matching helper.
     * The uccam branch removes it from memory first, while the other branch calls StorageHelper
     * before removing it. An unknown id does nothing.
     */
    public static void remove_camera(String camera_id)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			uccam_cameras_list.remove(camera);
        			
        			UCCamStorageHelper.remove_camera(camera.getId());
        			break;
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			StorageHelper.remove_camera(m_user_id, camera.getId(), dev_path, data_path, m_context);
        			
        			camera_list.remove(camera);
        			break;
        		}      		
        	}
    	}
    }
    
    /**
     * Removes the first matching collection, saves and notifies; an unknown id saves nothing and
     * fires no event.
     */
    public static void remove_collection(String collection_id)
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(""))
    		return;
    	
    	for (COLLECTION_INFO collection : collections_list)
    	{
    		if (collection.collection_id.equals(collection_id))
    		{
    			collections_list.remove(collection);
    			
    			StorageHelper.save_collections_list(m_user_id, collections_list, dev_path);
    			
    			if (m_collections_changed_listener != null)
        			m_collections_changed_listener.on_collections_changed();
    			
    			break;
    		}      		
    	}
    }
    
    /**
     * Sets and saves the password of the matching collection without notifying the listener,
     * unlike the valid, recent and stream updates.
     */
    public static void update_collection_pwd(String collection_id, String pwd)
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(""))
    		return;
    	
    	for (COLLECTION_INFO collection : collections_list)
    	{
    		if (collection.collection_id.equals(collection_id))
    		{
    			collection.pwd = pwd;
    			
    			StorageHelper.save_collections_list(m_user_id, collections_list, dev_path);
    			
    			break;
    		}      		
    	}
    }
    
    /**
     * This setter and the recent and stream setters below each change one local field, save the
     * whole list and notify the listener; merges leave these fields alone.
     */
    public static void update_collection_valid(String collection_id, boolean valid)
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(""))
    		return;
    	
    	for (COLLECTION_INFO collection : collections_list)
    	{
    		if (collection.collection_id.equals(collection_id))
    		{
    			collection.valid = valid;
    			
    			StorageHelper.save_collections_list(m_user_id, collections_list, dev_path);
    			
    			if (m_collections_changed_listener != null)
        			m_collections_changed_listener.on_collections_changed();
    			
    			break;
    		}      		
    	}
    }
    
    public static void update_collection_recent(String collection_id, int recent)
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(""))
    		return;
    	
    	for (COLLECTION_INFO collection : collections_list)
    	{
    		if (collection.collection_id.equals(collection_id))
    		{
    			collection.recent = recent;
    			
    			StorageHelper.save_collections_list(m_user_id, collections_list, dev_path);
    			
    			if (m_collections_changed_listener != null)
        			m_collections_changed_listener.on_collections_changed();
    			
    			break;
    		}      		
    	}
    }
    
    public static void update_collection_stream(String collection_id, int stream)
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(""))
    		return;
    	
    	for (COLLECTION_INFO collection : collections_list)
    	{
    		if (collection.collection_id.equals(collection_id))
    		{
    			collection.stream = stream;
    			
    			StorageHelper.save_collections_list(m_user_id, collections_list, dev_path);
    			
    			if (m_collections_changed_listener != null)
        			m_collections_changed_listener.on_collections_changed();
    			
    			break;
    		}      		
    	}
    }
    
    /**
     * In uccam mode the change goes to memory and to UCCamStorageHelper at once. Otherwise only
     * the in-memory camera changes, and it reaches disk when save_cameras, or a merge_cameras call
     * that changed something, writes camera_list. The alias, user, pwd, https, cover, obj_id and
     * stream setters below follow the same pattern.
     */
    public static void update_camera_master(String camera_id, boolean master)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.set_master(master);
        			
        			UCCamStorageHelper.update_camera_master(camera_id, master);
        			break;
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.set_master(master);
        			break;
        		}      		
        	}
    	}

    }
    
    public static void update_camera_alias(String camera_id, String alias)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setAlias(alias);
        			
        			UCCamStorageHelper.update_camera_alias(camera_id, alias);
        			
        			break;
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setAlias(alias);
        			break;
        		}      		
        	}
    	}

    }
    
    public static void update_camera_user(String camera_id, String user)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setUser(user);
        			
        			UCCamStorageHelper.update_camera_user(camera_id, user);
        			
        			break;
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setUser(user);
        			break;
        		}      		
        	}
    	}

    }
    
    public static void update_camera_pwd(String camera_id, String pwd)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setPwd(pwd);
        			
        			UCCamStorageHelper.update_camera_pwd(camera_id, pwd);
        			
        			break;
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setPwd(pwd);
        			break;
        		}      		
        	}
    	}

    }
    
    public static void update_camera_https(String camera_id,boolean https)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{	
        			camera.setHttps(https);
        			
        			UCCamStorageHelper.update_camera_https(camera_id, https);
        			
        			break;
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{	
        			camera.setHttps(https);
        			break;
        		}      		
        	}
    	}

    }
    
    public static void update_camera_cover(String camera_id, Bitmap cover)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{	
        			camera.SetCover(cover);
        			
        			UCCamStorageHelper.update_camera_cover(camera_id, cover);
        			
        			break;
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{	
        			camera.SetCover(cover);
        			break;
        		}      		
        	}
    	}
    }
    
    public static void update_camera_obj_id(String camera_id, String obj_id)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setObj_id(obj_id);
        			
        			UCCamStorageHelper.update_camera_obj_id(camera_id, obj_id);
        			
        			break;
        		}      		
        	}
    	}else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.setObj_id(obj_id);
        			break;
        		}      		
        	}
    	}

    }
    
    /**
     * Returns the empty string both for an unknown camera and when the guards fail, so callers
     * cannot tell the two cases apart.
     */
    public static String get_camera_obj_id(String camera_id)
    {
    	if (m_context == null)
    		return "";
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return "";
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
    			if (camera.getId().equals(camera_id))
        		{
        			return camera.getObj_id();
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			return camera.getObj_id();
        		}      		
        	}
    	}
    	

        return "";
    }
    
    public static void update_camera_stream(String camera_id, int stream)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.set_stream(stream);
        			
        			UCCamStorageHelper.update_camera_stream(camera_id, stream);
        			
        			break;
        		}      		
        	}
    	}else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			camera.set_stream(stream);
        			break;
        		}      		
        	}
    	}

    }
    
    /**
     * Returns 0 for an unknown camera or a failed guard, which looks the same as a stored stream
     * of 0.
     */
    public static int get_camera_stream(String camera_id)
    {
    	if (m_context == null)
    		return 0;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return 0;
    	
    	if (uccam)
    	{
    		for (CAMERA_INFO camera : uccam_cameras_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			return camera.get_stream();
        		}      		
        	}
    	} else
    	{
    		for (CAMERA_INFO camera : camera_list)
        	{
        		if (camera.getId().equals(camera_id))
        		{
        			return camera.get_stream();
        		}      		
        	}
    	}

        return 0;
    }
    
    /**
     * Delegates to the helper for the current mode; outside uccam mode the folder is derived from
     * the current user, the camera id and data_path.
     */
    public static String get_album_folder(String camera_id)
    {
    	if (m_context == null)
    		return "";
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return "";
    	
    	if (uccam)
    		return UCCamStorageHelper.get_album_folder(camera_id);
    		
		return StorageHelper.get_album_folder(m_user_id, camera_id, data_path);
		
    }
    
    /**
     * Returns a new empty list rather than null when the guards fail, so callers can iterate the
     * result directly.
     */
    public static ArrayList<ALBUM_ITEM> get_local_records_list(String camera_id)
    {
    	if (m_context == null)
    		return new ArrayList<ALBUM_ITEM>();
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return new ArrayList<ALBUM_ITEM>();
    	
    	if (uccam)
    		return UCCamStorageHelper.get_local_records_list(camera_id);
    	
		return StorageHelper.get_local_records_list(m_user_id, camera_id, data_path);
		
    }
    
    /**
     * Deletes through the helper for the current mode; the StorageHelper branch also passes the
     * stored context.
     */
    public static void delete_local_records_list(String camera_id)
    {
    	if (m_context == null)
    		return;
    	
    	if ((uccam == false) && m_user_id.equals(""))
    		return;
    	
    	if (uccam)
    		UCCamStorageHelper.delete_local_records_list(camera_id);
    	else
    		StorageHelper.delete_local_records_list(m_user_id, camera_id, data_path, m_context);
		
    }
    
    /**
     * Deletes one file only if it exists, using whatever context init last stored; there are no
     * init or user checks.
     */
    public static void delete_local_records_list_file(String file_path)
    {
    	if (FileSystemObject.is_exist_file(file_path))
			FileSystemObject.delete_file(file_path, m_context);
    }
    
    /**
     * Has no uccam branch, so it needs a current user even in uccam mode. The folder is resolved
     * from the user, the camera id and the timestamp under data_path.
     */
    public static String get_alarm_folder(String camera_id, String timestamp)
    {
    	if (m_context == null)
    		return "";
    	
    	if (m_user_id.equals(""))
    		return "";
    	
		return StorageHelper.get_alarm_folder(m_user_id, camera_id, timestamp, data_path);
		
    }
    
    /**
     * Clears the alarm folders for each camera in camera_list, so only the current user's cameras
     * are covered and uccam cameras are not.
     */
    public static void delete_alarm_folder()
    {
    	if (m_context == null)
    		return;
    	
    	if (m_user_id.equals(""))
    		return;
    	
    	for (CAMERA_INFO camera_info : camera_list)
    	{
    		StorageHelper.delete_alarm_folder(m_user_id, camera_info.getId(), data_path, m_context);
    	}
		
    }
    
    /**
     * The file is written first, so it already exists when its path is passed to Tools.add_media
     * with the stored context.
     */
    public static void write_jpg_file(byte[] jpg_data, String file_path)
    {
    	FileSystemObject.write_file(jpg_data, file_path);
		
    	Tools.add_media(m_context, file_path);
    }
}
