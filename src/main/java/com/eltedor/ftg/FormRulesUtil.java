package com.eltedor.ftg;

import java.util.Vector;

/**
 * Parses a template's rules text. Rules are separated by ';' and each is written left=right, where
 * right is a single F2G_ keyword or parts joined by '+'. Every find method re-reads and reparses
 * the rules.
 */
public class FormRulesUtil
{
	// constants
	final static String	DEFAULT_RULE_DELIMITER = ";";
	final static String	RULES_EQUAL	= "=";
	final static String	RULES_PLUS	= "+";
	
	FormRulesUtil()
	{
		
	} 
	
	//----------------------------------------------------------
	public Vector<FormRulesCommandInfo> parseRules(String templateUUID)
	{
		// Always returns a vector, empty when the template or its rules are missing. An exception
		// mid-loop keeps the rules parsed so far.
		Vector<FormRulesCommandInfo> arrayCommands = new Vector<FormRulesCommandInfo>();
		
		try
		{
			// read template information
			FormTemplateInfo cFormTemplateInfo = Forms2Go.g_db.readFormTemplateInfo(templateUUID);
			if(cFormTemplateInfo != null)
			{
				// check that rules record exists and if does, split it by delimiter
				if(cFormTemplateInfo.getRules() != null && cFormTemplateInfo.getRules().length() != 0)
				{
					// A single rule needs no trailing ';' to be read.
					String arrayRules[] = splitString(cFormTemplateInfo.getRules(), DEFAULT_RULE_DELIMITER);
					// loop through each rule
					if(arrayRules != null && arrayRules.length > 0)
					{
						for(int i=0; i<arrayRules.length; i++)
						{
							String strRule = arrayRules[i];
							
							if(strRule != null)
							{
								// split each rule by EQUAL sign 
								String arrayRuleParts[] = splitString(strRule, RULES_EQUAL);
								// Only the first two parts are used, so text after a second '=' is
								// ignored. A rule with fewer parts is skipped.
								if(arrayRuleParts != null && arrayRuleParts.length >= 2)
								{
									// allocate new instance of the rule
									FormRulesCommandInfo cFormRulesCommandInfo = new FormRulesCommandInfo();
									extractCommandInfo(cFormRulesCommandInfo, arrayRuleParts);
									
									// add it into array
									arrayCommands.add(cFormRulesCommandInfo);
								}
							}
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
		}
		
		return arrayCommands;
	}
	
	//----------------------------------------------------------------
	public Vector<FormRulesCommandInfo> findSignatureRules(String templateUUID)
	{
		Vector<FormRulesCommandInfo> arraySignatureCommands = new Vector<FormRulesCommandInfo>();
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find signature commands and store them 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_SIGNATURE)
					{
						arraySignatureCommands.add(cFormRulesCommandInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return arraySignatureCommands;
	}
	
	//--------------------------------------------------------------------------
	// function finds the function call rule and returns the information about it
	public Vector<FormRulesCommandInfo> findFunctionCallRules(String templateUUID)
	{
		Vector<FormRulesCommandInfo> arrayFunctionCommands = new Vector<FormRulesCommandInfo>();
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find function call commands and store them 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_FUNCTION)
					{
						arrayFunctionCommands.add(cFormRulesCommandInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return arrayFunctionCommands;
	}
	
	//--------------------------------------------------------------------------
	// function finds the insert image rule and returns the information about it
	public Vector<FormRulesCommandInfo> findImageRules(String templateUUID)
	{
		Vector<FormRulesCommandInfo> arrayImageCommands = new Vector<FormRulesCommandInfo>();
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find insert image commands and store them 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_INSERT_IMAGE)
					{
						arrayImageCommands.add(cFormRulesCommandInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return arrayImageCommands;
	}
	
	//----------------------------------------------------------------------------------
	public boolean findFormOrientationRule(String templateUUID, MiscUtil.NCBoolean refBooleanLandscape)
	{
		boolean bRuleFound = false;
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// check all form orientation commands, the last one wins
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_FORM_ORIENTATION)
					{
						// Without a holder to receive the result, the rule is not reported as
						// found.
						if(refBooleanLandscape != null)
						{
							// The comparison ignores case, and any other value sets false.
							refBooleanLandscape.m_bData = cFormRulesCommandInfo.value.compareToIgnoreCase("landscape") == 0;
							bRuleFound = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return bRuleFound;
	}
	
	//-------------------------------------------------------------------------------
	public boolean findEditableTemplateRule(String templateUUID)
	{
		boolean bRuleFound = false;
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find editable template command 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_EDITABLE_TEMPLATE)
					{
						// check if given rule has YES value
						if(cFormRulesCommandInfo.value.compareToIgnoreCase("Yes") == 0)
						{
							// Stops at the first such rule whose value is "yes" in any case. Rules
							// with other values are passed over.
							bRuleFound = true;
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return bRuleFound;
	}
	
	//----------------------------------------------------------------
	public Vector<FormRulesCommandInfo> findBeforeSaveDataRules(String templateUUID)
	{
		Vector<FormRulesCommandInfo> arrayBeforeSaveDataCommands = new Vector<FormRulesCommandInfo>();
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find before save data commands and store them 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_BEFORE_SAVE_DATA)
					{
						arrayBeforeSaveDataCommands.add(cFormRulesCommandInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return arrayBeforeSaveDataCommands;
	}
	
	//-------------------------------------------------------------------------------
	public Vector<FormRulesCommandInfo> findAutoCounterIdRules(String templateUUID)
	{
		Vector<FormRulesCommandInfo> arrayAutoCounterIdCommands = new Vector<FormRulesCommandInfo>();
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find auto counter ID commands and store them 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_AUTO_COUNTER_ID)
					{
						arrayAutoCounterIdCommands.add(cFormRulesCommandInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return arrayAutoCounterIdCommands;
	}
	
	//----------------------------------------------------------------------------------
	public String findAutoCounterDefaultValue(String templateUUID)
	{
		String strValue = "";
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find the first auto counter default command 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_AUTO_COUNTER_DEFAULT)
					{
						// Returns the left side of the first such rule, not its value, or "" when
						// there is none.
						strValue = cFormRulesCommandInfo.controlID;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return strValue;
	}
	
	//----------------------------------------------------------------
	public Vector<FormRulesCommandInfo> findEmailRecipientRules(String templateUUID)
	{
		Vector<FormRulesCommandInfo> arrayEmailRecipientCommands = new Vector<FormRulesCommandInfo>();
		
		try
		{
			// parse all rules first
			Vector<FormRulesCommandInfo> arrayAllCommands = parseRules(templateUUID);
			
			// have all commands find email recipient commands and store them 
			for(int i=0; i<arrayAllCommands.size(); i++)
			{
				FormRulesCommandInfo cFormRulesCommandInfo = arrayAllCommands.elementAt(i);
				if(cFormRulesCommandInfo != null)
				{
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_EMAIL_RECIPIENT)
					{
						arrayEmailRecipientCommands.add(cFormRulesCommandInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return arrayEmailRecipientCommands;
	}
	
	//--------------------------------------------------------
	private void extractCommandInfo(FormRulesCommandInfo cFormRulesCommandInfo, String arrayCommands[])
	{
		if(arrayCommands != null && arrayCommands.length >= 2)
		{
			try
			{
				// place first part as control ID, without the spaces around it
				cFormRulesCommandInfo.controlID = arrayCommands[0].trim();
				
				// extract value of the command by looking at the second part
				String strRuleRightPart = arrayCommands[1];
				
				// Without '+' the right side must be one keyword. Any other text yields an empty
				// value with input type, so literal text only comes through the '+' form. For
				// function and before-save rules the value becomes the quote-stripped left side.
				if(strRuleRightPart.indexOf(RULES_PLUS) == -1)
				{
					// extract value command from it
					cFormRulesCommandInfo.value = extractCommandValue(strRuleRightPart);
					
					// get control type based on it
					cFormRulesCommandInfo.controlType = extractCommandControlType(strRuleRightPart);
					
					// extract form function data 
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_FUNCTION ||
						cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_BEFORE_SAVE_DATA)
						cFormRulesCommandInfo.value = extractFunctionCallData(arrayCommands[0]);
					
					// for form orientation and editable template pick field ID instead
					if(cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_FORM_ORIENTATION ||
						cFormRulesCommandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_EDITABLE_TEMPLATE)
					{
						// e.g. "landscape=F2G_form_orientation" gives value "landscape" and an
						// empty controlID.
						cFormRulesCommandInfo.value = cFormRulesCommandInfo.controlID;
						cFormRulesCommandInfo.controlID = "";
					}
				}
				else
				{
					// split command by the plus and for each non-command string put it as its value
					String arrayValues[] = splitString(strRuleRightPart, RULES_PLUS);
					// e.g. right side 'Dear '+F2G_company_name gives "Dear " followed by the
					// company name. Splitting ignores quotes, so literals cannot hold ';', '=' or
					// '+'.
					if(arrayValues != null && arrayValues.length > 0)
					{
						String strFinalValue = "";
						for(int i=0; i<arrayValues.length; i++)
						{
							// if it is command part, pick its value than
							if(isValueCommand(arrayValues[i]))
								strFinalValue += extractCommandValue(arrayValues[i]);
							else
							{
								// otherwise simply remove quotations
								strFinalValue += removeQuotations(arrayValues[i].trim());
							}
						}
						
						// set that as the final value
						cFormRulesCommandInfo.value = strFinalValue;
						
						// set control type to be intput always
						cFormRulesCommandInfo.controlType = FormRulesCommandInfo.CONTROL_TYPE_INPUT;
					}
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	
	//---------------------------------------------------------------
	private String extractCommandValue(String strRuleRightPart)
	{
		// Keywords match ignoring case after trimming. Unknown text gives "", and so do the
		// signature, after_setdata and insert_image keywords.
		String strRuleRightPartValue = "";
		
		// remove spaces before/after the right part
		String strRuleRightPartLocal = strRuleRightPart.trim();
		
		if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_logo") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getCompanyLogoEncoded();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_name") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getCompanyName();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_street_address") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getStreetAddress();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_city") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getCity();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_state") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getState();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_zip") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getZip();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_phone") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getPhone();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_email") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getEmail();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_website") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getWebsite();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_company_extra") == 0)
		{
			strRuleRightPartValue = Forms2Go.g_cCompanyInfo.getExtraInfo();
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_signature") == 0)
		{
			strRuleRightPartValue = "";
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_after_setdata") == 0)
		{
			strRuleRightPartValue = "";
		}
		else if(strRuleRightPartLocal.compareToIgnoreCase("F2G_insert_image") == 0)
		{
			strRuleRightPartValue = "";
		}
		
		return strRuleRightPartValue;
	}
	
	//---------------------------------------------------------------
	private int extractCommandControlType(String strRuleRightPart)
	{
		int nControlType = FormRulesCommandInfo.CONTROL_TYPE_INPUT;
		
		// Keywords match after trimming, as in extractCommandValue.
		strRuleRightPart = strRuleRightPart.trim();
		if(strRuleRightPart.compareToIgnoreCase("F2G_company_logo") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_LOGO;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_signature") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_SIGNATURE;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_after_setdata") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_FUNCTION;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_insert_image") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_INSERT_IMAGE;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_form_orientation") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_FORM_ORIENTATION;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_editable_template") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_EDITABLE_TEMPLATE;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_before_savedata") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_BEFORE_SAVE_DATA;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_auto_counter_id") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_AUTO_COUNTER_ID;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_auto_counter_default") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_AUTO_COUNTER_DEFAULT;
		}
		else if(strRuleRightPart.compareToIgnoreCase("F2G_email_recipient") == 0)
		{
			nControlType = FormRulesCommandInfo.CONTROL_TYPE_EMAIL_RECIPIENT;
		}
		
		return nControlType;
	}
	
	//---------------------------------------------------------------
	private String extractFunctionCallData(String strRuleValue)
	{
		return removeQuotations(strRuleValue.trim());
	}
	
	//------------------------------------------------------------------------
	private boolean isValueCommand(String strInputString)
	{
		// The prefix test is case-sensitive, unlike keyword matching, so "f2g_..." is treated as
		// literal text.
		return strInputString.trim().indexOf("F2G_") == 0;
	}
	
	//----------------------------------------------------
	private String removeQuotations(String strInputString)
	{
		// Strips every leading and trailing ' or " character: "'abc'" gives abc and "\"'x'\""
		// gives x. Empty input gives "".
		String strOutputString = "";
		
		if(strInputString.length() == 0)
			return strOutputString;
		
		try
		{
			int nStart = -1;
			int nEnd = -1;
			
			// find out whenever given string has quotation at begin or at end
			for(int i=0; i<strInputString.length(); i++)
			{
				if(strInputString.charAt(i) == '\'' || strInputString.charAt(i) == '"')
				{
					nStart = i;
				}
				else
					break;
			}
			
			if(nStart == -1)
				nStart = 0;
			else
				nStart++;	// next character to copy
			
			for(int i=strInputString.length()-1; i>=0; i--)
			{
				if(strInputString.charAt(i) == '\'' || strInputString.charAt(i) == '"')
				{
					nEnd = i;
				}
				else
					break;
			}
			
			if(nEnd == -1)
				nEnd = strInputString.length();
			
			// When the leading and trailing quote runs overlap, as in a string of only quotes like
			// '', the input comes back unchanged.
			if(nEnd > nStart)
				strOutputString = strInputString.substring(nStart, nEnd);
			else
				strOutputString = strInputString;
		}
		catch(Exception e)
		{
		}
		
		return strOutputString;
	}
	
	//---------------------------------------------------------------
	private String []splitString(String inputString, String delimiter)
	{
		// Splits on every occurrence of the delimiter, keeping empty pieces between adjacent
		// delimiters as "". With ";": "a;bc" gives [a, bc], "a;b" and "a;b;" give [a, b], "abc"
		// gives [abc], and "" gives null.
		String arrayString[] = null;
		
		try
		{
			// initialize array that hold strings and delimiter position
			Vector<String> wordsVector = new Vector<String>();
			
			// find all occurences of delimiter character in given string
			int nLastStart = 0;
			int nLastEnd = 0;
			String strWordFound = null;
			while(true)
			{
				// find occurence of the delimiter 
				nLastEnd = inputString.indexOf(delimiter, nLastStart);
				if(nLastEnd == -1)
				{
					// insert remaining string after last delimiter if there is any
					if(nLastStart < inputString.length())
					{
						strWordFound = inputString.substring(nLastStart);
						wordsVector.add(strWordFound);
					}
					break;
				}
				else
				{
					// extract string part from last start position to last end
					strWordFound = inputString.substring(nLastStart, nLastEnd);
					
					// place it into array
					wordsVector.add(strWordFound);
				}
				
				// update last start pointer
				nLastStart = nLastEnd + delimiter.length();
			}
			
			// if we have extracted strings create array out of it
			if(wordsVector.size() > 0)
			{
				int nArrayPosition = 0;
				
				// allocate array of strings to be returned
				arrayString = new String[wordsVector.size()];
				
				for(int i=0; i<wordsVector.size(); i++)
				{
					arrayString[nArrayPosition++] = wordsVector.elementAt(i);
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return arrayString;
	}
}
