package com.eltedor.ftg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

//
// Implementation for Greeting dialog (splash screen)
//
public class GreetingDialog
{
	// The Dialog 
	public Dialog m_dialog;
	
	/**
	 * The page currently shown. processContinue advances it.
	 */
	private int m_nGreetingToShow;
	
	/**
	 * The show argument and m_nGreetingToShow take one of these values.
	 */
	public static final int GREETING_VIEW_SHOW_NOTHING      = 0; // can use one of these to control whether the greeting view will be shown
	public static final int GREETING_VIEW_SHOW_WELCOME      = 1; // or welcome message
	public static final int GREETING_VIEW_SHOW_WHAT_IS_NEW  = 2; // or "what is new/different" message
	
	
	public GreetingDialog()
	{
		// reset data
		m_nGreetingToShow = GREETING_VIEW_SHOW_NOTHING;
		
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
	
	// Show the specified intro greeting page
	//
	public void show(int nGreetingToShow)
	{
		//
		m_nGreetingToShow = nGreetingToShow;
		
		// assuming we want to execute intro greeting
		//
		if(m_nGreetingToShow != GREETING_VIEW_SHOW_NOTHING)
		{
			// set new greeting data
			//
			setData();
			
			// open greeting dialog
			//
			Forms2Go.g_cActivity.showDialog(10); // greeting dialog id
		}
	}
	
	// Create Dialog object
	//
	private void createDialog()
	{
		try
		{
			// create dialog
			//
			final Context context = Forms2Go.g_cActivity;
			// Uses the platform's full-screen Theme style rather than a small dialog.
			m_dialog = new Dialog(context, android.R.style.Theme);
			m_dialog.setContentView(R.layout.greeting_dialog);
			m_dialog.setTitle(Forms2Go.g_cActivity.getTitle());
			
			
			// Setup continue button
			Button buttonContinue = (Button) m_dialog.findViewById(R.id.dialog_continue_button);
			buttonContinue.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					processContinue();
				}
			});
		}
		catch (Exception e)
		{
			//
		}
	}
	
	// Set Dialog View data
	//
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void setData()
	{
		try
		{
			final WebView webView = (WebView) m_dialog.findViewById(R.id.dialog_help_webview);
			if (webView != null)
			{
				// in order for scripting to be allowed the Javascript should be enabled.
				//
				webView.getSettings().setJavaScriptEnabled(true);
				
				String strUrl = "";
				// Large screens load the full pages, others the _small variants. Any other value
				// leaves strUrl empty, so nothing is loaded and the previous page stays.
				switch(m_nGreetingToShow)
				{
					case GREETING_VIEW_SHOW_WELCOME:
						if(MiscUtil.isLargeScreenDevice())
							strUrl = "file:///android_asset/welcome.htm";
						else 
							strUrl = "file:///android_asset/welcome_small.htm";
						break;
					case GREETING_VIEW_SHOW_WHAT_IS_NEW:
						if(MiscUtil.isLargeScreenDevice())
							strUrl = "file:///android_asset/what_is_new.htm";
						else
							strUrl = "file:///android_asset/what_is_new_small.htm";
						break;
	                default:
	                	break;
				}
				//
				if (strUrl != null && strUrl.length() > 0)
					webView.loadUrl(strUrl);
			}
		}
		catch (Exception e)
		{
			//
		}
	}
	
	/**
	 * Welcome is followed by the what-is-new page, and Continue on that page closes the dialog.
	 * Starting from welcome therefore takes two Continue presses. For any other value, Continue
	 * does nothing.
	 */
	private void processContinue()
	{
		try
		{
			// decide what to do next 
			//
			switch(m_nGreetingToShow)
			{
				case GREETING_VIEW_SHOW_WELCOME:
					m_nGreetingToShow = GREETING_VIEW_SHOW_WHAT_IS_NEW;
					setData();
					break;
				case GREETING_VIEW_SHOW_WHAT_IS_NEW:
					m_dialog.dismiss();
					break;
				default:
					break;
			}
		}
		catch(Exception e)
		{
			//
		}
	}
}
