/*
 * Shows a start page bundled in the app's assets, picking a larger or smaller page and initial
 * scale by screen size. Construction sets up zoom, JavaScript and the inner client, and then
 * show() loads the page. After each page loads, a script writes the installed version name into
 * the element with id app_version_number, and web links go to the activity.
 */
package com.eltedor.ftg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WelcomeView extends WebView
{
	public WelcomeView(Context context) {super(context);initView(context);}
	public WelcomeView(Context context, AttributeSet attrs){super(context,attrs);initView(context);}

	public void show()
	{
		try
		{
			final String strStartPage = MiscUtil.isLargeScreenDevice() ? "file:///android_asset/starting_page.htm" : "file:///android_asset/starting_page_small.htm" ;
			loadUrl(strStartPage);
			getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		catch(Exception e){}
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initView(Context context)
	{
		setWebViewClient(new WebViewEventsHandler());
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		getSettings().setJavaScriptEnabled(true);
		// The scale is a percentage: 100 on large screens and 75 otherwise, so small screens start
		// zoomed out.
		setInitialZoomLevel();
	}
	private void showVersionNumber()
	{
		try
		{

			PackageInfo pInfo = Forms2Go.g_cActivity.getPackageManager().getPackageInfo(Forms2Go.g_cActivity.getPackageName(), 0);
			String strVersionNumber = "version " + pInfo.versionName;
			// The version text is placed inside a single-quoted JavaScript string, and the null
			// check lets pages without that element finish without a script error.
			String strJsCommand = "javascript:(function() { " +
					"var elem=document.getElementById('app_version_number'); " +
					"if (elem != null) {elem.innerHTML='" + strVersionNumber + "';} " +
					" })()";
			loadUrl(strJsCommand);
		}
		catch (Exception e){}
	}
	private void setInitialZoomLevel()
	{
		boolean bLargeScreen = MiscUtil.isLargeScreenDevice();
		if (bLargeScreen)
			setInitialScale(100);
		else
			setInitialScale(75);
	}
	private class WebViewEventsHandler extends WebViewClient
	{
		// Web links are opened by the activity; other URLs load in this view
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true tells the web view that the activity has handled an http or https
			// link, while for other schemes the view loads the URL itself.
			boolean bRet = false;

			if (url.startsWith("http://") || url.startsWith("https://"))
			{
				Forms2Go.g_cActivity.openUrl(url);
				bRet = true;
			}
			else
			{
				loadUrl(url);
			}

			return bRet;
        }
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){}

		public void onPageFinished(WebView view, String url)
		{
			WelcomeView.this.showVersionNumber();
		}
	}
}
