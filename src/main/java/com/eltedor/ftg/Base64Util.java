package com.eltedor.ftg;

import android.util.Base64;

/**
 * Base64 text of image data, as data URIs need it: one line, no wrapping.
 */
public class Base64Util
{
	public static String encodeBytes(byte[] byData)
	{
		return Base64.encodeToString(byData, Base64.NO_WRAP);
	}
}
