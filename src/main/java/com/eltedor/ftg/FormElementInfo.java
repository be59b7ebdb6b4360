/*
 * Holds an element's id, value and sub-id, each starting as an empty string.
 */
package com.eltedor.ftg;

public class FormElementInfo 
{
	String m_strId;
	String m_strValue;
	String m_strSubId;
	
	public FormElementInfo()
	{
		m_strId = "";
		m_strValue = "";
		m_strSubId = "";
	}
}
