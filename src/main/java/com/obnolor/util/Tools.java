package com.obnolor.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.widget.Toast;

/**
 * Small helpers shared by the screens. One toast is kept so a new one replaces the last.
 */
public class Tools
{
	private static Toast m_toast = null;

	private static void show_toast(Context context, String text, int duration)
	{
		cancelToast();
		m_toast = Toast.makeText(context, text, duration);
		m_toast.show();
	}

	public static void showShortToast(Context context, String text)
	{
		show_toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context context, String text)
	{
		show_toast(context, text, Toast.LENGTH_LONG);
	}

	public static void cancelToast()
	{
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
	}

	/**
	 * Asks the media scanner to index the file so galleries see it.
	 */
	public static void add_media(Context context, String file_path)
	{
		if (context == null || file_path == null)
			return;
		MediaScannerConnection.scanFile(context, new String[] {file_path}, null, null);
	}

	/**
	 * 0 for an empty password; otherwise one point each for lower case, upper case, digits, other
	 * characters and a length of 8 or more, so 1 (weakest) to 5 (strongest).
	 */
	public static int passwordStrength(String pwd)
	{
		if (pwd == null || pwd.isEmpty())
			return 0;
		boolean lower = false, upper = false, digit = false, other = false;
		for (int i = 0; i < pwd.length(); i++) {
			char c = pwd.charAt(i);
			if (c >= 'a' && c <= 'z')
				lower = true;
			else if (c >= 'A' && c <= 'Z')
				upper = true;
			else if (c >= '0' && c <= '9')
				digit = true;
			else
				other = true;
		}
		int level = 0;
		if (lower) level++;
		if (upper) level++;
		if (digit) level++;
		if (other) level++;
		if (pwd.length() >= 8) level++;
		return level;
	}

	/**
	 * Push tags take only letters, digits, '_' and @!#$&*+=.| ; any other character becomes '_'.
	 */
	public static String replaceExceptonChar(String str)
	{
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || "@!#$&*+=.|".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append('_');
		}
		return sb.toString();
	}
}
