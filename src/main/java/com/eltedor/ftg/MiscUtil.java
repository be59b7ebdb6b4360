package com.eltedor.ftg;

import android.content.Context;
import android.content.res.Configuration;

import java.util.UUID;

/**
 * Small helpers shared by the views and dialogs: value holders that callees fill in, ids,
 * versions and screen facts.
 */
public class MiscUtil
{
	// String holder that a callee fills in
	public static class NCString
	{
		public String m_strData = "";
	}
	
	// Boolean holder that a callee fills in
	public static class NCBoolean
	{
		public boolean m_bData = false;
	}
	
	public static String createUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Adds one to the last dot-separated part, so "1" gives "2" and "1.9" gives "1.10". A version
	 * whose last part is not a number gets ".1" appended.
	 */
	public static String incrementVersion(String strVersion)
	{
		int nPos = strVersion.lastIndexOf(".");
		try
		{
			return strVersion.substring(0, nPos + 1) + (Integer.parseInt(strVersion.substring(nPos + 1).trim()) + 1);
		}
		catch (Exception e)
		{
			return strVersion + ".1";
		}
	}
	
	public static boolean isLargeScreenDevice()
	{
		int nScreenSize = getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return nScreenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static boolean isLandscape()
	{
		return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static int getScreenWidth()
	{
		return Forms2Go.g_cActivity.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int convertDpToPixel(int nDp, Context context)
	{
		return (int) (nDp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	private static Configuration getConfiguration()
	{
		return Forms2Go.g_cActivity.getResources().getConfiguration();
	}
}
