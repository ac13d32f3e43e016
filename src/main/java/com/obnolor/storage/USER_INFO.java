/*
 * Serializable record of one user. Its string fields start as "" rather than null, its type starts
 * as Storage.OFFLINE_USER and latest starts false, and it is reached only through plain getters
 * and setters.
 */
package com.obnolor.storage;

import java.io.Serializable;

/**
 * One entry of the users list. Name and pwd belong to account users, open_id and access_token to
 * QQ and Facebook users.
 */
public class USER_INFO implements Serializable
{
	/**
	 * Fixed at 1 so serialized entries keep matching this class; changing it makes entries saved
	 * earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String id = "";
	private int user_type = Storage.OFFLINE_USER;
	/**
	 * Nothing here keeps this flag set on only one entry of the list.
	 */
	private boolean latest = false;
	private String alias = "";
	private String name = "";
	private String pwd = "";
	private String open_id = "";
	private String access_token = "";

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public int getUserType() { return user_type; }
	public void setUserType(int user_type) { this.user_type = user_type; }

	public boolean getLatest() { return latest; }
	public void setLatest(boolean latest) { this.latest = latest; }

	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }

	public String getOpenID() { return open_id; }
	public void setOpenID(String open_id) { this.open_id = open_id; }

	public String getAccessToken() { return access_token; }
	public void setAccessToken(String access_token) { this.access_token = access_token; }
}
