package com.eltedor.ftg;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * One client form: its identity, title, dates, location and the data text that the form page
 * returns. The data text has one group tag per kind of control, and in it, per control, an <id>,
 * an optional <subid> (option index of a select, style of an image) and a <value>. Text values
 * come JavaScript-escaped; check boxes, radio buttons and select options hold true or false;
 * signatures and images hold data URIs. For example:
 * <form_data><f2g_text><id>client_name</id><value>John%20Smith</value></f2g_text></form_data>
 */
public class FormData
{
	// data text groups, one per kind of control
	static final String TAG_TEXT		= "f2g_text";
	static final String TAG_CHECKBOX	= "f2g_checkbox";
	static final String TAG_RADIO		= "f2g_radio";
	static final String TAG_TEXTAREA	= "f2g_textarea";
	static final String TAG_SELECT		= "f2g_select";
	static final String TAG_SIGNATURE	= "f2g_signature";
	static final String TAG_IMAGE		= "f2g_image";
	static final String TAG_ID			= "id";
	static final String TAG_SUBID		= "subid";
	static final String TAG_VALUE		= "value";
	
	// tags of the form data file (.data)
	static final String TAG_FILE_ROOT		= "f2g_form";
	static final String TAG_FORM_UUID		= "form_uuid";
	static final String TAG_CLIENT_UUID		= "client_uuid";
	static final String TAG_TEMPLATE_UUID	= "template_uuid";
	static final String TAG_TITLE			= "title";
	static final String TAG_NOTES			= "notes";
	static final String TAG_DATE_CREATED	= "date_created";
	static final String TAG_DATE_MODIFIED	= "date_modified";
	static final String TAG_LATITUDE		= "latitude";
	static final String TAG_LONGITUDE		= "longitude";
	static final String TAG_DATA			= "data";
	
	// file extensions by export type: 2 html, 3 xml, 4 pdf, 5 csv, 6 f2gx
	private static final String[] SAVE_FILE_EXTENSIONS = { "html", "html", "html", "xml", "pdf", "csv", "f2gx" };
	
	private String	m_strFormUUID		= "";
	private String	m_strClientUUID		= "";
	private String	m_strTemplateUUID	= "";
	private String	m_strTitle			= "";
	private String	m_strData			= "";
	private String	m_strNotes			= "";
	private Date	m_dateCreated		= null;
	private Date	m_dateModified		= null;
	private String	m_strLatitude		= "";
	private String	m_strLongitude		= "";
	
	public String getFormUUID() { return m_strFormUUID; }
	public void setFormUUID(String strValue) { m_strFormUUID = strValue; }
	public String getClientUUID() { return m_strClientUUID; }
	public void setClientUUID(String strValue) { m_strClientUUID = strValue; }
	public String getTemplateUUID() { return m_strTemplateUUID; }
	public void setTemplateUUID(String strValue) { m_strTemplateUUID = strValue; }
	public String getTitle() { return m_strTitle; }
	public void setTitle(String strValue) { m_strTitle = strValue; }
	public String getData() { return m_strData; }
	public void setData(String strValue) { m_strData = strValue; }
	public String getNotes() { return m_strNotes; }
	public void setNotes(String strValue) { m_strNotes = strValue; }
	public Date getDateCreated() { return m_dateCreated; }
	public void setDateCreated(Date dateValue) { m_dateCreated = dateValue; }
	public Date getDateModified() { return m_dateModified; }
	public void setDateModified(Date dateValue) { m_dateModified = dateValue; }
	public String getLatitude() { return m_strLatitude; }
	public void setLatitude(String strValue) { m_strLatitude = strValue; }
	public String getLongitude() { return m_strLongitude; }
	public void setLongitude(String strValue) { m_strLongitude = strValue; }
	
	/**
	 * "Updated on ..." once the form was changed after it was saved, else "Created on ...".
	 */
	public String getFormDateText()
	{
		if (TimeUtil.isDateSet(m_dateModified))
		{
			return Forms2Go.g_cActivity.getResourceString(R.string.STR_UPDATED_ON) + " " + TimeUtil.getDateAsCalendarString(m_dateModified);
		}
		return Forms2Go.g_cActivity.getResourceString(R.string.STR_CREATED_ON) + " " + TimeUtil.getDateAsCalendarString(m_dateCreated);
	}
	
	/**
	 * The form title as a file name, with the extension of the export type.
	 */
	public String getSaveFileName(int nType)
	{
		String strName = m_strTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
		return getSaveFileName(nType, strName.length() > 0 ? strName : "form");
	}
	
	/**
	 * Gives the name the extension of the export type, replacing an export extension it has, so
	 * ("Invoice.html", 4) gives "Invoice.pdf" and ("v1.2", 3) gives "v1.2.xml".
	 */
	public String getSaveFileName(int nType, String strFileName)
	{
		String strExt = SAVE_FILE_EXTENSIONS[(nType >= 0 && nType < SAVE_FILE_EXTENSIONS.length) ? nType : 2];
		if (Arrays.asList(SAVE_FILE_EXTENSIONS).contains(FileUtil.getFileExtension(strFileName).toLowerCase()))
		{
			return FileUtil.changeFileExtension(strFileName, strExt);
		}
		return strFileName + "." + strExt;
	}
	
	/**
	 * Sorts the controls of the data text into the lists by kind. A null list skips its kind.
	 * Returns false when the data text does not parse.
	 */
	public boolean parseData(ArrayList<FormElementInfo> alTextData, ArrayList<FormElementInfo> alCheckboxData,
			ArrayList<FormElementInfo> alRadioButtonData, ArrayList<FormElementInfo> alTextareaData,
			ArrayList<FormElementInfo> alSelectData, ArrayList<FormElementInfo> alSignatureData,
			ArrayList<FormElementInfo> alImageData)
	{
		final HashMap<String, ArrayList<FormElementInfo>> mapLists = new HashMap<String, ArrayList<FormElementInfo>>();
		mapLists.put(TAG_TEXT, alTextData);
		mapLists.put(TAG_CHECKBOX, alCheckboxData);
		mapLists.put(TAG_RADIO, alRadioButtonData);
		mapLists.put(TAG_TEXTAREA, alTextareaData);
		mapLists.put(TAG_SELECT, alSelectData);
		mapLists.put(TAG_SIGNATURE, alSignatureData);
		mapLists.put(TAG_IMAGE, alImageData);
		
		DefaultHandler handler = new DefaultHandler()
		{
			private ArrayList<FormElementInfo> m_alCurrent = null;
			private FormElementInfo m_cElement = null;
			private StringBuilder m_sbText = new StringBuilder();
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{
				if (mapLists.containsKey(qName))
				{
					m_alCurrent = mapLists.get(qName);
				}
				else if (qName.equals(TAG_ID))
				{
					m_cElement = new FormElementInfo();
				}
				m_sbText.setLength(0);
			}
			
			@Override
			public void characters(char[] ch, int start, int length)
			{
				m_sbText.append(ch, start, length);
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
			{
				if (m_cElement == null)
					return;
				if (qName.equals(TAG_ID))
					m_cElement.m_strId = m_sbText.toString();
				else if (qName.equals(TAG_SUBID))
					m_cElement.m_strSubId = m_sbText.toString();
				else if (qName.equals(TAG_VALUE))
				{
					// a control is complete with its value
					m_cElement.m_strValue = m_sbText.toString();
					if (m_alCurrent != null)
						m_alCurrent.add(m_cElement);
					m_cElement = null;
				}
			}
		};
		
		return new XmlUtil().parseString(m_strData, handler);
	}
	
	/**
	 * The whole form as the text of a form data file (.data), which parseFormFile reads back.
	 */
	public String getFullFormData()
	{
		StringBuilder sb = new StringBuilder("<" + TAG_FILE_ROOT + ">\n");
		appendFileTag(sb, TAG_FORM_UUID, m_strFormUUID);
		appendFileTag(sb, TAG_CLIENT_UUID, m_strClientUUID);
		appendFileTag(sb, TAG_TEMPLATE_UUID, m_strTemplateUUID);
		appendFileTag(sb, TAG_TITLE, m_strTitle);
		appendFileTag(sb, TAG_NOTES, m_strNotes);
		appendFileTag(sb, TAG_DATE_CREATED, TimeUtil.getDateAsLongString(m_dateCreated));
		appendFileTag(sb, TAG_DATE_MODIFIED, TimeUtil.getDateAsLongString(m_dateModified));
		appendFileTag(sb, TAG_LATITUDE, m_strLatitude);
		appendFileTag(sb, TAG_LONGITUDE, m_strLongitude);
		appendFileTag(sb, TAG_DATA, m_strData);
		sb.append("</" + TAG_FILE_ROOT + ">\n");
		return sb.toString();
	}
	
	/**
	 * Reads a form data file written from getFullFormData. Returns false when the file cannot be
	 * read or parsed.
	 */
	public boolean parseFormFile(String strFullFileName)
	{
		MiscUtil.NCString cData = new MiscUtil.NCString();
		if (!FileUtil.readFile(strFullFileName, cData))
			return false;
		
		final HashMap<String, String> mapValues = new HashMap<String, String>();
		DefaultHandler handler = new DefaultHandler()
		{
			private StringBuilder m_sbText = new StringBuilder();
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{
				m_sbText.setLength(0);
			}
			
			@Override
			public void characters(char[] ch, int start, int length)
			{
				m_sbText.append(ch, start, length);
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
			{
				mapValues.put(qName, m_sbText.toString());
			}
		};
		if (!new XmlUtil().parseString(cData.m_strData, handler))
			return false;
		
		m_strFormUUID = getFileValue(mapValues, TAG_FORM_UUID);
		m_strClientUUID = getFileValue(mapValues, TAG_CLIENT_UUID);
		m_strTemplateUUID = getFileValue(mapValues, TAG_TEMPLATE_UUID);
		m_strTitle = getFileValue(mapValues, TAG_TITLE);
		m_strNotes = getFileValue(mapValues, TAG_NOTES);
		m_dateCreated = getFileDate(mapValues, TAG_DATE_CREATED);
		m_dateModified = getFileDate(mapValues, TAG_DATE_MODIFIED);
		m_strLatitude = getFileValue(mapValues, TAG_LATITUDE);
		m_strLongitude = getFileValue(mapValues, TAG_LONGITUDE);
		m_strData = getFileValue(mapValues, TAG_DATA);
		return true;
	}
	
	private static void appendFileTag(StringBuilder sb, String strTag, String strValue)
	{
		sb.append("<" + strTag + ">" + HtmlUtil.escapeHtml((strValue != null) ? strValue : "") + "</" + strTag + ">\n");
	}
	
	private static String getFileValue(HashMap<String, String> mapValues, String strTag)
	{
		String strValue = mapValues.get(strTag);
		return strValue != null ? strValue : "";
	}
	
	private static Date getFileDate(HashMap<String, String> mapValues, String strTag)
	{
		try
		{
			return TimeUtil.longToDate(Long.parseLong(getFileValue(mapValues, strTag)));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
