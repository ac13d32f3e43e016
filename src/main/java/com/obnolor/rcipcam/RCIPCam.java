package com.obnolor.rcipcam;

/**
 * Picture helpers for the video view.
 */
public class RCIPCam {

    // Scales the rectangle (left, top)-(right, bottom) of src (src_width x src_height) into dest.
    public static boolean ScaleBGRA(int[] src, int left, int top, int right, int bottom,
                                    int src_width, int src_height,
                                    int[] dest, int dest_width, int dest_height) {
        return false; // TODO issue 4
    }

    // Decodes one key frame into ARGB pixels of the frame's resolution, or null.
    public static int[] DecodeOneH264Keyframe2ARGB(byte[] data, int len, int resolution) {
        return null; // TODO issue 4
    }

    public static int[] DecodeOneH265Keyframe2ARGB(byte[] data, int len, int resolution) {
        return null; // TODO issue 4
    }
}
