package com.obnolor.rcipcam;

/**
 * One infrared frame: a temperature per pixel, row by row.
 */
public class IR_FRAME {
    public int width = 0;
    public int height = 0;
    // width * height temperatures.
    public float[] to = null;
    // Ambient temperature.
    public float ta = 0;
}
