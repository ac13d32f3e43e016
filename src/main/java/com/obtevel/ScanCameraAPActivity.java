package com.obtevel;

import android.app.Activity;

import com.obnolor.util.Wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the scanned access points and the chosen one for ChooseAPDialog and WifiSettingbyAPDialog.
 */
public class ScanCameraAPActivity extends Activity {
	public List<String> m_include_list = new ArrayList<String>();
	public List<String> m_exclude_list = new ArrayList<String>();
	public List<Wifi.AP> m_ap_list = new ArrayList<Wifi.AP>();
	public int m_ap_index = -1;
	// TODO issue 8
}
