/*
 * Holds the app's user options in memory and persists them to a private shared-preferences file.
 * The constructor fills hard-coded defaults. load() replaces every field from stored values,
 * falling back to defaults for keys never saved. save() writes all nine keys back in one editor
 * commit. Changes made through the setters stay in memory only until save() runs, and both load()
 * and save() report failure only as a false return.
 */
package com.eltedor.ftg;

import android.app.Activity;
import android.content.SharedPreferences;

public class AppOptionsInfo 
{
	/**
	 * Name of the preference file; changing it leaves previously saved options unread.
	 */
	private static final String APP_OPTIONS_NAME = "F2G_Options";

	private static final String OPTIONS_CAPTURE_GEO_COORDINATES = "options_capture_geo_coordinates";
	
	private static final String OPTIONS_EXPORT_PURE_HTML = "options_export_pure_html";
	
	private static final String OPTIONS_EMAIL_SUBJECT = "options_email_subject";
	
	private static final String OPTIONS_EMAIL_MESSAGE_TEXT = "options_email_message_text";
	
	private static final String OPTIONS_EMAIL_RECIPIENTS = "options_email_recipients";

	private static final String OPTIONS_EXPORT_FILETYPE = "options_export_file_type";
	
	private static final String OPTIONS_SHOW_CURRENCY_SYMBOL = "options_show_currency_symbol";
	
	private static final String OPTIONS_USE_AUTO_COUNTER = "options_use_auto_counter";
	
	private static final String OPTIONS_AUTO_COUNTER_START = "options_auto_counter_start";

	/**
	 * Kept as text, like the field it seeds, so it is stored and read with getString.
	 */
	private static final String DEFAULT_AUTO_COUNTER_START_VALUE = "1000";

	boolean m_bCaptureGeoCoord;
	
	boolean m_bExportPureHtml;
	
	String m_strEmailSubject;

	String m_strEmailMessageText;

	String m_strEmailRecipients;
	
	int m_nExportFileType;
	
	boolean m_bShowCurrencySymbol;
	
	boolean m_bUseAutoCounter;
	
	/**
	 * Stored as a string, not a number; no parsing or range check happens in this class.
	 */
	String m_strAutoCounterStart;
	
	/**
	 * Defaults for a fresh object. The email subject and body start empty here, while load() uses
	 * string-resource defaults for those two when their keys are absent.
	 */
	public AppOptionsInfo()
	{
		m_bCaptureGeoCoord = false;
		m_bExportPureHtml = true;
		m_strEmailSubject = "";
		m_strEmailMessageText = "";
		m_nExportFileType = 2;
		m_bShowCurrencySymbol = true;
		m_bUseAutoCounter = true;
		m_strAutoCounterStart = DEFAULT_AUTO_COUNTER_START_VALUE;
		m_strEmailRecipients = "";
	}
	
	public boolean getCaptureGeoCoord()
	{
		return m_bCaptureGeoCoord;
	}
	
	public void setCaptureGeoCoord(boolean	bValue)
	{
		m_bCaptureGeoCoord = bValue;
	}
	
	public boolean getExportPureHtml()
	{
		return m_bExportPureHtml;
	}
	
	public void setExportPureHtml(boolean bValue)
	{
		m_bExportPureHtml = bValue;
	}
	
	public String getEmailSubject()
	{
		return m_strEmailSubject;
	}
	
	public void setEmailSubject(String strValue)
	{
		m_strEmailSubject = strValue;
	}
	
	public String getEmailMessageText()
	{
		return m_strEmailMessageText;
	}
	
	public void setEmailMessageText(String strValue)
	{
		m_strEmailMessageText = strValue;
	}
	
	public int getExportFileType()
	{
		return m_nExportFileType;
	}
	
	public void setExportFileType(int nExportFileType)
	{
		m_nExportFileType = nExportFileType;
	}
	
	public boolean getShowCurrencySymbol()
	{
		return m_bShowCurrencySymbol;
	}
	
	public void setShowCurrencySymbol(boolean bValue)
	{
		m_bShowCurrencySymbol = bValue;
	}
	
	public boolean getUseAutoCounter()
	{
		return m_bUseAutoCounter;
	}
	
	public void setUseAutoCounter(boolean bValue)
	{
		m_bUseAutoCounter = bValue;
	}
	
	public String getAutoCounterStart()
	{
		return m_strAutoCounterStart;
	}
	
	public void setAutoCounterStart(String strValue)
	{
		m_strAutoCounterStart = strValue;
	}
	
	public String getEmailRecipients()
	{
		return m_strEmailRecipients;
	}
	
	public void setEmailRecipients(String strValue)
	{
		m_strEmailRecipients = strValue;
	}

	/**
	 * Reads each option from the preference file, using a default when the key is missing. An
	 * exception stops the sequence and returns false, so fields already read keep their new values
	 * and the rest keep their earlier ones.
	 */
	public boolean load()
	{
		boolean	bReturn = true;
		
		try
		{
			// MODE_PRIVATE limits the file to this app. The activity comes from a static global;
			// if it is null this call throws and load() returns false.
			SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(APP_OPTIONS_NAME, Activity.MODE_PRIVATE);
	
			m_bCaptureGeoCoord = prefs.getBoolean(OPTIONS_CAPTURE_GEO_COORDINATES, false);
			
			m_bExportPureHtml = prefs.getBoolean(OPTIONS_EXPORT_PURE_HTML, true);

			// An absent subject falls back to a localized string resource rather than the empty
			// string the constructor uses.
			m_strEmailSubject = prefs.getString(OPTIONS_EMAIL_SUBJECT, Forms2Go.g_cActivity.getResourceString(R.string.STR_DEFAULT_EMAIL_SUBJECT));
		
			m_strEmailMessageText = prefs.
					getString(OPTIONS_EMAIL_MESSAGE_TEXT, Forms2Go.g_cActivity.getResourceString(R.string.STR_DEFAULT_EMAIL_BODY));
		
			// Same default of 2 as the constructor, so a never-saved file and a fresh object
			// agree.
			m_nExportFileType = prefs.getInt(OPTIONS_EXPORT_FILETYPE, 2);
			
			m_bShowCurrencySymbol = prefs.getBoolean(OPTIONS_SHOW_CURRENCY_SYMBOL, true);
			
			m_bUseAutoCounter = prefs.getBoolean(OPTIONS_USE_AUTO_COUNTER, true);
			
			m_strAutoCounterStart = prefs.getString(OPTIONS_AUTO_COUNTER_START, DEFAULT_AUTO_COUNTER_START_VALUE);
			
			m_strEmailRecipients = prefs.getString(OPTIONS_EMAIL_RECIPIENTS, "");
		} 
		catch (Exception e)
		{
			bReturn = false;
		}
		
		return bReturn;
	}

	/**
	 * Stages all nine fields in one editor. Nothing reaches the file until commit() runs, so an
	 * exception before it returns false with the stored file unchanged.
	 */
	public boolean save()
	{
		boolean	bReturn = true;
		
		try
		{
			SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(APP_OPTIONS_NAME, Activity.MODE_PRIVATE);

			SharedPreferences.Editor editorPrefs = prefs.edit();

			editorPrefs.putBoolean(OPTIONS_CAPTURE_GEO_COORDINATES, m_bCaptureGeoCoord);
			editorPrefs.putBoolean(OPTIONS_EXPORT_PURE_HTML, m_bExportPureHtml);
			editorPrefs.putString(OPTIONS_EMAIL_SUBJECT, m_strEmailSubject);
			editorPrefs.putString(OPTIONS_EMAIL_MESSAGE_TEXT, m_strEmailMessageText);
			editorPrefs.putInt(OPTIONS_EXPORT_FILETYPE, m_nExportFileType);
			editorPrefs.putBoolean(OPTIONS_SHOW_CURRENCY_SYMBOL, m_bShowCurrencySymbol);
			editorPrefs.putBoolean(OPTIONS_USE_AUTO_COUNTER, m_bUseAutoCounter);
			editorPrefs.putString(OPTIONS_AUTO_COUNTER_START, m_strAutoCounterStart);
			editorPrefs.putString(OPTIONS_EMAIL_RECIPIENTS, m_strEmailRecipients);
			
			// commit() applies the whole batch synchronously on the calling thread.
			editorPrefs.commit();			
		}
		catch (Exception e)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
}
