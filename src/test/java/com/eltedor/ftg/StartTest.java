/*
 * First-start and help tests. The first launch is expected to install two templates and the form
 * scripts, load the welcome page and show a greeting dialog that two Continue clicks step through
 * and close. A restart then shows no dialog. Help opened from the new-form screen loads the help
 * page and then jumps to that screen's section.
 */
package com.eltedor.ftg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends FormsTestCase
{
	@Test
	public void firstStartInstallsTemplatesShowsWelcomeAndGreetsOnce()
	{
		launch();
		
		// Two templates are expected in the database after the first launch, along with one
		// template page named by its UUID and two scripts in the forms directory.
		assertEquals(2, Forms2Go.g_db.readFormTemplateInfoList(false).size());
		File dirForms = Forms2Go.g_cFormsManager.getFormsDirectory();
		assertTrue(new File(dirForms, "8c2f6a1e-3b7d-4e59-9a0c-5d1f2e3a4b01.html").exists());
		assertTrue(new File(dirForms, "f2g_forms.js").exists());
		assertTrue(new File(dirForms, "calendar.js").exists());
		
		WelcomeView welcomeView = (WelcomeView) activity.findViewById(R.id.WelcomeView);
		assertEquals("file:///android_asset/starting_page_small.htm", page(welcomeView).loadedUrls.get(0));
		// Once the starting page reports finished, a later load is expected to carry the version
		// text.
		pageFinished(welcomeView);
		assertTrue(page(welcomeView).getLastLoadedUrl().contains("version 1.0"));
		
		// what the first screen shows, for the README's start command
		System.out.println("Forms2Go shows: " + page(welcomeView).loadedUrls.get(0));
		// The options menu is built into a RoboMenu only to print its titles.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("  menu: " + menu.getItem(i).getTitle());
		
		// the greeting: Continue shows what is new, Continue again closes it
		Dialog greeting = ShadowDialog.getLatestDialog();
		WebView greetingPage = (WebView) greeting.findViewById(R.id.dialog_help_webview);
		assertTrue(greeting.isShowing());
		assertEquals("file:///android_asset/welcome_small.htm", page(greetingPage).getLastLoadedUrl());
		greeting.findViewById(R.id.dialog_continue_button).performClick();
		assertEquals("file:///android_asset/what_is_new_small.htm", page(greetingPage).getLastLoadedUrl());
		greeting.findViewById(R.id.dialog_continue_button).performClick();
		assertFalse(greeting.isShowing());
		
		// the second start greets no more
		restart();
		// After the restart no dialog has been shown at all, so the greeting belongs to the first
		// start only.
		assertNull(ShadowDialog.getLatestDialog());
	}
	
	@Test
	public void helpJumpsToTheSectionOfTheScreen() throws Exception
	{
		launch();
		clickMenu(R.id.menu_create_new_form);
		clickMenu(R.id.menu_help);
		
		WebView helpPage = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_help_webview);
		assertEquals("file:///android_asset/help/f2g_help.html", page(helpPage).getLastLoadedUrl());
		pageFinished(helpPage);
		// After the help page finishes, a script call jumps to the heading of the new-form topic.
		assertTrue(page(helpPage).getLastLoadedUrl().contains("jumpTo('cnf_topic_header_1')"));
		
		// the page has the section and the function that jumps to it
		String strHelp = new String(activity.getAssets().open("help/f2g_help.html").readAllBytes());
		assertTrue(strHelp.contains("id=\"cnf_topic_header_1\"") && strHelp.contains("function jumpTo("));
	}
}
