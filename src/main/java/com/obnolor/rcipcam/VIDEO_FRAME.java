package com.obnolor.rcipcam;

/**
 * One video frame as a camera sends it.
 */
public class VIDEO_FRAME {
    // 0 = JPEG, 2 = H.264, 3 = H.265.
    public int codec = 0;
    public boolean key = false;
    // Width in the high 16 bits, height in the low 16 bits.
    public int resolution = 0;
    public int accel_x = 0;
    public int accel_y = 0;
    public int accel_z = 0;
    public byte[] data = null;

    public static int get_resolution_width(int resolution) {
        return (resolution >>> 16) & 0xffff;
    }

    public static int get_resolution_height(int resolution) {
        return resolution & 0xffff;
    }
}
