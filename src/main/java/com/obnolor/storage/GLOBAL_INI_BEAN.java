package com.obnolor.storage;

/**
 * Settings shared by all users, kept by StorageHelper in an ini file.
 */
public class GLOBAL_INI_BEAN
{
	private Storage.PUSH_MODE push_mode = Storage.PUSH_MODE.ALWAYS;
	private boolean forbidden_with_mobile = false;

	public Storage.PUSH_MODE getPUSH_MODE() { return push_mode; }
	public void setPUSH_MODE(Storage.PUSH_MODE mode) { push_mode = mode; }

	public boolean get_forbidden_with_mobile() { return forbidden_with_mobile; }
	public void set_forbidden_with_mobile(boolean forbidden) { forbidden_with_mobile = forbidden; }
}
