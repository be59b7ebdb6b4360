/*
 * Holds one form template's header data (UUID, display name, rules, notes, category, version,
 * origin and visibility) and, after a view parse, five lists of form elements. Each parse method
 * sets m_nParsingWhat and then runs the shared SAX handler over an XML string. The handler reads
 * that field to decide which tags it recognises, and it writes results straight into this object's
 * fields. A stack of statuses, with one pushed per start tag and one popped per end tag, tells the
 * character callback which field the current text belongs to. toXmlString writes the header fields
 * back out as XML using the same tag names.
 */
package com.eltedor.ftg;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FormTemplateInfo
{
	// constants define originated type for form templates
	public static final int		FORM_TEMPLATE_BUILDIN		= 0;
	public static final int		FORM_TEMPLATE_IMPORTED		= 1;
	public static final int		FORM_TEMPLATE_DOWNLOADED	= 2;
	public static final int		FORM_TEMPLATE_CUSTOMIZED	= 3;

	// constants define parsing type for form templates
	public static final int	PARSING_WHAT_DEF_FILE	= 0;
	public static final int	PARSING_WHAT_VIEW_DATA	= 1;

	// define tags
	static final String	TAG_ROOT_START				= "<form_template>";
	static final String	TAG_ROOT_END				= "</form_template>";

	static final String	TAG_HEAD_START				= "<form_info>";
	static final String	TAG_HEAD_END				= "</form_info>";

	static final String	TAG_UUID_DATA_START			= "<UUID>";
	static final String	TAG_UUID_DATA_END			= "</UUID>";

	static final String	TAG_DISPLAYNAME_DATA_START	= "<displayName>";
	static final String	TAG_DISPLAYNAME_DATA_END	= "</displayName>";

	static final String	TAG_RULES_DATA_START		= "<rules>";
	static final String	TAG_RULES_DATA_END			= "</rules>";

	static final String	TAG_NOTES_DATA_START		= "<notes>";
	static final String	TAG_NOTES_DATA_END			= "</notes>";

	static final String	TAG_CATEGORY_DATA_START		= "<category>";
	static final String	TAG_CATEGORY_DATA_END		= "</category>";

	static final String	TAG_VERSION_DATA_START		= "<version>";
	static final String	TAG_VERSION_DATA_END		= "</version>";

	static final String	TAG_LABEL_DATA_START		= "<f2g_label>";
	static final String	TAG_LABEL_DATA_END			= "</f2g_label>";

	static final String	TAG_BUTTON_DATA_START		= "<f2g_button>";
	static final String	TAG_BUTTON_DATA_END			= "</f2g_button>";

	static final String	TAG_TEXTAREA_DATA_START		= "<f2g_textarea>";
	static final String	TAG_TEXTAREA_DATA_END		= "</f2g_textarea>";

	static final String	TAG_IMAGE_DATA_START		= "<f2g_image>";
	static final String	TAG_IMAGE_DATA_END			= "</f2g_image>";

	static final String	TAG_TEXT_DATA_START			= "<f2g_text>";
	static final String	TAG_TEXT_DATA_END			= "</f2g_text>";

	/**
	 * Only start forms exist for id and style because the handler acts on their opening tags,
	 * while </value> is the tag that commits an element.
	 */
	static final String	TAG_ID_START				= "<id>";
	static final String	TAG_STYLE_START				= "<style>";
	static final String	TAG_VALUE_START				= "<value>";
	static final String	TAG_VALUE_END				= "</value>";

	// form template UUID
	private String					m_strUUID;

	// form template display name
	private String					m_strDisplayName;

	// form template filename
	private String					m_strFileName;

	// rules of form
	private String					m_strRules;

	// notes for form
	private String					m_strNotes;

	// category
	private String					m_strCategory;

	// version
	private String					m_strVersion;

	// originated type for form template
	private int						m_nOriginatedType;

	// is visible in form templates list
	private boolean					m_bVisible;

	// labels data for form template
	public ArrayList<FormElementInfo>	arrayLabelData;

	// buttons data for form template
	public ArrayList<FormElementInfo>	arrayButtonData;

	// text data for form template
	public ArrayList<FormElementInfo>	arrayTextData;

	// textarea data for form template
	public ArrayList<FormElementInfo>	arrayTextareaData;

	// image data for form template
	public ArrayList<FormElementInfo>	arrayImageData;

	/**
	 * Set by each parse method just before its handler is created; every handler callback branches
	 * on it, so it decides which tags count and how text is stored.
	 */
	private int					m_nParsingWhat;

	/**
	 * Selects the list the handler adds to: 0 labels, 1 buttons, 2 text, 3 textarea, 4 image. It
	 * is set at a group's start tag and reset at the group's end tag to -1, which no case in
	 * addFormElementInfoToArray matches. initData does not set it, so it reads 0 until a group tag
	 * is seen.
	 */
	private int m_nCurrentArrayListIndex;
	/**
	 * The element being built: cleared at each <id> start tag, created by the first text inside
	 * id, style or value, and added to the current list at </value>.
	 */
	private FormElementInfo m_formElementInfo;

	/**
	 * All string fields start empty rather than null, which the appending setters and the dialog's
	 * UUID length checks rely on.
	 */
	FormTemplateInfo()
	{
		initData();
	}

	public String getUUID()
	{
		return m_strUUID;
	}

	public void setUUID( String strUUID )
	{
		m_strUUID = strUUID;
	}
	
	public String getDisplayName()
	{
		return m_strDisplayName;
	}

	public void setDisplayName( String strDisplayName )
	{
		m_strDisplayName = strDisplayName;
	}

	public String getFileName()
	{
		return m_strFileName;
	}

	public void setFileName( String strFileName )
	{
		m_strFileName = strFileName;
	}

	public String getRules()
	{
		return m_strRules;
	}

	/**
	 * With bAppend true the text is added to the current rules; the parser uses this to join rules
	 * text delivered in pieces.
	 */
	public void setRules( String strRules, boolean bAppend )
	{
		if ( bAppend == true )
			m_strRules += strRules;
		else
			m_strRules = strRules;
	}

	public String getNotes()
	{
		return m_strNotes;
	}

	public void setNotes( String strNotes )
	{
		m_strNotes = strNotes;
	}

	public String getCategory()
	{
		return m_strCategory;
	}

	public void setCategory( String strCategory )
	{
		m_strCategory = strCategory;
	}

	public String getVersion()
	{
		return m_strVersion;
	}

	public void setVersion( String strVersion )
	{
		m_strVersion = strVersion;
	}

	public void setOriginatedType( int nOriginatedType )
	{
		m_nOriginatedType = nOriginatedType;
	}

	public int getOriginatedType()
	{
		return m_nOriginatedType;
	}

	public void setVisible( boolean bVisible )
	{
		m_bVisible = bVisible;
	}

	public boolean getVisible()
	{
		return m_bVisible;
	}

	public String toXmlString()
	{
		return performToXmlString();
	}

	/**
	 * Returns false when parsing throws. Header fields are not cleared first: display name, rules,
	 * notes and category are appended to their current values, so a second parse on the same
	 * object concatenates them.
	 */
	public boolean parseDefinitionFileData( String strData )
	{
		return performParseDefinitionFileData( strData );
	}

	/**
	 * Returns false when parsing throws. Unlike the header fields, the five element lists are
	 * replaced with new empty lists on each call; they stay null until this is first called.
	 */
	public boolean parseViewData( String strData )
	{
		return performParseViewData( strData );
	}

	private void initData()
	{
		m_strUUID			= "";
		m_strDisplayName	= "";
		m_strFileName		= "";
		m_strRules			= "";
		m_strNotes			= "";
		m_strCategory		= "";
		m_strVersion		= "";
		m_nOriginatedType	= FORM_TEMPLATE_BUILDIN;
		m_bVisible			= true;

		m_nParsingWhat		= PARSING_WHAT_DEF_FILE;
	}

	private boolean performParseDefinitionFileData( String strData )
	{
		boolean bReturn = true;

		try
		{
			// Must be set before parsing starts, because the handler reads it from the very first
			// startElement.
			m_nParsingWhat = PARSING_WHAT_DEF_FILE;
			XmlUtil cXmlUtil = new XmlUtil();
			FormTemplateXmlHandlerImpl xmlHandler = new FormTemplateXmlHandlerImpl( this );
			cXmlUtil.parseString( strData, xmlHandler );
		}
		catch ( Exception e )
		{
			bReturn = false;
		}

		return bReturn;
	}

	private String performToXmlString()
	{
		String strXml = "";
		// If building throws, the catch leaves strXml with whatever was assembled up to that
		// point, possibly empty, and that is returned.
		try
		{
			strXml = "<form_template>\n<form_info>\n";
			// UUID and version go out unescaped, the other header texts through
			// HtmlUtil.escapeHtml; each element sits on its own line.
			strXml += "<UUID>" + getUUID() + "</UUID>\n";
			strXml += "<displayName>" + HtmlUtil.escapeHtml(getDisplayName()) + "</displayName>\n";
			strXml += "<rules>" + HtmlUtil.escapeHtml(getRules()) + "</rules>\n";
			strXml += "<notes>" + HtmlUtil.escapeHtml(getNotes()) + "</notes>\n";
			strXml += "<category>" + HtmlUtil.escapeHtml(getCategory()) + "</category>\n";
			strXml += "<version>" + getVersion() + "</version>\n";
			strXml += "</form_info>\n</form_template>";
		}
		catch ( Exception e )
		{
		}

		return strXml;
	}

	private boolean performParseViewData( String strData )
	{
		boolean bReturn = true;

		try
		{
			
			m_nParsingWhat = PARSING_WHAT_VIEW_DATA;
			// New lists each call, so elements from an earlier view parse are dropped rather than
			// merged.
			arrayLabelData = new ArrayList<FormElementInfo>();
			arrayButtonData = new ArrayList<FormElementInfo>();
			arrayTextData = new ArrayList<FormElementInfo>();
			arrayTextareaData = new ArrayList<FormElementInfo>();
			arrayImageData = new ArrayList<FormElementInfo>();
			
			XmlUtil cXmlUtil = new XmlUtil();
			FormTemplateXmlHandlerImpl xmlHandler = new FormTemplateXmlHandlerImpl( this );
			cXmlUtil.parseString( strData, xmlHandler );
		}
		catch ( Exception e )
		{
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Being a static nested class, it reaches the template only through m_cFormTemplateInfo, yet
	 * it may still read and write that object's private fields.
	 */
	private static class FormTemplateXmlHandlerImpl extends DefaultHandler
	{		
		// the parser's initial status
		static final int PARSER_STATUS_UNKNOWN						= 0;
		static final int PARSER_STATUS_INIT							= 1;

		// the parser's status for form definition file's elements
		static final int PARSER_STATUS_UUID_DATA					= 10;
		static final int PARSER_STATUS_DISPLAYNAME_DATA				= 11;
		static final int PARSER_STATUS_RULES_DATA					= 12;
		static final int PARSER_STATUS_NOTES_DATA					= 13;
		static final int PARSER_STATUS_CATEGORY_DATA				= 14;
		static final int PARSER_STATUS_VERSION_DATA					= 15;

		// the parser's status for form's elements
		static final int PARSER_STATUS_LABEL_DATA					= 20;
		static final int PARSER_STATUS_BUTTON_DATA					= 21;
		static final int PARSER_STATUS_TEXT_DATA					= 22;
		static final int PARSER_STATUS_TEXTAREA_DATA				= 23;
		static final int PARSER_STATUS_IMAGE_DATA					= 24;

		// the parser's status for form's elements data
		static final int PARSER_STATUS_ID							= 30;
		static final int PARSER_STATUS_SUBID						= 31;
		static final int PARSER_STATUS_VALUE						= 32;

		// definition of inner members
		private Stack<Integer>		m_stStatus							= new Stack<Integer>();
		private FormTemplateInfo	m_cFormTemplateInfo;

		public FormTemplateXmlHandlerImpl( FormTemplateInfo cFormTemplateInfo )
		{
			this.m_cFormTemplateInfo = cFormTemplateInfo;
		}

		@Override
		public void startDocument() throws SAXException
		{
			// This INIT entry sits under all element statuses and is removed by endDocument.
			m_stStatus.push( new Integer( PARSER_STATUS_INIT ) );
		}

		@Override
		public void endDocument() throws SAXException
		{
			if ( !m_stStatus.isEmpty() )
			{
				m_stStatus.pop();
			}
		}

		@Override
		public void startElement( String uri, String localName, String qName,
				Attributes attributes ) throws SAXException
		{
			int nNewStatus = PARSER_STATUS_UNKNOWN;

			// Rebuild the tag as "<name>", preferring qName and falling back to localName; with
			// both empty it becomes "<>" and matches nothing.
			String strTagName = "<";
			if ( qName != null && qName.length() != 0 )
			{
				strTagName += qName;
			}
			else if ( localName != null && localName.length() > 0 )
			{
				strTagName += localName;
			}
			strTagName += ">";

			// In definition mode only the six header tags get a status; view element tags stay
			// UNKNOWN.
			if ( this.m_cFormTemplateInfo.m_nParsingWhat == PARSING_WHAT_DEF_FILE )
			{
				if ( strTagName.compareToIgnoreCase( TAG_UUID_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_UUID_DATA;
				}
				else if (	strTagName.compareToIgnoreCase( TAG_DISPLAYNAME_DATA_START )
							== 0 )
				{
					nNewStatus = PARSER_STATUS_DISPLAYNAME_DATA;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_RULES_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_RULES_DATA;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_NOTES_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_NOTES_DATA;
				}
				else if (	strTagName.compareToIgnoreCase( TAG_CATEGORY_DATA_START )
							== 0 )
				{
					nNewStatus = PARSER_STATUS_CATEGORY_DATA;
				}
				else if (	strTagName.compareToIgnoreCase( TAG_VERSION_DATA_START )
							== 0 )
				{
					nNewStatus = PARSER_STATUS_VERSION_DATA;
				}
			}
			else if ( this.m_cFormTemplateInfo.m_nParsingWhat == PARSING_WHAT_VIEW_DATA )
			{
				if ( strTagName.compareToIgnoreCase( TAG_LABEL_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_LABEL_DATA;
					// The group tag picks the list, so an element's target list depends on the
					// group it sits in, not on its own tags.
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = 0;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_BUTTON_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_BUTTON_DATA;
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = 1;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_TEXT_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_TEXT_DATA;
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = 2;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_TEXTAREA_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_TEXTAREA_DATA;
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = 3;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_IMAGE_DATA_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_IMAGE_DATA;
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = 4;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_ID_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_ID;
					// Dropping the previous element here makes each <id> begin a new element; the
					// object itself is created later by the first text inside id, style or value.
					this.m_cFormTemplateInfo.m_formElementInfo = null;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_STYLE_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_SUBID;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_VALUE_START ) == 0 )
				{
					nNewStatus = PARSER_STATUS_VALUE;
				}
			}
			
			// Pushed even when unrecognised, so that the pop in endElement stays matched.
			m_stStatus.push( new Integer( nNewStatus ) );
		}

		@Override
		public void endElement( String uri, String localName, String qName )
				throws SAXException
		{
			// Same qName-to-localName fallback as in startElement, so end tags are rebuilt in the
			// "</name>" form.
			if ( ( qName == null || qName.length() == 0 ) && ( localName != null && localName.length() > 0 ) )
			{
				qName = localName;
			}

			String strTagName = "</";
			if ( qName != null && qName.length() != 0 )
			{
				strTagName += qName;
			}
			else if ( localName != null && localName.length() > 0 )
			{
				strTagName += localName;
			}
			strTagName += ">";

			if ( this.m_cFormTemplateInfo.m_nParsingWhat == PARSING_WHAT_DEF_FILE )
			{
				// Definition mode needs no per-tag work on close; popping restores the parent's
				// status for any text that follows.
				if ( !m_stStatus.isEmpty() )
				{
					m_stStatus.pop();
				}
			}
			else if ( this.m_cFormTemplateInfo.m_nParsingWhat == PARSING_WHAT_VIEW_DATA )
			{
				if ( strTagName.compareToIgnoreCase( TAG_LABEL_DATA_END ) == 0 )
				{
					// -1 keeps values closed outside a group from being added to any list.
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = -1;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_BUTTON_DATA_END ) == 0 )
				{
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = -1;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_TEXT_DATA_END ) == 0 )
				{
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = -1;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_TEXTAREA_DATA_END ) == 0 )
				{
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = -1;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_IMAGE_DATA_END ) == 0 )
				{
					this.m_cFormTemplateInfo.m_nCurrentArrayListIndex = -1;
				}
				else if ( strTagName.compareToIgnoreCase( TAG_VALUE_END ) == 0 )
				{
					// Committing at </value> means an element enters its list only once its value
					// closes; an element with only id and style is never added.
					addFormElementInfoToArray();
				}

				if ( !m_stStatus.isEmpty() )
				{
					m_stStatus.pop();
				}
			}
		}

		@Override
		public void characters( char[] ch, int start, int length )
				throws SAXException
		{
			// Whitespace between tags arrives here too, but it falls under a status with no case
			// below and is dropped.
			String strValue = new String( ch, start, length );

			int nStatusCode = getStatusCode();
			processCharacters( nStatusCode, strValue );
		}

		private int getStatusCode()
		{
			// An empty stack reads as PARSER_STATUS_UNKNOWN, which no case handles.
			return ( m_stStatus.isEmpty() ) ? PARSER_STATUS_UNKNOWN : m_stStatus.peek().intValue();
		}

		private void processCharacters( int nStatusCode, String strValue )
		{
			if ( this.m_cFormTemplateInfo.m_nParsingWhat == PARSING_WHAT_DEF_FILE )
			{
				switch ( nStatusCode )
				{
					case PARSER_STATUS_UUID_DATA:
						// UUID and version are assigned, not appended, so each new piece replaces
						// the one before.
						this.m_cFormTemplateInfo.setUUID( strValue );
						break;

					// The parser may hand one text over in several pieces, split at entities and
					// line breaks, so the texts that can hold them are appended to.
					case PARSER_STATUS_DISPLAYNAME_DATA:
						this.m_cFormTemplateInfo.setDisplayName( this.m_cFormTemplateInfo.getDisplayName() + strValue );
						break;

					case PARSER_STATUS_RULES_DATA:
						// Rules and notes also pass through prepareString to drop line breaks and
						// tabs.
						this.m_cFormTemplateInfo.setRules( prepareString( strValue ), true );
						break;

					case PARSER_STATUS_NOTES_DATA:
						this.m_cFormTemplateInfo.setNotes( this.m_cFormTemplateInfo.getNotes() + prepareString( strValue ) );
						break;

					case PARSER_STATUS_CATEGORY_DATA:
						this.m_cFormTemplateInfo.setCategory( this.m_cFormTemplateInfo.getCategory() + strValue );
						break;

					case PARSER_STATUS_VERSION_DATA:
						this.m_cFormTemplateInfo.setVersion( strValue );
						break;
				}
			}
			else if ( this.m_cFormTemplateInfo.m_nParsingWhat == PARSING_WHAT_VIEW_DATA )
			{
				switch ( nStatusCode )
				{
					case PARSER_STATUS_ID:
						// Text in <id> creates the element if needed and sets m_strId, replacing
						// any earlier id text.
						if ( this.m_cFormTemplateInfo.m_formElementInfo == null )
							this.m_cFormTemplateInfo.m_formElementInfo = new FormElementInfo();
						this.m_cFormTemplateInfo.m_formElementInfo.m_strId = strValue;
						break;
					case PARSER_STATUS_SUBID:
						if ( this.m_cFormTemplateInfo.m_formElementInfo == null )
							this.m_cFormTemplateInfo.m_formElementInfo = new FormElementInfo();
						// Style and value text start the field when it is null or empty and append
						// otherwise, joining pieces the parser splits.
						if(this.m_cFormTemplateInfo.m_formElementInfo.m_strSubId == null || this.m_cFormTemplateInfo.m_formElementInfo.m_strSubId.length() == 0)
							this.m_cFormTemplateInfo.m_formElementInfo.m_strSubId = strValue;
						else
							this.m_cFormTemplateInfo.m_formElementInfo.m_strSubId += strValue;
						break;
					case PARSER_STATUS_VALUE:
						if ( this.m_cFormTemplateInfo.m_formElementInfo == null )
							this.m_cFormTemplateInfo.m_formElementInfo = new FormElementInfo();
						if(this.m_cFormTemplateInfo.m_formElementInfo.m_strValue == null || this.m_cFormTemplateInfo.m_formElementInfo.m_strValue.length() == 0)
							this.m_cFormTemplateInfo.m_formElementInfo.m_strValue = strValue;
						else
							this.m_cFormTemplateInfo.m_formElementInfo.m_strValue += strValue;
						break;
				}
			}
		}

		/**
		 * Removes every newline, carriage return and tab but keeps spaces; null gives "". Example:
		 * "a\r\n\tb c" becomes "ab c".
		 */
		private String prepareString( String inputString )
		{
			String outputString = "";

			if ( inputString != null )
			{
				StringBuilder sb = new StringBuilder();
				int i;
				for( i = 0; i < inputString.length(); i++ )
				{
					if ( inputString.charAt( i ) != '\n' && inputString.charAt( i ) != '\r' && inputString.charAt( i ) != '\t' )
						sb.append( inputString.charAt( i ) );
				}
				outputString = sb.toString();
			}
			
			return outputString;
		}
		
		/**
		 * Runs only in view mode and only once an element exists; any exception is swallowed and
		 * the element is then not added.
		 */
		private void addFormElementInfoToArray()
		{
			try
			{
				if ( this.m_cFormTemplateInfo.m_nParsingWhat == PARSING_WHAT_VIEW_DATA &&
					this.m_cFormTemplateInfo.m_formElementInfo != null )
				{
					// -1 or any other value outside 0 to 4 matches no case, so the element is
					// dropped.
					switch ( this.m_cFormTemplateInfo.m_nCurrentArrayListIndex )
					{
						case 0:
							this.m_cFormTemplateInfo.arrayLabelData.add( this.m_cFormTemplateInfo.m_formElementInfo );
							break;
						case 1:
							this.m_cFormTemplateInfo.arrayButtonData.add( this.m_cFormTemplateInfo.m_formElementInfo );
							break;
						case 2:
							this.m_cFormTemplateInfo.arrayTextData.add( this.m_cFormTemplateInfo.m_formElementInfo );
							break;
						case 3:
							this.m_cFormTemplateInfo.arrayTextareaData.add( this.m_cFormTemplateInfo.m_formElementInfo );
							break;
						case 4:
							this.m_cFormTemplateInfo.arrayImageData.add( this.m_cFormTemplateInfo.m_formElementInfo );
							break;
					}
				}
			}
			catch ( Exception e )
			{
			}			
		}
	}
}
