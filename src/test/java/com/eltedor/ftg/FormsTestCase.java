package com.eltedor.ftg;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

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
}
