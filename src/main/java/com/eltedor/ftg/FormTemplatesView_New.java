package com.eltedor.ftg;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URL;
import java.util.Vector;

//
// Implementation for Forms Templates view (control).
//
// The view is used to show the list of all form templates
//
public class FormTemplatesView_New  extends WebView
{
	private final String TEMPLATES_LIST_FILENAME    = "templates_list.htm";
	/**
	 * The generated rows replace everything from TEMPLATES_DATA_START through the end of
	 * TEMPLATES_DATA_END, markers included. The asset page must contain both markers, in this
	 * order.
	 */
	private final String TEMPLATES_DATA_START       = "<!-- F2G_templates_list --";
	private final String TEMPLATES_DATA_END         = "-- F2G_templates_list -->";
	private final String NEW_LINE                   = "\n";
	
	private final String F2G_LOAD_PROTOCOL          = "F2G_load://";
	private final String F2G_LOAD_SEPARATOR         = "#";
	
	// Private members
	//
	private Vector<FormTemplateInfo> m_vListItems;
	/**
	 * Restored by onPageFinished after every page load. It is loaded from and saved to
	 * FTV_INTERNAL_PREFS_NAME.
	 */
	private int m_nScrollPosY; // use this shared pref in order to get scroll y pos after re-creating the activity
	
	// Preferences constants and members
	private static final String FTV_INTERNAL_PREFS_NAME = "Form_Templates_View_Prefs";
	// shared pref keys
	private static final String FTV_INTERNAL_SCROLL_Y	= "ftv_internal_scroll_y"; // current scroll y position
	
	// Initialize
	//
	public FormTemplatesView_New(Context context)
	{
		super(context);
		initView(context);
	}
	
	public FormTemplatesView_New(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	// Always call this to show the templates list
	//
	public void show()
	{
		// loadSettings, called from processBuildView, overwrites this zero with the saved
		// position. The zero only remains if reading the preferences throws.
		try
		{
			// clear saved scroll pos
			m_nScrollPosY = 0;
			
			// build the templates list view
			processBuildView();
		}
		catch (Exception e)
		{
			//
		}
	}
	
	/**
	 * Shared by both constructors. Large screens get no built-in zoom. Smaller ones get pinch zoom
	 * without the on-screen zoom buttons.
	 */
	private void initView(Context context)
	{
		// set webview client
		setWebViewClient(new WebViewEventsHandler());
		
		// Set zoom settings
		//
		if(MiscUtil.isLargeScreenDevice())
		{
			getSettings().setBuiltInZoomControls(false);
		}
		else
		{
			getSettings().setBuiltInZoomControls(true);
			getSettings().setDisplayZoomControls(false);
		}
	}
	
	/**
	 * Order matters. The saved scroll position must be in m_nScrollPosY before the page loads,
	 * because onPageFinished reads it. readData must fill m_vListItems before the HTML is
	 * generated, because links use its indices.
	 */
	private void processBuildView()
	{
		// read preferences
		loadSettings();
		
		// Read data
		//
		readData();
		
		// create templates list html
		String strHtmlText = generateTemplatesListHTML();
		
		// show html text
		showHtmlText(strHtmlText);
	}
	
	//  Clears the html view
	//
	private void clearWebView()
	{
		// create empty html
		String strHtmlText = "<html><body></body></html>";
		
		// show html text
		showHtmlText(strHtmlText);
	}
	
	//  Re-reads the data
	//
	private void readData()
	{
		// Inserts a header row before each run of items with a new category, so the list is
		// expected to be grouped by category. Inserting at i shifts the current item to i+1, where
		// it now matches strCategory, so it gets no second header. The size grows during the loop,
		// so the condition re-reads it. Example: [A1, A2, B1] becomes [A, A1, A2, B, B1].
		// Categories are compared ignoring case, so adjacent "Tax" and "tax" items share one
		// header. If reading throws, m_vListItems keeps its previous contents.
		try
		{
			// Read form templates data
			//
			m_vListItems = Forms2Go.g_db.readFormTemplateInfoList(true);
			
			// insert template category titles
			String strCategory = "";
			for (int i = 0; i < m_vListItems.size(); i++)
			{
				if(!(m_vListItems.get(i).getCategory().equalsIgnoreCase(strCategory)))
				{
					FormTemplateInfo categoryInfo = new FormTemplateInfo();
					categoryInfo.setCategory(m_vListItems.get(i).getCategory());					
					categoryInfo.setUUID(""); // <-- use UUID to differentiate header rows from data rows
					m_vListItems.add(i, categoryInfo);
					strCategory = m_vListItems.get(i).getCategory();
				}
			}
		}
		catch (Exception e)
		{
			//
		}
	}
	
	//  Displays the html text specified as parameter into our webview
	//
	private void showHtmlText(String strHtmlText)
	{
		// Assign the html to our web view, using the forms directory as base url
		// (so that relative image links can be resolved)
		//
		String strBaseURL = findBaseUrlString();
		String strMimeType = "text/html";
		String strWebEncoding = "";
		loadDataWithBaseURL(strBaseURL, strHtmlText, strMimeType, strWebEncoding, null);
		
		// Set zoom settings
		//
		getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}
	
	// Use this just to overwrite the forms directory path (used to locate the external images)
	//
	private String findBaseUrlString()
	{
		String strBaseURL = null;
		try
		{
			// find the external forms directory path
			File dirForm = Forms2Go.g_cFormsManager.m_dirForms;
			// Any failure here returns null as the base URL.
			URL urlDirForm = dirForm.toURL();
			strBaseURL = urlDirForm.toString();
		}
		catch (Exception e)
		{
			//
		}
		return strBaseURL;
	}
	
	//  Generates the entire templates list html for the web controls
	//
	private String generateTemplatesListHTML()
	{
		String strHtmlText = "";
		try
		{
			// Read assets templates list file
			//
			MiscUtil.NCString cData = new MiscUtil.NCString();
			// If the asset cannot be read, an empty string is returned and the view shows an empty
			// page.
			if(!FileUtil.readAssetsFile(Forms2Go.g_cActivity, "", this.TEMPLATES_LIST_FILENAME, cData))
			{
				strHtmlText = "";
				return strHtmlText;
			}
			String strHtmlTemplate = cData.m_strData;
			
			// populate html
			//
			strHtmlText = insertDataIntoTemplatesList(strHtmlTemplate);
		}
		catch (Exception e)
		{
			//
		}
		return strHtmlText;
	}
	
	// Insert the list items into the templates list file.
	// Returns the populated html page text
	//
	private String insertDataIntoTemplatesList(String strAssetsHTML)
	{
		String strHtmlText = "";
		try
		{			
			// we do this operation in 2 steps:
			//
			//    1. prepare templates list data
			//	  2. insert templates list data into the html file template
			//
			final StringBuilder sbHtmlText = new StringBuilder(strAssetsHTML);
			int pos;
			
			
			// STEP 1: generate the templates list html data
			//
			final StringBuilder sbTemplatesData = new StringBuilder();
			FormTemplateInfo cFormTemplateInfo;
			int categoryIndex = 0; 
			// The index i counts header rows too. openTemplate resolves the same index against
			// m_vListItems, so the list must not change between rendering and a click.
			for (int i = 0; i < m_vListItems.size(); i++)
			{
				cFormTemplateInfo = m_vListItems.get(i);
				if (cFormTemplateInfo != null)
				{
					if (cFormTemplateInfo.getUUID() == "") 
					{	// this represents the row with the category title
						// Each header closes the previous "row" div and opens a new one. The last
						// row is closed after the final item. An empty list produces no rows at
						// all.
						if(categoryIndex > 0)
						{	// for all blocks after the first we need to close the div row block
							sbTemplatesData.append("</div>");
						}
						sbTemplatesData.append("<div class=\"category\">");
						sbTemplatesData.append(HtmlUtil.escapeHtml(cFormTemplateInfo.getCategory()));
						sbTemplatesData.append("<div class=\"divider_horiz\"></div>"); // <-- we use the divider to create a horizontal line under each category
						sbTemplatesData.append("</div>");
						sbTemplatesData.append(NEW_LINE);
						//
						sbTemplatesData.append("<div class=\"row\">");
						sbTemplatesData.append(NEW_LINE);
						//
						categoryIndex = categoryIndex + 1;
					}
					else 
					{	// this represents a template item
						sbTemplatesData.append("<div class=\"block\">");		
						
						sbTemplatesData.append("<div class=\"thumbnail_img\">"); // <-- use a relative internal link to refer to external stored images
                        sbTemplatesData.append("<a href=\"");
						sbTemplatesData.append(F2G_LOAD_PROTOCOL);
						sbTemplatesData.append(F2G_LOAD_SEPARATOR); // <-- put here the numeric position of each form template
						sbTemplatesData.append(Integer.toString(i));
						sbTemplatesData.append("\">");
						sbTemplatesData.append("<img class=\"img_portrait\" src=\"");
						String strImageShortName = findTemplateImageShortFileName(cFormTemplateInfo);
						if(strImageShortName != null && strImageShortName.length() > 0)
							sbTemplatesData.append(strImageShortName); // <-- show shortname of image without path
						else
							sbTemplatesData.append("default_template.png");
						//
						sbTemplatesData.append("\" alt=\"\">"); // <-- image alternative text
						sbTemplatesData.append("</a>");
						sbTemplatesData.append("</div>");
						
						sbTemplatesData.append("<div class=\"label\">");		
						// Example: "Invoice (Blue)" becomes "Invoice<br> (Blue)". substring(pos)
						// keeps the leading space.
						pos = cFormTemplateInfo.getDisplayName().indexOf(" ("); // <-- attempt to split the title for better formatting
						if(pos != -1)
						{
							sbTemplatesData.append(HtmlUtil.escapeHtml(cFormTemplateInfo.getDisplayName().substring(0, pos)));						
							sbTemplatesData.append("<br>");
							sbTemplatesData.append(HtmlUtil.escapeHtml(cFormTemplateInfo.getDisplayName().substring(pos)));
						}
						else
						{
							sbTemplatesData.append(HtmlUtil.escapeHtml(cFormTemplateInfo.getDisplayName()));
						}
						sbTemplatesData.append("</div>");
						sbTemplatesData.append("</div>");
						if (i == (m_vListItems.size() - 1))
						{	// this represents the last row (so it needs to be closed also)
							sbTemplatesData.append("</div>");
						}
					}				
				}
			}
			
			// STEP 2: Replace the templates list data into the html page
			//
			pos = sbHtmlText.indexOf(TEMPLATES_DATA_START);
			// If either marker is missing, the asset page is returned unchanged, without any rows.
			if(pos != -1)
			{
				int posEnd = sbHtmlText.indexOf(TEMPLATES_DATA_END, pos);
				if(posEnd != -1)
				{
					sbHtmlText.replace(pos, (posEnd + TEMPLATES_DATA_END.length()), sbTemplatesData.toString());
				}
			}
			strHtmlText = sbHtmlText.toString();
		}
		catch (Exception e)
		{
			//
		}
		return strHtmlText;
	}
	
	
	//  Find external template image file and return its short name (empty if the file doesn't exist)
	//
	private String findTemplateImageShortFileName(FormTemplateInfo cFormTemplateInfo)
	{
		String strImageShortName = null;
		try
		{
			// build image file name based on forms folder and template UUID
			strImageShortName = cFormTemplateInfo.getUUID() + "." + FormsManager.EXT_FORM_IMAGE_FILE;
			File dirForms = Forms2Go.g_cFormsManager.m_dirForms;
			String strImageFileName = dirForms.getPath() + File.separator + strImageShortName;
			
			// find if the file exists			
			if(!FileUtil.fileExists(strImageFileName))
			{
				strImageShortName = "";
			}
		}
		catch (Exception e)
		{
			//
		}
		return strImageShortName;
	}
	
	// opens the specified form template
	//
	private void openTemplate(String strID)
	{
		int nID = -1;
		try
		{
			// A non-numeric or out-of-range index throws, and the exception is swallowed, so the
			// click does nothing.
			nID = Integer.parseInt(strID);
			FormTemplateInfo cFormTemplateInfo = m_vListItems.get(nID);
			if (cFormTemplateInfo != null && cFormTemplateInfo.getUUID() != "") // <-- this avoids jumping on links that aren't marked as templates (like category titles)
			{
				// save scroll pos value
				m_nScrollPosY = this.getScrollY();
				saveSettings();
				Forms2Go.g_cActivity.processCommand_createClientForm(cFormTemplateInfo);
			}
		}
		catch (Exception e)
		{
			//
		}
	}
	
	private void setScrollPosY(final int scrollPosY)
	{
		// <-- this is how the scroll position is set after onPageFinished() is reached
		//
		// setting the scroll position immediately after assigning the html to
		// the web view doesn't always have the intended effect, therefore the scrolling is delayed
		//
		postDelayed(new Runnable()
		{
			public void run()
			{
				// Example: content height 2000, view height 800, scale 1.5 gives 3000 − 1200 =
				// 1800. The requested position is clamped to this limit only when the limit is
				// positive.
				final int scrollPosLimitY = (int) (getContentHeight() * getScale()) - (int) (getHeight() * getScale()); // by this we make sure the page won't scroll beyond its limits
				if(scrollPosLimitY > 0)
				{
					scrollTo(0, Math.min(scrollPosY, scrollPosLimitY)); // <-- this avoids continuous scrolling that may occur when consecutive scrolls beyond the scroll limits happen
				}
				else
				{
					scrollTo(0, scrollPosY);
				}
			}
		}
		, 300L);
	}
	
	private void loadSettings()
	{
		try
		{
			SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(FTV_INTERNAL_PREFS_NAME, Context.MODE_PRIVATE); // <-- important: use internal private prefs file only
			//
			m_nScrollPosY = prefs.getInt(FTV_INTERNAL_SCROLL_Y, 0);
		}
		catch (Exception e)
		{
			//
		}
	}
	
	// Save view scroll position
	//
	private void saveSettings()
	{
		try
		{
			// Save general info in shared preferences
			SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(FTV_INTERNAL_PREFS_NAME, Context.MODE_PRIVATE); // <-- important: use internal private prefs file only
			SharedPreferences.Editor editorPrefs = prefs.edit();
			//
			// save current scroll y position
			editorPrefs.putInt(FTV_INTERNAL_SCROLL_Y, m_nScrollPosY);
			//
			editorPrefs.commit();
		}
		catch (Exception e)
		{
			//
		}
    }
	
	// WebViewEventsHandler
	// this is used to capture template link clicks and to restore the scroll position
	// when the web control is populated with data
	//
	private class WebViewEventsHandler extends WebViewClient
	{
		// when a template link is clicked, open the template depending on the link
		//
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returns true for every link, so the WebView does not navigate there and the list stays.
			// F2G links return after openTemplate has run.
			boolean bReturn = true;
			int pos = 0;
			
			// find template item ID (by Link)
			//
			pos = url.indexOf(F2G_LOAD_PROTOCOL);
			if(pos != -1)
			{
				// find the separator character just after the protocol string
				pos = url.indexOf(F2G_LOAD_SEPARATOR, pos + F2G_LOAD_PROTOCOL.length());
				if(pos != -1)
				{
					// perform the jump action
					openTemplate(url.substring(pos + F2G_LOAD_SEPARATOR.length()));
				}
				bReturn = true;
			}
			
			return bReturn;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
			//
        }
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Runs after every page load, including loads done by clearWebView.
			setScrollPosY(m_nScrollPosY);
        }
	}
}
