/*
 * Serializable bean for one stored camera, which StorageHelper writes and reads as an element of
 * an ArrayList through Java object streams.
 */
package com.obnolor.storage;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One stored camera. The cover is not serialized; StorageHelper keeps it as an image file beside
 * the camera list.
 */
public class CAMERA_INFO implements Serializable
{
	/**
	 * A fixed id keeps cameras.dat readable after compatible field changes; changing it makes
	 * reading fail, and load_cameras then returns an empty list.
	 */
	private static final long serialVersionUID = 1L;

	private String id = "";
	/**
	 * IPCamMgr.restart copies this into IPCam.obnolor_id.
	 */
	private String obj_id = "";
	private String alias = "";
	private boolean https = false;
	private int model = 0;
	private String user = "";
	private String pwd = "";
	private boolean master = false;
	private int stream = 0;
	/**
	 * Transient, so it is null after deserialization until load_cameras sets it from <id>.jpg.
	 */
	private transient Bitmap cover = null;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getObj_id() { return obj_id; }
	public void setObj_id(String obj_id) { this.obj_id = obj_id; }

	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }

	public boolean getHttps() { return https; }
	public void setHttps(boolean https) { this.https = https; }

	public int getModel() { return model; }
	public void setModel(int model) { this.model = model; }

	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }

	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }

	public boolean get_master() { return master; }
	public void set_master(boolean master) { this.master = master; }

	public int get_stream() { return stream; }
	public void set_stream(int stream) { this.stream = stream; }

	public Bitmap GetCover() { return cover; }
	public void SetCover(Bitmap cover) { this.cover = cover; }
}
