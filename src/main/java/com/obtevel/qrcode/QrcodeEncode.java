/*
 * Encodes a string as a 400-by-400 QR code with ZXing's QRCodeWriter and turns the resulting bit
 * matrix into an ARGB_8888 bitmap, one pixel for each matrix cell.
 */
package com.obtevel.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes a black-on-white QR code bitmap of a text.
 */
public class QrcodeEncode {
	private static final int SIZE = 400;

	/**
	 * Returns null for an empty text or one too long to encode.
	 */
	public static Bitmap StringToBitmap(String text) {
		if (text == null || text.isEmpty())
			return null;
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A margin of 1 keeps a one-module quiet zone instead of ZXing's default of 4, so more of
		// the 400 pixels go to the code itself.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
		} catch (WriterException e) {
			return null;
		}
		// ZXing makes the matrix larger than requested when the code needs more room, so the width
		// and height are read back rather than assumed to be 400.
		int w = matrix.getWidth(), h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
