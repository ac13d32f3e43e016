package com.obnolor.webservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

/**
 * Client of the cloud web service: shares, collections and alarm images. Each request returns at
 * once and answers its listener on the main thread.
 */
public class WebService {

    public enum ERROR {
        NO_ERROR,
        BAD_PARAM,
        NOT_LOGGED_ON,
        NETWORK_ERROR,
        SERVER_ERROR,
        INVALID_SHARE_ID,
        SHARE_ID_EXISTS
    }

    public enum LOGIN_STATUS {
        LOGGED_OFF,
        LOGGED_ON
    }

    public static LOGIN_STATUS login_status = LOGIN_STATUS.LOGGED_OFF;

    public static class SERVICE_CAMERA_INFO {
        public String id = "";
        public String obj_id = "";
        public String alias = "";
        public String model = "";
        public String user = "";
        public String pwd = "";
        public boolean https = false;
    }

    public static class SERVICE_COLLECTION_INFO {
        public String collection_id = "";
        public String alias = "";
        public String cover_url = "";
    }

    public interface share_camera_listener {
        void on_share_camera_result(ERROR error, String share_id, String share_url, String expire);
    }

    public interface disshare_camera_listener {
        void on_disshare_camera_result(ERROR error);
    }

    public interface delete_camera_listener {
        void on_delete_camera_result(ERROR error);
    }

    public interface add_collection_listener {
        void on_add_collection_result(ERROR error, String name, String cover_url);
    }

    public interface get_collection_listener {
        void on_get_collection_result(ERROR error, String name, String cover_url);
    }

    public interface get_collection_camera_listener {
        void on_get_collection_camera_result(ERROR error, String camera_id, boolean use_p2p);
    }

    public interface remove_collection_listener {
        void on_remove_collection_result(ERROR error, String collection_id);
    }

    public interface get_alarm_image_info_list_listener {
        class ALARM_IMAGE_INFO {
            public Date date = new Date(0);
            public String url = "";
        }

        void on_get_alarm_image_info_list_result(ERROR error, ArrayList<ALARM_IMAGE_INFO> list);
    }

    public interface get_alarm_image_listener {
        // data is null when the download failed.
        void on_get_alarm_image_result(String id, byte[] data);
    }

    // Takes the application context, for the base URL setting.
    public static void init(Context context) {
        // TODO issue 6
    }

    public static ERROR share_camera(String obj_id, share_camera_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    public static ERROR disshare_camera(String obj_id, disshare_camera_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    public static ERROR add_collection(String share_id, add_collection_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    public static ERROR get_collection(String share_id, get_collection_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    public static ERROR get_collection_camera(String share_id, get_collection_camera_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    public static ERROR remove_collection(String share_id, remove_collection_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    public static ERROR get_alarm_image_info_list(String aid, get_alarm_image_info_list_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    // Downloads url; the listener gets the id it was given.
    public static ERROR get_alarm_image(String id, String url, get_alarm_image_listener listener) {
        return ERROR.NETWORK_ERROR; // TODO issue 6
    }

    public static void cancel_get_alarm_image_tasks() {
        // TODO issue 6
    }
}
