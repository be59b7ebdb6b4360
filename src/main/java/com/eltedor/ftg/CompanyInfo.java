/*
 * Keeps a set of company contact details, a use-it flag and an encoded logo with its size, and
 * persists them to their own private preference file. The constructor calls initData() for empty
 * defaults. load() overwrites each field from storage, using the same defaults for missing keys,
 * and save() writes all thirteen keys in one commit. Getters and setters only touch memory, so
 * edits need save() to survive. Failures in load() or save() are reported only as a false return.
 */
package com.eltedor.ftg;

import android.app.Activity;
import android.content.SharedPreferences;

public class CompanyInfo 
{
	/**
	 * Kept apart from the app options file, so the two sets load and save independently.
	 */
	private static final String COMPANY_INFO_PREFS_NAME = "Prefs_Company_Info";
	
	private static final String PREFS_USE_COMPANY_INFO	= "prefs_use_company_info";
	
	/**
	 * The key string is stored as written; changing its spelling would stop load() from finding
	 * names saved earlier.
	 */
	private static final String PREFS_COMPANY_NAME = "prefs_compny_name";
	
	private static final String PREFS_COMPANY_LOGO = "prefs_company_logo";
	
	private static final String PREFS_STREET_ADDRESS = "prefs_street_address";
	
	private static final String PREFS_CITY = "prefs_city";
	
	private static final String PREFS_STATE = "prefs_state";
	
	private static final String PREFS_ZIP = "prefs_zip";			
	
	private static final String PREFS_PHONE = "prefs_phone";
	
	private static final String PREFS_EMAIL = "prefs_email";
	
	private static final String PREFS_WEBSITE = "prefs_website";
	
	private static final String PREFS_EXTRAINFO = "prefs_extrainfo";
	
	private static final String PREFS_LOGO_WIDTH = "prefs_company_logo_width";
	
	private static final String PREFS_LOGO_HEIGHT = "prefs_company_logo_height";
		
	private boolean m_bUseCompanyInfo;
	
	private String	m_strCompanyName;
	
	/**
	 * The logo is held as a string so it fits a string preference, with its width and height
	 * stored beside it.
	 */
	private String	m_strCompanyLogoEncoded;
	
	private String	m_strStreetAddress;
	
	private String	m_strCity;
	
	private String	m_strState;
	
	private String	m_strZip;
	
	private String	m_strPhone;
	
	private String	m_strEmail;
	
	private String	m_strWebsite;
	
	private String	m_strExtraInfo;
	
	/**
	 * Logo size defaults to 0, both in initData() and in load() when nothing is stored.
	 */
	private int		m_nCompanyLogoWidth;
	
	private int		m_nCompanyLogoHeight;

	/**
	 * initData() gives every field a non-null value before any load.
	 */
	CompanyInfo()
	{
		initData();
	}

	public boolean getUseCompanyInfo()
	{
		return m_bUseCompanyInfo;
	}
	
	public void setUseCompanyInfo(boolean bValue)
	{
		m_bUseCompanyInfo = bValue;
	}
	
	public String getCompanyName()
	{
		return m_strCompanyName;
	}
	
	public void setCompanyName(String strValue)
	{
		m_strCompanyName = strValue;
	}
	
	public String getCompanyLogoEncoded()
	{
		return m_strCompanyLogoEncoded;
	}
	
	public void setCompanyLogoEncoded(String strValue)
	{
		m_strCompanyLogoEncoded = strValue;
	}
	
	public String getStreetAddress()
	{
		return m_strStreetAddress;
	}

	public void setStreetAddress(String strValue)
	{
		m_strStreetAddress = strValue;
	}
	
	public String getCity()
	{
		return m_strCity;
	}

	public void setCity(String strValue)
	{
		m_strCity = strValue;
	}
	
	public String getState()
	{
		return m_strState;
	}

	public void setState(String strValue)
	{
		m_strState = strValue;
	}
	
	public String getZip()
	{
		return m_strZip;
	}
	
	public void setZip(String strValue)
	{
		m_strZip = strValue;
	}
	
	public String getPhone()
	{
		return m_strPhone;
	}
	
	public void setPhone(String strValue)
	{
		m_strPhone = strValue;
	}
	
	public String getEmail()
	{
		return m_strEmail;
	}
	
	public void setEmail(String strValue)
	{
		m_strEmail = strValue;
	}
	
	public String getWebsite()
	{
		return m_strWebsite;
	}
	
	public void setWebsite(String strValue)
	{
		m_strWebsite = strValue;
	}
	
	public String getExtraInfo()
	{
		return m_strExtraInfo;
	}
	
	public void setExtraInfo(String strExtraInfo)
	{
		m_strExtraInfo = strExtraInfo;
	}

	public int getCompanyLogoWidth()
	{
		return m_nCompanyLogoWidth;
	}
	
	public void setCompanyLogoWidth(int nWidth)
	{
		m_nCompanyLogoWidth = nWidth;
	}
	
	public int getCompanyLogoHeight()
	{
		return m_nCompanyLogoHeight;
	}
	
	public void setCompanyLogoHeight(int nHeight)
	{
		m_nCompanyLogoHeight = nHeight;
	}
	
	/**
	 * Reads every field with defaults matching initData(), so a missing key leaves the same value
	 * a fresh object has. An exception returns false, and fields read before it stay replaced.
	 */
	public boolean load()
	{
		boolean	bReturn = true;

		try
		{
			// A null global activity makes this throw, which load() turns into a false return.
			SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(COMPANY_INFO_PREFS_NAME, Activity.MODE_PRIVATE);
		
			m_bUseCompanyInfo = prefs.getBoolean(PREFS_USE_COMPANY_INFO, false);
			m_strCompanyName = prefs.getString(PREFS_COMPANY_NAME, "");
			m_strCompanyLogoEncoded = prefs.getString(PREFS_COMPANY_LOGO, "");
			m_strStreetAddress = prefs.getString(PREFS_STREET_ADDRESS, "");
			m_strCity = prefs.getString(PREFS_CITY, "");
			m_strState = prefs.getString(PREFS_STATE, "");
			m_strZip = prefs.getString(PREFS_ZIP, "");
			m_strPhone = prefs.getString(PREFS_PHONE, "");
			m_strEmail = prefs.getString(PREFS_EMAIL, "");
			m_strWebsite = prefs.getString(PREFS_WEBSITE, "");
			m_strExtraInfo = prefs.getString(PREFS_EXTRAINFO, "");
			m_nCompanyLogoWidth = prefs.getInt(PREFS_LOGO_WIDTH, 0);
			m_nCompanyLogoHeight = prefs.getInt(PREFS_LOGO_HEIGHT, 0); 
		} 
		catch (Exception e)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Stages all thirteen values in one editor and commits them together. An exception before
	 * commit() leaves the stored file untouched and returns false.
	 */
	public boolean save()
	{
		boolean	bReturn = true;
		
		try
		{
			SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(COMPANY_INFO_PREFS_NAME, Activity.MODE_PRIVATE);

			SharedPreferences.Editor editorPrefs = prefs.edit();
	
	    	editorPrefs.putBoolean(PREFS_USE_COMPANY_INFO, m_bUseCompanyInfo);
			editorPrefs.putString(PREFS_COMPANY_NAME, m_strCompanyName);
			editorPrefs.putString(PREFS_COMPANY_LOGO, m_strCompanyLogoEncoded);
			editorPrefs.putString(PREFS_STREET_ADDRESS, m_strStreetAddress);
			editorPrefs.putString(PREFS_CITY, m_strCity);
			editorPrefs.putString(PREFS_STATE, m_strState);
			editorPrefs.putString(PREFS_ZIP, m_strZip);
			editorPrefs.putString(PREFS_PHONE, m_strPhone);
			editorPrefs.putString(PREFS_EMAIL, m_strEmail);
			editorPrefs.putString(PREFS_WEBSITE, m_strWebsite);
			editorPrefs.putString(PREFS_EXTRAINFO, m_strExtraInfo);
			editorPrefs.putInt(PREFS_LOGO_WIDTH, m_nCompanyLogoWidth);
			editorPrefs.putInt(PREFS_LOGO_HEIGHT, m_nCompanyLogoHeight); 
			
			// commit() writes the batch synchronously on the calling thread.
			editorPrefs.commit();			
		}
		catch (Exception e)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Resets every field to empty text, false or 0. These are also the per-key fallbacks load()
	 * uses.
	 */
	private void initData()
	{
		m_bUseCompanyInfo = false;
		m_strCompanyName = "";
		m_strCompanyLogoEncoded = "";
		m_strStreetAddress = "";
		m_strCity = "";
		m_strState = "";
		m_strZip = "";
		m_strPhone = "";
		m_strEmail = "";
		m_strWebsite = "";
		m_strExtraInfo = "";
		m_nCompanyLogoWidth = 0;
		m_nCompanyLogoHeight = 0; 
	}
}
