package com.obnolor.rcipcam;

/**
 * A camera that answered the LAN search.
 */
public class DISCOVERED_CAMERA_INFO {
    public String camera_id = "";
    public String alias = "";
    // Source address of the answer.
    public String current_ip = "";
    // HTTP port.
    public int port = 0;
    public boolean https = false;
    public String fw_version = "";
    // Already in the manager's camera list.
    public boolean used = false;
}
