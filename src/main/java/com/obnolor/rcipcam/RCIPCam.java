package com.obnolor.rcipcam;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Picture helpers for the video view.
 */
public class RCIPCam {

    // Scales the rectangle (left, top)-(right, bottom) of src (src_width x src_height) into dest,
    // nearest pixel. False when a size or the rectangle does not fit.
    public static boolean ScaleBGRA(int[] src, int left, int top, int right, int bottom,
                                    int src_width, int src_height,
                                    int[] dest, int dest_width, int dest_height) {
        if ((src == null) || (dest == null) || (dest_width <= 0) || (dest_height <= 0))
            return false;
        if ((left < 0) || (top < 0) || (right < left) || (bottom < top) || (right >= src_width) || (bottom >= src_height))
            return false;
        if ((src.length < src_width * src_height) || (dest.length < dest_width * dest_height))
            return false;

        int width = right - left + 1;
        int height = bottom - top + 1;
        for (int y = 0; y < dest_height; y++) {
            int row = (top + (int) ((long) y * height / dest_height)) * src_width + left;
            for (int x = 0; x < dest_width; x++)
                dest[y * dest_width + x] = src[row + (int) ((long) x * width / dest_width)];
        }
        return true;
    }

    // Decodes one key frame (Annex B, with its SPS and PPS) into ARGB pixels of the frame's
    // resolution, or null.
    public static int[] DecodeOneH264Keyframe2ARGB(byte[] data, int len, int resolution) {
        int width = VIDEO_FRAME.get_resolution_width(resolution);
        int height = VIDEO_FRAME.get_resolution_height(resolution);
        if ((data == null) || (width == 0) || (height == 0))
            return null;
        try {
            Picture buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J);
            Picture pic = new H264Decoder().decodeFrame(ByteBuffer.wrap(data, 0, len), buffer.getData());
            if ((pic == null) || (pic.getWidth() < width) || (pic.getHeight() < height))
                return null;
            byte[] y_plane = pic.getPlaneData(0);
            byte[] u_plane = pic.getPlaneData(1);
            byte[] v_plane = pic.getPlaneData(2);
            int stride = pic.getPlaneWidth(0);
            int c_stride = pic.getPlaneWidth(1);
            int[] argb = new int[width * height];
            // jcodec keeps samples as signed bytes (value - 128), full range.
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int y = y_plane[i * stride + j] + 128;
                    int c = (i >> 1) * c_stride + (j >> 1);
                    int u = u_plane[c];
                    int v = v_plane[c];
                    int r = clamp(y + 1.402f * v);
                    int g = clamp(y - 0.344136f * u - 0.714136f * v);
                    int b = clamp(y + 1.772f * u);
                    argb[i * width + j] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return argb;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // No served package decodes H.265 here (jcodec has no HEVC decoder), so a key frame of it
    // gives no picture.
    public static int[] DecodeOneH265Keyframe2ARGB(byte[] data, int len, int resolution) {
        return null;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
