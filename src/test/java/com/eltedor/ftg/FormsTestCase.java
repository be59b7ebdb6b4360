package com.eltedor.ftg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts Forms2Go under Robolectric and drives it as a user does: menus, dialog buttons, and the
 * form pages' part, which a test plays since the pages' JavaScript does not run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FormsTestCase.RecordingWebView.class)
public abstract class FormsTestCase
{
	// A WebView that keeps every URL it was asked to load, javascript: commands included
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView
	{
		public final List<String> loadedUrls = new ArrayList<String>();
		
		@Implementation
		@Override
		protected void loadUrl(String url)
		{
			loadedUrls.add(url);
			super.loadUrl(url);
		}
	}
	
	protected ActivityController<Forms2Go> controller;
	protected Forms2Go activity;
	
	@Before
	public void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
	
	@After
	public void closeApp()
	{
		if (controller != null)
			controller.pause().stop().destroy();
	}
	
	protected Forms2Go launch()
	{
		return launch(null);
	}
	
	protected Forms2Go launch(Intent intent)
	{
		controller = Robolectric.buildActivity(Forms2Go.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}
	
	// The app is closed and started again
	protected Forms2Go restart()
	{
		controller.pause().stop().destroy();
		ShadowDialog.reset();
		return launch();
	}
	
	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// Picks the item from the menu of the screen shown
	protected void clickMenu(int nItemId)
	{
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(nItemId);
		assertNotNull("menu item on this screen", item);
		activity.onOptionsItemSelected(item);
		idle();
	}
	
	protected static AlertDialog latestAlert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	protected static String alertMessage()
	{
		return shadowOf(latestAlert()).getMessage().toString();
	}
	
	// Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the newest message or question
	protected static void answer(int nButton)
	{
		latestAlert().getButton(nButton).performClick();
		idle();
	}
	
	protected static Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}
	
	protected static RecordingWebView page(WebView view)
	{
		return (RecordingWebView) shadowOf(view);
	}
	
	// The page has loaded
	protected static void pageFinished(WebView view)
	{
		page(view).getWebViewClient().onPageFinished(view, "about:blank");
		idle();
	}
	
	// Taps the row of a list screen (templates or saved forms) labelled strLabel
	protected static void tapListItem(WebView listView, String strLabel)
	{
		String strHtml = page(listView).getLastLoadDataWithBaseURL().data;
		Matcher matcher = Pattern.compile("href=\"(F2G_load://#\\d+)\">(?:(?!href=).)*?<div class=\"label\">"
				+ Pattern.quote(strLabel) + "</div>").matcher(strHtml);
		assertTrue(strLabel + " is listed", matcher.find());
		assertTrue("the list stays loaded", page(listView).getWebViewClient().shouldOverrideUrlLoading(listView, matcher.group(1)));
		idle();
	}
	
	protected FormDataView formView()
	{
		return (FormDataView) activity.findViewById(R.id.FormDataView);
	}
	
	// Opens a new form of the template from the templates screen; the page loads
	protected FormDataView startNewForm(String strTemplate)
	{
		clickMenu(R.id.menu_create_new_form);
		page(formView()).loadedUrls.clear();
		tapListItem((WebView) activity.findViewById(R.id.FormTemplatesView_New), strTemplate);
		pageFinished(formView());
		return formView();
	}
	
	// The form page hands its data to the app, as its f2g_getFormData does
	protected void pageReturnsFormData(String strData)
	{
		((FormDataView.FormJavaScriptInterface) page(formView()).getJavascriptInterface("interface")).returnFormData(strData);
		idle();
	}
	
	// Form data with text controls: id, value, id, value ...
	protected static String textData(String... astrIdValues)
	{
		StringBuilder sb = new StringBuilder("<form_data><f2g_text>");
		for (int i = 0; i < astrIdValues.length; i += 2)
			sb.append("<id>" + astrIdValues[i] + "</id><value>" + astrIdValues[i + 1] + "</value>");
		return sb.append("</f2g_text></form_data>").toString();
	}
	
	// Done on a new form: the title is asked, then the page gives its data
	protected void saveNewForm(String strTitle, String strData)
	{
		clickMenu(R.id.menu_done);
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.dialog_form_info_title)).setText(strTitle);
		dialog.findViewById(R.id.dialog_done_button).performClick();
		idle();
		pageReturnsFormData(strData);
	}
	
	protected int displayedView()
	{
		return ((ViewFlipper) activity.findViewById(R.id.MainViewFlipper)).getDisplayedChild();
	}
}
