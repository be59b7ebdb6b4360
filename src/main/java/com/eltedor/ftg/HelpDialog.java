package com.eltedor.ftg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

//
// Implementation for Help dialog
//
public class HelpDialog
{
	// The Dialog 
	public Dialog m_dialog;
	
	// Private members
	private int m_startSection;
	
	// HELP DOC KEYWORDS (eg. pages, chapters etc.)
	//
	public  static final int HELP_SECTION_INDEX               = 0; // help index page
	public  static final int HELP_SECTION_CHOOSE_TEMPLATE     = 1; // choose form template helpdoc section
	public  static final int HELP_SECTION_EDIT_FORM           = 2; // edit form helpdoc section
	public  static final int HELP_SECTION_SAVED_FORMS         = 3;// saved forms helpdoc section
	public  static final int HELP_SECTION_MANAGE_TEMPLATES    = 4; // manage templates helpdoc section
	public  static final int HELP_SECTION_SELECT_TEMPLATE_EDIT= 5; // manage templates: select and edit section
	public  static final int HELP_SECTION_SETTINGS_1          = 6; // manage settings: 1st part
	public  static final int HELP_SECTION_SETTINGS_2          = 7; // manage settings: 2nd part
	public  static final int HELP_SECTION_SETTINGS_3          = 8; // manage settings: 3rd part
	/**
	 * The numbers are only switch keys for createJsJumpToSection. EDIT_TEMPLATE maps to the same
	 * anchor as SELECT_TEMPLATE_EDIT.
	 */
	public  static final int HELP_SECTION_EDIT_TEMPLATE       = 10;// edit template

	
	// Initialize
	//
	public HelpDialog()
	{
		// create
		createDialog();
	}
	
	// Always call this get dialog object to show it
	//
	public Dialog getDialog()
	{
		return m_dialog;
	}
	
	// 
	//
	public void prepareDialog()
	{
		//
	}
	
	// Show the specified help section page
	//
	public void show(int startSection)
	{
		// Must be stored before setData loads the page, because onPageFinished reads it to decide
		// the jump.
		m_startSection = startSection;
		// The help page is reloaded on every show, so onPageFinished fires and performs the jump
		// each time.
		setData();
		Forms2Go.g_cActivity.showDialog(9); // help dialog id
	}
	
	// Create Dialog object
	//
	private void createDialog()
	{
		try
		{
			// create internal data
			m_startSection = HELP_SECTION_INDEX;
			
			// create dialog
			final Context context = Forms2Go.g_cActivity;
			m_dialog = new Dialog(context, android.R.style.Theme);
			m_dialog.setContentView(R.layout.help_dialog);
 
			// Set the dialog title
			m_dialog.setTitle(Forms2Go.g_cActivity.getTitle() + " " + Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_HELP_TITLE));
			
			// Setup close button
			Button buttonClose = (Button) m_dialog.findViewById(R.id.dialog_close_button);
			buttonClose.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_dialog.dismiss();
				}
			});
			
			// Setup web view event handler
			WebView webView = (WebView) m_dialog.findViewById(R.id.dialog_help_webview);
			if(webView != null)
			{
				// Without this handler, the requested section would never be jumped to after
				// loading.
				webView.setWebViewClient(new WebViewEventsHandler());
			}
		}
		catch (Exception e)
		{
			//
		}
	}	
	
	// Set Dialog View data (loads the help document)
	//
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void setData()
	{
		try
		{
			WebView webView = (WebView) m_dialog.findViewById(R.id.dialog_help_webview);
			if (webView != null)
			{
				// in order for scripting to be allowed the Javascript should be enabled.
				webView.getSettings().setJavaScriptEnabled(true);
				
				// note: for relative links we need to specify the base directory used (also including the protocol prefix)
				webView.loadUrl("file:///android_asset/help/f2g_help.html");
			}
		}
		catch (Exception e)
		{
			//
		}
	}
	
	// Jump to specific section of help document
	//
	private void jumpToSection(int startSection)
	{
		try
		{		
			WebView webView = (WebView) m_dialog.findViewById(R.id.dialog_help_webview);
			if (webView != null)
			{
				// The javascript: URL runs in the current page, so the loaded help page must
				// define jumpTo.
				String strJsCommand = createJsJumpToSection(startSection);
				if (strJsCommand != null && strJsCommand.length() > 0)
					webView.loadUrl(strJsCommand);
			}
		}
		catch (Exception e)
		{
			//
		}
	}
	
	// Create and return the jump to section javascript command
	//
	private String createJsJumpToSection(int sectionId)
	{
		String strJScommand = "";
		
		try
		{
			// define html section name
			String strSectionName = "";
			switch(sectionId)
			{
            	case HELP_SECTION_CHOOSE_TEMPLATE:
            		strSectionName = "cnf_topic_header_1";
            		break;
                    case HELP_SECTION_EDIT_FORM:
            		strSectionName = "cnf_topic_header_2";
            		break; 
                    case HELP_SECTION_SAVED_FORMS:
            		strSectionName = "wwf_topic_header_1";
            		break;
                    case HELP_SECTION_MANAGE_TEMPLATES:
            		strSectionName = "mt_topic_header_1";
            		break;
                    case HELP_SECTION_SELECT_TEMPLATE_EDIT:
            		strSectionName = "mt_topic_header_4";
            		break;
                    case HELP_SECTION_SETTINGS_1:
            		strSectionName = "set_topic_header_1";
            		break;
                    case HELP_SECTION_SETTINGS_2:
            		strSectionName = "set_topic_header_2";
            		break;
            	case HELP_SECTION_SETTINGS_3:
            		strSectionName = "set_topic_header_3";
            		break;
                    case HELP_SECTION_EDIT_TEMPLATE:
            		strSectionName = "mt_topic_header_4";
            		break;
            	default:
            		break;
			}
			
			// generate final javascript command
			strJScommand = "javascript:(function() { \njumpTo('" + strSectionName + "');\n })()";
		}
		catch (Exception e)
		{
			//
		}
		
		return strJScommand;
	}
	
	// WebViewEventsHandler
	// this is used to jump to the requested section when the help page has finished loading
	//
	private class WebViewEventsHandler extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
        {
			if(m_startSection != HELP_SECTION_INDEX) // <-- no jump needed when the help index is requested
			{
				jumpToSection(m_startSection);
				// Reset after jumping, so later loads in the same view, such as following help
				// links, do not jump again.
				m_startSection = HELP_SECTION_INDEX;
			}
        }
	}
}
