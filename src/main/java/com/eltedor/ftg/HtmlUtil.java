/*
 * Fills HTML form markup with values by plain string search. Tags and attributes are found in a
 * lowercase copy of the text, and each edit is made at the same index in both the copy and the
 * original. Form data, rule commands and template data each drive a series of passes, one per kind
 * of element, that start at index 0. Each insert or replace helper returns the net change in
 * length, so the pass can resume past the tag it edited. The select helper raises bNeedsJavaScript
 * and nJavaScriptMask, which only the form data path resets. Exceptions are caught and dropped
 * inside the methods.
 */
package com.eltedor.ftg;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

/**
 * No parsed state is kept between calls except the two JavaScript flags; every buffer, list and
 * range lives in locals of the running pass.
 */
public class HtmlUtil
{
	/**
	 * A match found in the aligned buffers, given as a start index and a length. Helpers return a
	 * not-found range instead of null, so callers test location and never need a null check.
	 */
	private class SearchRange
	{
		/**
		 * Equal to the -1 that StringBuilder.indexOf returns on no match, so raw indexOf results
		 * are compared with it directly.
		 */
		public static final int SEARCH_NOT_FOUND = -1;
		
		/**
		 * Both values index the two aligned buffers; after an edit, most callers shift them by
		 * hand instead of searching again.
		 */
		public int location;
		public int length;
		
		/**
		 * The default range means not found. An id lookup on such a range returns null, because no
		 * index can be below -1.
		 */
		public SearchRange()
		{
			location = SEARCH_NOT_FOUND;
			length = 0;
		}
		
		public SearchRange(int _location, int _length)
		{
			location = _location;
			length = _length;
		}
	}

	// java script
	public static final int HH_JS_MASK_NONE = 0;
	/**
	 * Bit OR-ed into nJavaScriptMask by the select helper when a select holds fewer literal
	 * <option> tags than entries for its id.
	 */
	public static final int HH_JS_MASK_SELECT = 1;
	
	/**
	 * Reset with nJavaScriptMask at the start of each form data run that gets past its input
	 * checks; during that run both are only raised, never cleared.
	 */
	boolean bNeedsJavaScript = false;
	int nJavaScriptMask = HH_JS_MASK_NONE;
	
	/**
	 * Width of each line when signature and image data is split by splitStringIntoLines.
	 */
	public static final int MAX_DATA_CHARS_PER_LINE = 76;
	
	public HtmlUtil()
	{
		
	}
	
	/**
	 * Edits sbHtml in place. Null or empty form data, or null or empty HTML, leaves it untouched.
	 */
	public void insertFormDataInsideHtml(FormData cFormData, StringBuilder sbHtml)
	{
		performInsertFormDataInsideHtml(cFormData, sbHtml);
	}

	/**
	 * Edits sbHtml in place. A null or empty command list fills no list, so no pass runs and
	 * nothing changes.
	 */
	public void insertRuleCommandsInsideHtml(Vector<FormRulesCommandInfo> ruleCommands, StringBuilder sbHtml)
	{
		performInsertRuleCommandsInsideHtml(ruleCommands, sbHtml);
	}

	/**
	 * Returns a new string. Null or empty HTML comes back as given, and any exception inside
	 * yields an empty string.
	 */
	public String modifyTemplateData(FormTemplateInfo formTemplateInfo, String strHtml)
	{
		return performModifyTemplateData(formTemplateInfo, strHtml);
	}

	private void performInsertFormDataInsideHtml(FormData cFormData, StringBuilder sbHtml)
	{
		try
		{
			// This return comes before the flags are reset, so on this early exit they keep their
			// values from the previous call.
			if (cFormData == null || cFormData.getData() == null || cFormData.getData().length() == 0 || sbHtml == null || sbHtml.length() == 0)
				return;
			
			bNeedsJavaScript = false;
			nJavaScriptMask = HH_JS_MASK_NONE;		
				
			// parseData sorts the form data into one list per element kind, and each pass below
			// reads only its own list.
			ArrayList<FormElementInfo> alTextData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alTextareaData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alCheckboxData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alRadioButtonData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alSelectData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alSignatureData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alImageData = new ArrayList<FormElementInfo>();
			cFormData.parseData(alTextData, alCheckboxData, alRadioButtonData, alTextareaData, alSelectData, alSignatureData, alImageData);
			
			// Tags and attributes are searched in this lowercase copy while values are read from
			// sbHtml. The copy keeps the length of the original, and every insert and delete below
			// is applied to both at the same index so their positions stay aligned.
			StringBuilder sbHtmlLowerCase = new StringBuilder(toLowerCase(sbHtml.toString()));
			
			// parse text data
			boolean bSearchForInputTag = (((alTextData != null && alTextData.size() > 0) ||
								           (alCheckboxData != null && alCheckboxData.size() > 0) ||
								           (alRadioButtonData != null && alRadioButtonData.size() > 0)) ? true : false);
			// nStartIndex is the search position in both buffers. Each pass moves it past the tag
			// it just handled, adding the helper's change in length.
			int nStartIndex = 0;
			if (bSearchForInputTag)
			{
				while (true)
				{
					// Net change in length made by the helper for this tag. It stays 0 when the id
					// or type is missing or no entry matches.
					int nEndOffset = 0;
					
					// find input tag
					SearchRange rangeStartTag = findStartTagInHtml("<input", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					// Skips "<input" and the whitespace after it, so the range starts at the first
					// attribute.
					rangeStartTag.location += rangeStartTag.length;
					// On "/>" the slash check moves the end back one character, so the attribute
					// range, and every insertion at its end, stops before the slash.
					SearchRange rangeEndTag = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, true);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					// E.g. for <input type="text" id="a"> at 0, "<input " ends at 7 and ">" is at
					// 25, giving a range at 7 with length 18.
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
	
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					// find attribute type
					String strInputType = findAttributeValue("type", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					// Only text, checkbox and radio inputs are filled, and only when both id and
					// type have quoted, non-empty values.
					if (strID != null && strInputType != null)
					{
						if (strInputType.compareToIgnoreCase("text") == 0)
						{
							// insert text data
							nEndOffset = insertTextData(strID, alTextData, sbHtml, sbHtmlLowerCase, rangeInsideTag);
						}
						else if (strInputType.compareToIgnoreCase("checkbox") == 0)
						{
							// insert checkbox data
							nEndOffset = insertCheckboxData(strID, alCheckboxData, sbHtml, sbHtmlLowerCase, rangeInsideTag);
						}
						else if (strInputType.compareToIgnoreCase("radio") == 0)
						{
							// insert radio button data
							nEndOffset = insertRadioButtonData(strID, alRadioButtonData, sbHtml, sbHtmlLowerCase, rangeInsideTag);
						}
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					// In the example, filling in "x" inserts 11 characters before ">". Its
					// location becomes 36, and the next search starts at 37.
					nStartIndex = rangeEndTag.location + rangeEndTag.length;
				}
			}
			// parse textarea data
			boolean bSearchForTextArea = ((alTextareaData != null && alTextareaData.size() > 0) ? true : false);
			if (bSearchForTextArea)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;
					
					// find textarea tag
					SearchRange rangeStartTag = findStartTagInHtml("<textarea", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					// A textarea needs a closing tag; if none is found, the whole textarea pass
					// stops here.
					SearchRange rangeEndTag = findEndTagInHtml("</textarea>", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					// This range covers the start tag's attributes and the content up to
					// </textarea>, so the id lookup searches both.
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
					// find value range
					SearchRange rangeStartTagEnd = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, false);
					SearchRange rangeTagValue;
					// If no ">" comes before the closing tag, the content range is left not found,
					// so the helper inserts without deleting anything.
					if (rangeStartTagEnd.location == SearchRange.SEARCH_NOT_FOUND || rangeStartTagEnd.location >= rangeEndTag.location)
						rangeTagValue = new SearchRange();
					else 
						rangeTagValue = new SearchRange(rangeStartTagEnd.location + 1, rangeEndTag.location - (rangeStartTagEnd.location + 1));
					
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// insert textarea data
						nEndOffset = insertTextareaData(strID, alTextareaData, sbHtml, sbHtmlLowerCase, rangeTagValue, rangeEndTag.location);
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					nStartIndex = rangeEndTag.location + rangeEndTag.length;
				}
			}
			
			// parse select data
			boolean bSearchForSelect = (alSelectData != null && alSelectData.size() > 0);
			if (bSearchForSelect)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;
					
					// find select tag
					SearchRange rangeStartTag = findStartTagInHtml("<select", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					// The range runs up to </select>, so the helper can find the option tags
					// inside it.
					SearchRange rangeEndTag = findEndTagInHtml("</select>", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// insert select data
						nEndOffset = insertSelectData(strID, alSelectData, sbHtml, sbHtmlLowerCase, rangeInsideTag);
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					nStartIndex = rangeEndTag.location + rangeEndTag.length;
				}
			}
			
			// parse signature data
			boolean bSearchForSignature = (alSignatureData != null && alSignatureData.size() > 0);
			if (bSearchForSignature)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;

					// find div tag
					SearchRange rangeStartTag = findStartTagInHtml("<div", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					SearchRange rangeEndTag = findEndTagInHtml("</div>", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// insert signature data
						nEndOffset = insertSignatureData(strID, alSignatureData, sbHtml, sbHtmlLowerCase, rangeEndTag);
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					// The next search starts just past "<div ", not past </div>, so a div nested
					// inside this one is visited too. The markup inserted after that point
					// contains no "<div".
					nStartIndex = rangeStartTag.location;
				}
			}
			
			// parse image data
			boolean bSearchForImage = (alImageData != null && alImageData.size() > 0);
			if (bSearchForImage)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;

					// find div tag
					SearchRange rangeStartTag = findStartTagInHtml("<div", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					SearchRange rangeEndTag = findEndTagInHtml("</div>", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// insert image data
						nEndOffset = insertImageData(strID, alImageData, sbHtml, sbHtmlLowerCase, rangeInsideTag, rangeEndTag.location);						
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					// As in the signature pass, the search resumes just past "<div ", so nested
					// divs are visited.
					nStartIndex = rangeStartTag.location;
				}
			}
		}
		catch (Exception e)
		{ }
	}
	
	/**
	 * Finds strTagName from nFromIndex. With bCheckNextChar the following character must be a
	 * space, tab, CR or LF, and it is counted in the length, so "<input " gives length 7. Any other
	 * character, as in "<input>" or "<inputs", makes the search go on past it.
	 */
	private SearchRange findStartTagInHtml(String strTagName, int nFromIndex, StringBuilder sbHtml, boolean bCheckNextChar)
	{
		SearchRange range = new SearchRange();
		
		try
		{
			// The name is lowercased so that it matches the lowercase buffer most callers pass.
			int nPos = sbHtml.indexOf(strTagName.toLowerCase(), nFromIndex);
			if (nPos != SearchRange.SEARCH_NOT_FOUND)
			{
				range.location = nPos;
				range.length = strTagName.length();
				
				// check after character, should be the space or new line
				if (bCheckNextChar)
				{
					// If the name ends the buffer, charAt throws. The catch then returns the range
					// found so far, with the bare name length.
					char charNext = sbHtml.charAt(range.location + range.length);
					if (charNext == ' ' || charNext == '\t' || charNext == '\n' || charNext == '\r')
						range.length++;
					else
						range = findStartTagInHtml(strTagName, nPos + 1, sbHtml, bCheckNextChar);
				}				
			}
		}
		catch (Exception e)
		{ }
		
		return range;
	}
	
	/**
	 * Finds the first strTagName at or after nFromIndex. With bCheckPrevChar, a '/' right before
	 * the match is taken in, so "/>" gives a range that starts at the slash with length 2. Callers
	 * use that location as the end of the attribute area.
	 */
	private SearchRange findEndTagInHtml(String strTagName, int nFromIndex, StringBuilder sbHtml, boolean bCheckPrevChar)
	{
		SearchRange range = new SearchRange();
		
		try
		{
			int nPos = sbHtml.indexOf(strTagName.toLowerCase(), nFromIndex);
			if (nPos != SearchRange.SEARCH_NOT_FOUND)
			{
				range.location = nPos;
				range.length = strTagName.length();
				
				// check previous character
				if (bCheckPrevChar && range.location > 0)
				{
					char charPrev = sbHtml.charAt(range.location - 1);
					if (charPrev == '/')
					{
						range.location--;
						range.length++;
					}
				}
			}
		}
		catch (Exception e)
		{ }
				
		return range;
	}
	
	/**
	 * Returns the quoted value of the first whole-word occurrence of the attribute inside
	 * searchRange, or null. The name is matched in the lowercase copy, so "ID" and "id" both
	 * match, but the value is read from sbHtml and keeps its case. A match must follow a space, tab,
	 * CR or LF. A match at index 0 yields null, as does a value without quotes. An empty value like
	 * id="" also yields null, because the end index falls before the start.
	 */
	private String findAttributeValue(String strAttributeName, SearchRange searchRange, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase)
	{
		String value = null;
		
		try
		{
			int indexWordStart = SearchRange.SEARCH_NOT_FOUND;
			int indexWordEnd = SearchRange.SEARCH_NOT_FOUND;
			
			// find attribute name
			int nPos = sbHtmlLowerCase.indexOf(strAttributeName.toLowerCase(), searchRange.location);
			// indexOf is not bounded by the range end, so a match at or past that end counts as
			// not found.
			if (nPos != SearchRange.SEARCH_NOT_FOUND && nPos < searchRange.location + searchRange.length)
			{
				SearchRange range1 = new SearchRange(nPos, strAttributeName.length());
				if (range1.location > 0)
				{
					// find attribute name as word
					char charPrev = sbHtmlLowerCase.charAt(range1.location - 1);
					if (charPrev != ' ' && charPrev != '\t' && charPrev != '\n' && charPrev != '\r')
					{
						// nOffset is measured from searchRange.location, so the retry range starts
						// right after the rejected name and keeps the same end. E.g. for a range
						// at 7 with length 18 and a rejected "id" at 10, nOffset is 5, and the
						// retry range is at 12 with length 13, still ending at 25.
						int nOffset = range1.location + range1.length - searchRange.location;
						// A partial match such as "data-id" is skipped by searching on in a range
						// of its own, so the caller's searchRange stays whole for later lookups.
						value = findAttributeValue(strAttributeName, new SearchRange(searchRange.location + nOffset, searchRange.length - nOffset), sbHtml, sbHtmlLowerCase);
					}
					else
					{
						// find '=' character
						String searchFor = "=";
						// The '=' is searched to the end of the buffer. The next test compares its
						// position with the end of the attribute range.
						SearchRange tempRange = new SearchRange(range1.location + range1.length, sbHtmlLowerCase.length() - (range1.location + range1.length));
						nPos = sbHtmlLowerCase.indexOf(searchFor, tempRange.location);
						if (nPos != SearchRange.SEARCH_NOT_FOUND && nPos < tempRange.location + tempRange.length)
						{
							SearchRange range2 = new SearchRange(nPos, searchFor.length());
							if (range2.location != SearchRange.SEARCH_NOT_FOUND && range2.location <= searchRange.location + searchRange.length)
							{
								// check if there are no existing characters between attribute name and "="
								for (int i = range1.location + range1.length; i < range2.location; i++)
								{
									char charNext = sbHtmlLowerCase.charAt(i);
									if (charNext != ' ')
									{
										int nOffset = range2.location + range2.length - searchRange.location;
										value = findAttributeValue(strAttributeName, new SearchRange(searchRange.location + nOffset, searchRange.length - nOffset), sbHtml, sbHtmlLowerCase);
										return value;
									}
								}
								
								// find quote characters
								boolean bOpeningQuoteFound = false;
								char charQuote = '"'; 
								// The first quote of either kind after '=' opens the value, and
								// only a quote of the same kind closes it, so id="it's" reads
								// it's. The scan stops at the range end, so an unclosed value
								// yields null.
								for (int i = range2.location + range2.length; i < searchRange.location + searchRange.length; i++)
								{
									char charNext = sbHtmlLowerCase.charAt(i);
									if (!bOpeningQuoteFound)
									{
										if (charNext == '\'' || charNext == '"')
										{
											charQuote = charNext;
											bOpeningQuoteFound = true;
											indexWordStart = i + 1;
										}
									}
									else
									{
										if (charNext == charQuote)
										{
											// indexWordEnd is the last character before the
											// closing quote, an inclusive end; the length below
											// adds 1 back.
											indexWordEnd = i - 1;
											break;
										}
									}
								}
								
								// retrieve value
								if (indexWordStart != SearchRange.SEARCH_NOT_FOUND && indexWordEnd != SearchRange.SEARCH_NOT_FOUND && indexWordEnd >= indexWordStart)
								{
									SearchRange rangeWord = new SearchRange(indexWordStart, indexWordEnd + 1 - indexWordStart);
									value = sbHtml.substring(rangeWord.location, rangeWord.location + rangeWord.length);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{ }
		
		return value;
	}
	
	/**
	 * Same matching rules as findAttributeValue, but returns the span of the whole attribute, from
	 * the first letter of the name to the closing quote. E.g. value="abc" at 40 gives location 40,
	 * length 11, ready to delete. An attribute without a value, as checked in <input checked>, spans
	 * its name. Location stays -1 when nothing matches.
	 */
	private SearchRange findAttributeRange(String strAttributeName, SearchRange searchRange, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase)
	{
		SearchRange rangeReturn = new SearchRange();
		
		try
		{
			int indexStart = SearchRange.SEARCH_NOT_FOUND;
			int indexEnd = SearchRange.SEARCH_NOT_FOUND;
			
			// find attribute name
			int nPos = sbHtmlLowerCase.indexOf(strAttributeName.toLowerCase(), searchRange.location);
			if (nPos != SearchRange.SEARCH_NOT_FOUND && nPos < searchRange.location + searchRange.length)
			{
				SearchRange range1 = new SearchRange(nPos, strAttributeName.length());
				if (range1.location > 0)
				{
					// find attribute name as word
					char charPrev = sbHtmlLowerCase.charAt(range1.location - 1);
					if (charPrev != ' ' && charPrev != '\t' && charPrev != '\n' && charPrev != '\r')
					{
						int nOffset = range1.location + range1.length - searchRange.location;
						// Same retry as in findAttributeValue: the range shrinks only at the front
						// and keeps its end.
						rangeReturn = findAttributeRange(strAttributeName, new SearchRange(searchRange.location + nOffset, searchRange.length - nOffset), sbHtml, sbHtmlLowerCase);
					}
					else
					{
						// The span starts at the name itself, so deleting it removes the whole
						// attribute but leaves the space before it.
						indexStart = range1.location;
						
						// an attribute without a value ends the range or is followed by another one
						int nNext = range1.location + range1.length;
						// Skipping whitespace tells a bare attribute from one followed by '='.
						// E.g. in "checked id=", the next non-space character is 'i', so checked
						// alone is returned.
						while (nNext < searchRange.location + searchRange.length && Character.isWhitespace(sbHtmlLowerCase.charAt(nNext)))
							nNext++;
						// The range end also closes a bare attribute, as in "checked />", where
						// the range stops before the slash. If no whitespace was skipped and the
						// next character is not '=', as in checkedx, the code goes on to search
						// for '='.
						if (nNext == searchRange.location + searchRange.length || (nNext > range1.location + range1.length && sbHtmlLowerCase.charAt(nNext) != '='))
						{
							rangeReturn.location = indexStart;
							rangeReturn.length = range1.length;
							return rangeReturn;
						}
						
						// find '=' character
						String searchFor = "=";
						SearchRange tempRange = new SearchRange(range1.location + range1.length, sbHtmlLowerCase.length() - (range1.location + range1.length));
						nPos = sbHtmlLowerCase.indexOf(searchFor, tempRange.location);
						if (nPos != SearchRange.SEARCH_NOT_FOUND && nPos < tempRange.location + tempRange.length)
						{
							SearchRange range2 = new SearchRange(nPos, searchFor.length());
							if (range2.location != SearchRange.SEARCH_NOT_FOUND && range2.location <= searchRange.location + searchRange.length)
							{
								// check if there are no existing characters between attribute name and "="
								for (int i = range1.location + range1.length; i < range2.location; i++)
								{
									char charNext = sbHtmlLowerCase.charAt(i);
									if (charNext != ' ')
									{
										int nOffset = range2.location + range2.length - searchRange.location;
										rangeReturn = findAttributeRange(strAttributeName, new SearchRange(searchRange.location + nOffset, searchRange.length - nOffset), sbHtml, sbHtmlLowerCase);
										return rangeReturn;
									}
								}
								
								// find quote characters
								boolean bOpeningQuoteFound = false;
								char charQuote = '"'; 
								// The quote scan matches findAttributeValue's, but indexEnd keeps
								// the closing quote itself, so the span includes it.
								for (int i = range2.location + range2.length; i < searchRange.location + searchRange.length; i++)
								{
									char charNext = sbHtmlLowerCase.charAt(i);
									if (!bOpeningQuoteFound)
									{
										if (charNext == '\'' || charNext == '"')
										{
											charQuote = charNext;
											bOpeningQuoteFound = true;
										}
									}
									else
									{
										if (charNext == charQuote)
										{
											indexEnd = i;
											break;
										}
									}
								}
								
								// retrieve range
								if (indexStart != SearchRange.SEARCH_NOT_FOUND && indexEnd != SearchRange.SEARCH_NOT_FOUND && indexEnd >= indexStart)
								{
									rangeReturn.location = indexStart;
									rangeReturn.length = indexEnd + 1 - indexStart;									
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{ }
		
		return rangeReturn;
	}

	/**
	 * Fills one input from the first entry whose id equals strID, compared case-sensitively.
	 * Returns the net change in length. Any deletion also shortens rangeInsideTag.length, so the
	 * range still ends at the tag's closing character.
	 */
	private int insertTextData(String strID, ArrayList<FormElementInfo> alTextData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeInsideTag)
	{
		int nEndOffset = 0;
		
		if (alTextData == null || alTextData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alTextData.size(); i++)
		{
			formElementInfo = alTextData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		// An entry with a null value leaves the tag as it is, including any existing value.
		if (formElementInfo.m_strValue == null)
			return nEndOffset;
		
		// remove 'value' attribute if exists
		SearchRange rangeExisting = findAttributeRange("value", rangeInsideTag, sbHtml, sbHtmlLowerCase);
		if (rangeExisting.location != SearchRange.SEARCH_NOT_FOUND)
		{
			sbHtml.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
			sbHtmlLowerCase.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
			
			nEndOffset -= rangeExisting.length;
			// Shortening the range keeps its end on ">" or "/>", which is where the new attribute
			// is inserted.
			rangeInsideTag.length -= rangeExisting.length;
		}
		
		// decoding
		String decodedText = stringByReplacingPercentEscapesUsingEncoding(formElementInfo.m_strValue, "UTF-8");
		
		// prepare text
		String decodedValue = String.format(" value=\"%s\" ", escapeHtml(decodedText));
		
	    // insert text
		sbHtml.insert(rangeInsideTag.location + rangeInsideTag.length, decodedValue);
		// The copy receives the lowercased text, which has the same length, so positions stay
		// aligned and later searches see lowercase.
		sbHtmlLowerCase.insert(rangeInsideTag.location + rangeInsideTag.length, toLowerCase(decodedValue));

		// E.g. replacing value="abc" (11 characters) with " value="x" " (11 characters) gives a
		// net change of -11 + 11 = 0.
		nEndOffset += decodedValue.length();
		
		return nEndOffset;
	}
	
	/**
	 * Uses the same lookup and return value as insertTextData, but acts on the checked attribute.
	 */
	private int insertCheckboxData(String strID, ArrayList<FormElementInfo> alCheckboxData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeInsideTag)
	{
		int nEndOffset = 0;
		
		if (alCheckboxData == null || alCheckboxData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alCheckboxData.size(); i++)
		{
			formElementInfo = alCheckboxData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;
		
		// remove 'checked' attribute if exists
		SearchRange rangeExisting = findAttributeRange("checked", rangeInsideTag, sbHtml, sbHtmlLowerCase);
		if (rangeExisting.location != SearchRange.SEARCH_NOT_FOUND)
		{
			sbHtml.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
			sbHtmlLowerCase.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
			
			nEndOffset -= rangeExisting.length;
			rangeInsideTag.length -= rangeExisting.length;
		}

		// if value is equal to 'true' or 'checked', insert 'checked' attribute with that value
		if (formElementInfo.m_strValue.compareToIgnoreCase("true") == 0 || formElementInfo.m_strValue.compareToIgnoreCase("checked") == 0)
		{
			// prepare text
			String strValue = String.format(" checked=\"%s\" ", formElementInfo.m_strValue);
			
			// decoding
			String decodedValue = stringByReplacingPercentEscapesUsingEncoding(strValue, "UTF-8");
			
		    // insert text
			sbHtml.insert(rangeInsideTag.location + rangeInsideTag.length, decodedValue);
			sbHtmlLowerCase.insert(rangeInsideTag.location + rangeInsideTag.length, toLowerCase(decodedValue));

			nEndOffset += decodedValue.length();			
		}
		
		return nEndOffset;
	}
	
	/**
	 * Like insertCheckboxData, but the inserted value is always checked, whatever the case of the
	 * entry's text.
	 */
	private int insertRadioButtonData(String strID, ArrayList<FormElementInfo> alRadioButtonData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeInsideTag)
	{
		int nEndOffset = 0;
		
		if (alRadioButtonData == null || alRadioButtonData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alRadioButtonData.size(); i++)
		{
			formElementInfo = alRadioButtonData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;
		
		// remove 'checked' attribute if exists
		SearchRange rangeExisting = findAttributeRange("checked", rangeInsideTag, sbHtml, sbHtmlLowerCase);
		if (rangeExisting.location != SearchRange.SEARCH_NOT_FOUND)
		{
			sbHtml.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
			sbHtmlLowerCase.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
			
			nEndOffset -= rangeExisting.length;
			rangeInsideTag.length -= rangeExisting.length;
		}

		// if value is equal to 'true' or 'checked', insert 'checked="checked"' attribute
		if (formElementInfo.m_strValue.compareToIgnoreCase("true") == 0 || formElementInfo.m_strValue.compareToIgnoreCase("checked") == 0)
		{
			// prepare text
			String strValue = String.format(" checked=\"%s\" ", "checked");
			
			// decoding
			String decodedValue = stringByReplacingPercentEscapesUsingEncoding(strValue, "UTF-8");
			
		    // insert text
			sbHtml.insert(rangeInsideTag.location + rangeInsideTag.length, decodedValue);
			sbHtmlLowerCase.insert(rangeInsideTag.location + rangeInsideTag.length, toLowerCase(decodedValue));

			nEndOffset += decodedValue.length();			
		}
		
		return nEndOffset;
	}

	/**
	 * Replaces the text between a textarea's start and end tags. nInsertPosition is the location
	 * of </textarea>; rangeTagValue is the old content, or not found when the start tag has no '>'
	 * before the closing tag.
	 */
	private int insertTextareaData(String strID, ArrayList<FormElementInfo> alTextareaData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeTagValue, int nInsertPosition)
	{
		int nEndOffset = 0;
		
		if (alTextareaData == null || alTextareaData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alTextareaData.size(); i++)
		{
			formElementInfo = alTextareaData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;
		
		// remove existing content
		if (rangeTagValue.location != SearchRange.SEARCH_NOT_FOUND && rangeTagValue.length > 0)
		{
			sbHtml.delete(rangeTagValue.location, rangeTagValue.location + rangeTagValue.length);
			sbHtmlLowerCase.delete(rangeTagValue.location, rangeTagValue.location + rangeTagValue.length);
	
			// The closing tag lies after the deleted content, so its position moves back by the
			// deleted length. E.g. for <textarea id="t">old</textarea>, "old" at 17 is removed and
			// </textarea> moves from 20 to 17.
			if (nInsertPosition > rangeTagValue.location)
				nInsertPosition -= rangeTagValue.length;
			
			nEndOffset -= rangeTagValue.length;
		}
		
		// decoding
		String decodedValue = escapeHtml(stringByReplacingPercentEscapesUsingEncoding(formElementInfo.m_strValue, "UTF-8"));
		
	    // insert text
		sbHtml.insert(nInsertPosition, decodedValue);
		sbHtmlLowerCase.insert(nInsertPosition, toLowerCase(decodedValue));
		
		// In the example, writing "new" at 17 gives a net change of -3 + 3 = 0.
		nEndOffset += decodedValue.length();
		
		return nEndOffset;
	}
	
	/**
	 * Every entry with this id is collected in list order. The n-th collected entry is applied to
	 * the n-th <option> only when its m_strSubId parses to n, and the scan moves past the option
	 * either way. Only the literal "<option>" is matched, so options that carry attributes are not
	 * counted.
	 */
	private int insertSelectData(String strID, ArrayList<FormElementInfo> alSelectData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeInsideTag)
	{
		int nEndOffset = 0;
		
		if (alSelectData == null || alSelectData.size() == 0)
			return nEndOffset;
		
		try
		{
			// Positions in alSelectData of every entry whose id matches, in list order.
			ArrayList<Integer> arrayIndexes = new ArrayList<Integer>();
			
			boolean bFound = false;
			FormElementInfo formElementInfo = null;
			for (int i = 0; i < alSelectData.size(); i++)
			{
				formElementInfo = alSelectData.get(i);
				if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
				{
					bFound = true;
					arrayIndexes.add(i);
				}
			}

			if (!bFound)
				return nEndOffset;
			
			// Only the last matching entry is tested for a null value or subId; earlier entries
			// are read in the loop as they are.
			formElementInfo = alSelectData.get(arrayIndexes.get(arrayIndexes.size() - 1));
			if (formElementInfo.m_strValue == null || formElementInfo.m_strSubId == null)
				return nEndOffset;
			
			// The option search starts inside the select and stops at its current end. That end
			// moves as attributes are removed or inserted.
			int nStartIndex= rangeInsideTag.location;
			int indexOption = 0;
			while (true)
			{
				// find <option> TAG
				SearchRange rangeStartOption = findStartTagInHtml("<option>", nStartIndex, sbHtmlLowerCase, false);
				if (rangeStartOption.location == SearchRange.SEARCH_NOT_FOUND || rangeStartOption.location >= rangeInsideTag.location + rangeInsideTag.length)
					break;
								
				rangeStartOption.location += rangeStartOption.length;
				
				// find </option> TAG
				SearchRange rangeEndOption = findEndTagInHtml("</option>", rangeStartOption.location, sbHtmlLowerCase, false);
				if (rangeEndOption.location == SearchRange.SEARCH_NOT_FOUND || rangeEndOption.location >= rangeInsideTag.location + rangeInsideTag.length)
					break;

				// If there are more options than entries, the remaining options are left
				// untouched.
				if (indexOption >= arrayIndexes.size())
					break;
				
				FormElementInfo formElementInfo1 = alSelectData.get(arrayIndexes.get(indexOption));
				// subId must parse to an int. A non-numeric subId throws, and the catch returns
				// the change made so far without raising the flags. E.g. with subIds "0" and "1",
				// the first option takes the first entry and the second option the second; with
				// "1" and "0", nothing changes.
				if (indexOption == Integer.parseInt(formElementInfo1.m_strSubId))
				{				
					SearchRange rangeInsideOption = new SearchRange(rangeStartOption.location, rangeEndOption.location - rangeStartOption.location);						
					
					// remove selected attribute if exists;
					SearchRange rangeExisting = findAttributeRange("selected", rangeInsideOption, sbHtml, sbHtmlLowerCase);
					if (rangeExisting.location != SearchRange.SEARCH_NOT_FOUND)
					{
						sbHtml.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
						sbHtmlLowerCase.delete(rangeExisting.location, rangeExisting.location + rangeExisting.length);
						
						nEndOffset -= rangeExisting.length;
						rangeInsideTag.length -= rangeExisting.length;
						// The closing tag moved back by the deleted length. Shortening the length
						// instead of the location gives the same next search start, location +
						// length.
						rangeEndOption.length -= rangeExisting.length;
					}
					
					if (formElementInfo1.m_strValue.compareToIgnoreCase("true") == 0 || formElementInfo1.m_strValue.compareToIgnoreCase("selected") == 0)
					{
						// prepare text
						String strValue = String.format(" selected=\"%s\" ", formElementInfo1.m_strValue);
						
						// decoding
						String decodedValue = stringByReplacingPercentEscapesUsingEncoding(strValue, "UTF-8");
						
					    // insert text
						sbHtml.insert(rangeStartOption.location - 1, decodedValue);
						sbHtmlLowerCase.insert(rangeStartOption.location - 1, toLowerCase(decodedValue));
						
						rangeInsideTag.length += decodedValue.length();
						// The select's end and the option's end both move right by the inserted
						// length, so the range check and the next search stay on the right tags.
						rangeEndOption.location += decodedValue.length();
						
						nEndOffset += decodedValue.length();
					}
				}
	
				// update nStartIndex
				nStartIndex = rangeEndOption.location + rangeEndOption.length;
				indexOption++;
			}
			
			// Entries left over mean the select held fewer literal <option> tags than entries for
			// this id; the flags record this.
			if (indexOption < arrayIndexes.size())
			{
				bNeedsJavaScript = true;
				nJavaScriptMask |= HH_JS_MASK_SELECT;
			}
		}
		catch (Exception e)
		{ }
		
		return nEndOffset;
	}
	
	/**
	 * Puts an img tag before the div's </div>, with the entry's value split into lines as its src.
	 * The copy receives the same text without lowercasing; alignment needs only equal lengths.
	 */
	private int insertSignatureData(String strID, ArrayList<FormElementInfo> alSignatureData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeEndTag)
	{
		int nEndOffset = 0;
		
		if (alSignatureData == null || alSignatureData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alSignatureData.size(); i++)
		{
			formElementInfo = alSignatureData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;

		// splitStringIntoLines returns null only after an exception, and then the raw value is
		// used.
		String splittedData = splitStringIntoLines(formElementInfo.m_strValue, MAX_DATA_CHARS_PER_LINE);
				
		// prepare image
		// base 64 data should be split into chars quant in one line
		String strValue = String.format("\n<img width=\"100%%\" height=\"100%%\" \nsrc=\"%s\">\n", escapeHtml(splittedData != null ? splittedData : formElementInfo.m_strValue));

	    // insert data
		sbHtml.insert(rangeEndTag.location, strValue);
		sbHtmlLowerCase.insert(rangeEndTag.location, strValue);
		
		nEndOffset += strValue.length();		
		
		return nEndOffset;
	}

	/**
	 * Like insertSignatureData, but puts the img at nInsertPosition, takes its style from
	 * m_strSubId, and first adds border:none to a style attribute found in the div's range.
	 */
	private int insertImageData(String strID, ArrayList<FormElementInfo> alImageData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeInsideTag, int nInsertPosition)
	{
		int nEndOffset = 0;
		
		if (alImageData == null || alImageData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alImageData.size(); i++)
		{
			formElementInfo = alImageData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;

		// hide border if style attribute exists
		SearchRange rangeExisting = findAttributeRange("style", rangeInsideTag, sbHtml, sbHtmlLowerCase);
		if (rangeExisting.location != SearchRange.SEARCH_NOT_FOUND)
		{
			// a style whose last declaration has no ';' gets one first
			char charLast = sbHtml.charAt(rangeExisting.location + rangeExisting.length - 2);
			// The character before the closing quote picks the separator. E.g. style="color:red"
			// at 10 spans 17 characters; 'd' at 25 is not ';', so ;border:none; goes in at 26,
			// giving style="color:red;border:none;".
			final String strBorderNone = (charLast == ';' || charLast == '"' || charLast == '\'') ? "border:none;" : ";border:none;";
			sbHtml.insert(rangeExisting.location + rangeExisting.length - 1, strBorderNone);
			sbHtmlLowerCase.insert(rangeExisting.location + rangeExisting.length - 1, strBorderNone);
						
			// The addition lies before </div>, so the img position moves right by the same amount.
			nInsertPosition += strBorderNone.length();
			rangeInsideTag.length += strBorderNone.length();
			
			nEndOffset += strBorderNone.length();
		}
		
		String splittedData = splitStringIntoLines(formElementInfo.m_strValue, MAX_DATA_CHARS_PER_LINE);
		
		// prepare image
		// base 64 data should be split into chars quant in one line
		String strValue = String.format("\n<img style=\"%s\" \nsrc=\"%s\">\n", escapeHtml(formElementInfo.m_strSubId != null ? formElementInfo.m_strSubId : ""),
				escapeHtml((splittedData != null && splittedData.length() > 0) ? splittedData : formElementInfo.m_strValue));
		
	    // insert data
		sbHtml.insert(nInsertPosition, strValue);
		sbHtmlLowerCase.insert(nInsertPosition, strValue);

		nEndOffset += strValue.length();
		
		return nEndOffset;
	}
	
	/**
	 * Used for template labels. It replaces a span's text the way insertTextareaData replaces a
	 * textarea's, with nInsertPosition at </span>.
	 */
	private int insertSpanData(String strID, ArrayList<FormElementInfo> alSpanData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeTagValue, int nInsertPosition)
	{
		int nEndOffset = 0;
		
		if (alSpanData == null || alSpanData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alSpanData.size(); i++)
		{
			formElementInfo = alSpanData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;
		
		// remove existing content
		if (rangeTagValue.location != SearchRange.SEARCH_NOT_FOUND && rangeTagValue.length > 0)
		{
			sbHtml.delete(rangeTagValue.location, rangeTagValue.location + rangeTagValue.length);
			sbHtmlLowerCase.delete(rangeTagValue.location, rangeTagValue.location + rangeTagValue.length);

			if (nInsertPosition > rangeTagValue.location)
				nInsertPosition -= rangeTagValue.length;			
			
			nEndOffset -= rangeTagValue.length;
		}
		
		// decoding
		String decodedValue = escapeHtml(stringByReplacingPercentEscapesUsingEncoding(formElementInfo.m_strValue, "UTF-8"));
		
	    // insert text
		sbHtml.insert(nInsertPosition, decodedValue);
		sbHtmlLowerCase.insert(nInsertPosition, toLowerCase(decodedValue));
		
		nEndOffset += decodedValue.length();
		
		return nEndOffset;
	}
	
	/**
	 * Lowercases char by char, so the copy keeps the length and the positions of the original.
	 */
	private static String toLowerCase(String value)
	{
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = Character.toLowerCase(chars[i]);
		return new String(chars);
	}
	
	/**
	 * Decodes %XX sequences and '+' with URLDecoder, and returns the input unchanged if decoding
	 * fails. E.g. 50%25 gives 50%, while a bare 50% is malformed and stays 50%.
	 */
	static String stringByReplacingPercentEscapesUsingEncoding(String value, String encoding)
	{
		String decodedValue = "";
		try
		{
			decodedValue = URLDecoder.decode(value, encoding);
		}
		catch (Exception e)
		{ 
			decodedValue = value;
		}
		
		return decodedValue;
	}
	
	/**
	 * Replaces &, <, >, double quotes and single quotes with entities, so the result can sit
	 * inside text or inside a quoted attribute of either kind. Null is returned as null.
	 */
	static String escapeHtml(String value)
	{
		if (value == null)
			return null;
		
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Cuts strData into chunks of nMaxCharsQuant characters joined by \n, with no trailing
	 * newline. E.g. at width 76, 160 characters give lines of 76, 76 and 8, and exactly 152 give
	 * two lines of 76. A width of 0 or less returns the input, and an exception returns null.
	 */
	private String splitStringIntoLines(String strData, int nMaxCharsQuant)
	{
		String strOutput = null;
		
		if (nMaxCharsQuant > 0)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				
				int nOffset = 0;
				// The strict < leaves the last chunk, even a full one, to the append below, so no
				// \n follows it.
				while (nOffset + nMaxCharsQuant < strData.length())
				{					
					sb.append(strData.substring(nOffset, nOffset + nMaxCharsQuant));
					sb.append("\n");
					nOffset += nMaxCharsQuant;
				}
				
				if (nOffset < strData.length())
					sb.append(strData.substring(nOffset, strData.length()));
				
				strOutput = sb.toString();
			}
			catch (Exception e)
			{ }
		}
		else
			strOutput = strData;
		
		return strOutput;
	}
	
	/**
	 * Fills span text from CONTROL_TYPE_INPUT rules and replaces img tags from CONTROL_TYPE_LOGO
	 * rules.
	 */
	private void performInsertRuleCommandsInsideHtml(Vector<FormRulesCommandInfo> ruleCommands, StringBuilder sbHtml)
	{
		try
		{
			if (sbHtml == null || sbHtml.length() == 0)
				return;
							
			StringBuilder sbHtmlLowerCase = new StringBuilder(toLowerCase(sbHtml.toString()));
			
			ArrayList<FormElementInfo> alTextData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alImageData = new ArrayList<FormElementInfo>();
			
			if (ruleCommands != null && ruleCommands.size() > 0)
			{
				for (int i = 0; i < ruleCommands.size(); i++)
				{
					FormRulesCommandInfo commandInfo = ruleCommands.elementAt(i);
					if (commandInfo != null)
					{
						// Only id and value are copied from each command; commands of other
						// control types are dropped.
						FormElementInfo formElementInfo = new FormElementInfo();
						formElementInfo.m_strId = commandInfo.controlID;
						formElementInfo.m_strValue = commandInfo.value;
						
						// input rules fill text, logo rules an image
						if (commandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_INPUT)
							alTextData.add(formElementInfo);
						else if (commandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_LOGO)
							alImageData.add(formElementInfo);
					}
				}
			}
						
			// parse label data
			boolean bSearchForSpan = ((alTextData != null && alTextData.size() > 0) ? true : false);
			int nStartIndex = 0;
			if (bSearchForSpan)
			{
				while (true)
				{
					int nEndOffset = 0;
					
					// find span tag
					SearchRange rangeStartTag = findStartTagInHtml("<span", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					// Only the start tag's end is found here, so the id is read from the span's
					// attributes alone.
					SearchRange rangeEndTag = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, true);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// find start of value range
						rangeStartTag.location = rangeEndTag.location + 1;
						
						// find end of value range
						rangeEndTag = findEndTagInHtml("</span>", rangeStartTag.location, sbHtmlLowerCase, true);
						if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
							break;
						
						SearchRange rangeTagValue = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
						
						// replace span data
						nEndOffset = replaceSpanData(strID, alTextData, sbHtml, sbHtmlLowerCase, rangeTagValue);
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					// Without an id, rangeEndTag is still the start tag's '>', so the search
					// resumes inside the span and sees any nested tags.
					nStartIndex = rangeEndTag.location + rangeEndTag.length;
				}
			}
			
			// parse image data
			boolean bSearchForImage = (alImageData != null && alImageData.size() > 0);
			if (bSearchForImage)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;

					// find img tag
					SearchRange rangeStartTag = findStartTagInHtml("<img", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					// The '>' is taken without the slash check, so a self-closing "/>" stays
					// inside the range that gets replaced.
					SearchRange rangeEndTag = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					// The range keeps "<img" so that the whole tag, brackets included, can be
					// replaced. E.g. <img id="l" src="a.png"> at 100 gives location 100 and length
					// 24, ending at the '>' at 123.
					SearchRange rangeTag = new SearchRange(rangeStartTag.location, rangeEndTag.location + rangeEndTag.length - rangeStartTag.location);
					
					// find attribute id
					String strID = findAttributeValue("id", rangeTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// replace image data
						nEndOffset = replaceImageData(strID, alImageData, sbHtml, sbHtmlLowerCase, rangeTag);						
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					// The net change is added to the old '>' location, so the search resumes right
					// after the new markup. E.g. a 24-character tag replaced by 60 characters
					// moves 123 to 159, and the search starts at 160, where the new text ends.
					nStartIndex = rangeEndTag.location + rangeEndTag.length;					
				}
			}
		}
		catch(Exception e)
		{ }
	}

	/**
	 * Replaces a span's text with the first entry whose id matches. The new text goes where the
	 * old text began, so no end position is needed.
	 */
	private int replaceSpanData(String strID, ArrayList<FormElementInfo> alTextData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeTagValue)
	{
		int nEndOffset = 0;
		
		if (alTextData == null || alTextData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alTextData.size(); i++)
		{
			formElementInfo = alTextData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;
		
		// remove existing content
		if (rangeTagValue.location != SearchRange.SEARCH_NOT_FOUND && rangeTagValue.length > 0)
		{
			sbHtml.delete(rangeTagValue.location, rangeTagValue.location + rangeTagValue.length);
			sbHtmlLowerCase.delete(rangeTagValue.location, rangeTagValue.location + rangeTagValue.length);
			
			nEndOffset -= rangeTagValue.length;
		}
		
		// rule values come as typed, so they are only escaped
		String decodedValue = escapeHtml(formElementInfo.m_strValue);
		
	    // insert text
		sbHtml.insert(rangeTagValue.location, decodedValue);
		sbHtmlLowerCase.insert(rangeTagValue.location, toLowerCase(decodedValue));
		
		nEndOffset += decodedValue.length();
		
		return nEndOffset;		
	}
	
	/**
	 * Replaces the text in rangeTag, either a whole img tag or a div's content, with a new img tag
	 * built from the entry. Returns the new length minus the old one.
	 */
	private int replaceImageData(String strID, ArrayList<FormElementInfo> alImageData, StringBuilder sbHtml, StringBuilder sbHtmlLowerCase, SearchRange rangeTag)
	{
		int nEndOffset = 0;
		
		if (alImageData == null || alImageData.size() == 0)
			return nEndOffset;
		
		boolean bFound = false;
		FormElementInfo formElementInfo = null;
		for (int i = 0; i < alImageData.size(); i++)
		{
			formElementInfo = alImageData.get(i);
			if (formElementInfo != null && formElementInfo.m_strId != null && strID.compareTo(formElementInfo.m_strId) == 0)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
			return nEndOffset;
		
		if (formElementInfo.m_strValue == null)
			return nEndOffset;
		
		String splittedData = splitStringIntoLines(formElementInfo.m_strValue, MAX_DATA_CHARS_PER_LINE);
		
		// prepare image
		// base 64 data should be split into chars quant in one line
		String strValue = String.format("\n<img style=\"%s\" src=\"%s\">\n", escapeHtml(formElementInfo.m_strSubId != null ? formElementInfo.m_strSubId : ""),
				escapeHtml((splittedData != null && splittedData.length() > 0 ) ? splittedData : formElementInfo.m_strValue));

	    // replace tag with value in data
		sbHtml.delete(rangeTag.location, rangeTag.location + rangeTag.length);
		sbHtmlLowerCase.delete(rangeTag.location, rangeTag.location + rangeTag.length);
		nEndOffset -= rangeTag.length;					

		sbHtml.insert(rangeTag.location, strValue);
		// The copy receives the same text without lowercasing; only its length matters for
		// alignment.
		sbHtmlLowerCase.insert(rangeTag.location, strValue);

		nEndOffset += strValue.length();
		
		return nEndOffset;
	}
	
	/**
	 * Runs label, text input, textarea, button and image-div passes over a copy of strHtml and
	 * returns the edited text.
	 */
	private String performModifyTemplateData(FormTemplateInfo formTemplateInfo, String strHtml)
	{
		String strHtmlOut = "";
		
		try
		{
			if (strHtml == null || strHtml.length() == 0)
				return strHtml;
			
			StringBuilder sbHtml = new StringBuilder(strHtml);
			StringBuilder sbHtmlLowerCase = new StringBuilder(toLowerCase(strHtml));
			
			// parse label data
			boolean bSearchForSpan = ((formTemplateInfo.arrayLabelData != null && formTemplateInfo.arrayLabelData.size() > 0) ? true : false);
			int nStartIndex = 0;
			if (bSearchForSpan)
			{
				while (true)
				{
					int nEndOffset = 0;
					
					// find span tag
					SearchRange rangeStartTag = findStartTagInHtml("<span", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					// As in the textarea pass, the start tag's attributes and the content both
					// fall within rangeInsideTag.
					SearchRange rangeEndTag = findEndTagInHtml("</span>", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
					// find value range
					SearchRange rangeStartTagEnd = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, false);
					SearchRange rangeTagValue;
					if (rangeStartTagEnd.location == SearchRange.SEARCH_NOT_FOUND || rangeStartTagEnd.location >= rangeEndTag.location)
						rangeTagValue = new SearchRange();
					else 
						rangeTagValue = new SearchRange(rangeStartTagEnd.location + 1, rangeEndTag.location - (rangeStartTagEnd.location + 1));
					
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// insert span data
						nEndOffset = insertSpanData(strID, formTemplateInfo.arrayLabelData, sbHtml, sbHtmlLowerCase, rangeTagValue, rangeEndTag.location);
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					// Resuming just past "<span " visits nested spans. The inserted label text is
					// escaped, so it contains no "<span".
					nStartIndex = rangeStartTag.location;
				}
			}
			
			// parse textfield data
			boolean bSearchForInputTag = (formTemplateInfo.arrayTextData != null && formTemplateInfo.arrayTextData.size() > 0);
			if (bSearchForInputTag)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;
					
					// find input tag
					SearchRange rangeStartTag = findStartTagInHtml("<input", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					SearchRange rangeEndTag = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, true);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
	
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					// find attribute type
					String strInputType = findAttributeValue("type", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null && strInputType != null)
					{
						// Number inputs are filled like text inputs here, unlike in the form data
						// path.
						if (strInputType.compareToIgnoreCase("text") == 0 || strInputType.compareToIgnoreCase("number") == 0)
						{
							// insert text data
							nEndOffset = insertTextData(strID, formTemplateInfo.arrayTextData, sbHtml, sbHtmlLowerCase, rangeInsideTag);
						}
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					nStartIndex = rangeEndTag.location + rangeEndTag.length;
				}
			}
			
			// parse textarea data
			boolean bSearchForTextArea = (formTemplateInfo.arrayTextareaData != null && formTemplateInfo.arrayTextareaData.size() > 0);
			if (bSearchForTextArea)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;
					
					// find textarea tag
					SearchRange rangeStartTag = findStartTagInHtml("<textarea", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					SearchRange rangeEndTag = findEndTagInHtml("</textarea>", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
					// find value range
					SearchRange rangeStartTagEnd = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, false);
					SearchRange rangeTagValue;
					if (rangeStartTagEnd.location == SearchRange.SEARCH_NOT_FOUND || rangeStartTagEnd.location >= rangeEndTag.location)
						rangeTagValue = new SearchRange();
					else 
						rangeTagValue = new SearchRange(rangeStartTagEnd.location + 1, rangeEndTag.location - (rangeStartTagEnd.location + 1));
					
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// insert textarea data
						nEndOffset = insertTextareaData(strID, formTemplateInfo.arrayTextareaData, sbHtml, sbHtmlLowerCase, rangeTagValue, rangeEndTag.location);
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					nStartIndex = rangeEndTag.location + rangeEndTag.length;
				}
			}
			
			// parse button data
			boolean bSearchForButtonTag = (formTemplateInfo.arrayButtonData != null && formTemplateInfo.arrayButtonData.size() > 0);
			if (bSearchForButtonTag)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;
					
					// find input tag
					SearchRange rangeStartTag = findStartTagInHtml("<input", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					SearchRange rangeEndTag = findEndTagInHtml(">", rangeStartTag.location, sbHtmlLowerCase, true);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					SearchRange rangeInsideTag = new SearchRange(rangeStartTag.location, rangeEndTag.location - rangeStartTag.location);
	
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					// find attribute type
					String strInputType = findAttributeValue("type", rangeInsideTag, sbHtml, sbHtmlLowerCase);
					if (strID != null && strInputType != null)
					{
						// Buttons are filled through insertTextData, so an entry's text becomes
						// the input's value attribute.
						if (strInputType.compareToIgnoreCase("button") == 0)
						{
							// insert button data
							nEndOffset = insertTextData(strID, formTemplateInfo.arrayButtonData, sbHtml, sbHtmlLowerCase, rangeInsideTag);
						}
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					nStartIndex = rangeEndTag.location + rangeEndTag.length;
				}
			}
			
			// parse image data
			boolean bSearchForImage = (formTemplateInfo.arrayImageData != null && formTemplateInfo.arrayImageData.size() > 0);
			if (bSearchForImage)
			{
				nStartIndex = 0;
				while (true)
				{
					int nEndOffset = 0;

					// find div tag
					SearchRange rangeStartTag = findStartTagInHtml("<div", nStartIndex, sbHtmlLowerCase, true);
					if (rangeStartTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					rangeStartTag.location += rangeStartTag.length;
					SearchRange rangeEndTag = findEndTagInHtml("</div>", rangeStartTag.location, sbHtmlLowerCase, false);
					if (rangeEndTag.location == SearchRange.SEARCH_NOT_FOUND)
						break;
					
					// find value range
					SearchRange rangeStartTagEnd = findStartTagInHtml(">", rangeStartTag.location, sbHtml, false);
					SearchRange rangeTagValue;
					if (rangeStartTagEnd.location == SearchRange.SEARCH_NOT_FOUND || rangeStartTagEnd.location >= rangeEndTag.location)
						rangeTagValue = new SearchRange();
					else 
						rangeTagValue = new SearchRange(rangeStartTagEnd.location + 1, rangeEndTag.location - (rangeStartTagEnd.location + 1));

					// The id is looked up only in the start tag's attributes. If the start tag has
					// no '>' before </div>, the not-found range makes the lookup return null.
					SearchRange rangeInsideStartTag;
					if (rangeStartTagEnd.location == SearchRange.SEARCH_NOT_FOUND || rangeStartTagEnd.location >= rangeEndTag.location)
						rangeInsideStartTag = new SearchRange();
					else
						rangeInsideStartTag = new SearchRange(rangeStartTag.location, rangeStartTagEnd.location - rangeStartTag.location);					
					
					// find attribute id
					String strID = findAttributeValue("id", rangeInsideStartTag, sbHtml, sbHtmlLowerCase);
					if (strID != null)
					{
						// replace image data
						nEndOffset = replaceImageData(strID, formTemplateInfo.arrayImageData, sbHtml, sbHtmlLowerCase, rangeTagValue);						
					}
					
					// change index
					rangeEndTag.location += nEndOffset;
					nStartIndex = rangeStartTag.location;
				}
			}
			
			// Reached only when no exception was thrown; otherwise the empty string set above is
			// returned.
			strHtmlOut = sbHtml.toString();
		}
		catch (Exception e)
		{ }
		
		return strHtmlOut;
	}
	
}
