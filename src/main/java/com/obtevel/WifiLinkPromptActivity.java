package com.obtevel;

import android.app.Activity;

import com.obnolor.util.Wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi link prompt; ChooseAP4SoundDialog lists m_ap_list.
 */
public class WifiLinkPromptActivity extends Activity {
	public List<Wifi.AP> m_ap_list = new ArrayList<Wifi.AP>();
	// TODO issue 8
}
