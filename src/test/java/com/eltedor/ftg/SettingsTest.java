/*
 * Settings dialog tests. Each test launches the app and opens settings from the menu. The helpers
 * then reach the dialog's widgets through the shared settings field. General options count only
 * when Done is pressed, and their effect shows in the stored options, the location listeners and
 * new forms. The purchase and company pages show AppStore's replies and the bought products.
 */
package com.eltedor.ftg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends FormsTestCase
{
	/**
	 * The settings dialog most recently opened by openSettings. It is read by showPage, edit,
	 * check and press, so openSettings must run first. After Cancel or Done it still points at the
	 * closed dialog until settings are opened again.
	 */
	private Dialog settings;
	
	/**
	 * s_bBillingSupported is static and is set to false by the purchase test, so it is reset after
	 * every test; otherwise later tests in the same run would find billing unsupported.
	 */
	@After
	public void storeSupportsBilling()
	{
		AppStore.s_bBillingSupported = true;
	}
	
	private Dialog openSettings()
	{
		clickMenu(R.id.menu_settings);
		settings = latestDialog();
		return settings;
	}
	
	private void showPage(int nPage)
	{
		ListView listView = (ListView) settings.findViewById(R.id.settings_left_list_view);
		// Clicks the left-hand list row at index nPage, passing it as both position and id. In
		// these tests index 1 shows the purchase tab and index 2 the company page.
		listView.performItemClick(listView.getAdapter().getView(nPage, null, listView), nPage, nPage);
		idle();
	}
	
	private EditText edit(int nId)
	{
		return (EditText) settings.findViewById(nId);
	}
	
	private CheckBox check(int nId)
	{
		return (CheckBox) settings.findViewById(nId);
	}
	
	private void press(int nId)
	{
		settings.findViewById(nId).performClick();
		idle();
	}
	
	@Test
	public void generalOptionsAreKeptOnlyByDoneAndTakeEffect()
	{
		// Location permission is granted before launch, ahead of turning on geo capture, which is
		// expected to register one location listener.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		launch();
		openSettings();
		// Fresh settings show the starting number 1000 and the default e-mail subject.
		assertEquals("1000", edit(R.id.settings_edit_starting_number).getText().toString());
		assertEquals(activity.getString(R.string.STR_DEFAULT_EMAIL_SUBJECT), edit(R.id.settings_edit_email_subject).getText().toString());
		
		edit(R.id.settings_edit_starting_number).setText("200");
		check(R.id.settings_show_currency_symbol).setChecked(false);
		// Edits followed by Cancel must leave the stored values untouched, as the reopened dialog
		// shows.
		press(R.id.dialog_cancel_button);
		openSettings();
		assertEquals("1000", edit(R.id.settings_edit_starting_number).getText().toString());
		assertTrue(check(R.id.settings_show_currency_symbol).isChecked());
		
		edit(R.id.settings_edit_starting_number).setText("200");
		check(R.id.settings_show_currency_symbol).setChecked(false);
		check(R.id.settings_check_geo_coordinates).setChecked(true);
		edit(R.id.settings_edit_email_subject).setText("Your form");
		press(R.id.dialog_done_button);
		AppOptionsInfo cStored = new AppOptionsInfo();
		cStored.load();
		// The four stored values are joined with "|" so one assertion checks them all, for example
		// "200|Your form|false|true".
		assertEquals("200|Your form|false|true", cStored.getAutoCounterStart() + "|" + cStored.getEmailSubject() + "|"
				+ cStored.getShowCurrencySymbol() + "|" + cStored.getCaptureGeoCoord());
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Done applies the geo option at once: one listener while capture is on, none after it is
		// switched off.
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		
		openSettings();
		check(R.id.settings_check_geo_coordinates).setChecked(false);
		press(R.id.dialog_done_button);
		assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
		
		startNewForm("Service Report");
		String strStart = page(formView()).loadedUrls.get(0);
		// A new form's first loaded script carries the stored start number as the counter's value
		// and turns the currency symbol off.
		assertTrue(strStart.contains("control.value='200'") && strStart.contains("f2g_showCurrencySymbol(false)"));
	}
	
	@Test
	public void purchasePageBuysAndRestoresThroughTheStore()
	{
		launch();
		openSettings();
		showPage(1);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tab2).getVisibility());
		Button buttonBuy = (Button) settings.findViewById(R.id.dialog_settings_purchase_customize_forms);
		assertEquals(activity.getString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON), buttonBuy.getText().toString());
		
		press(R.id.dialog_settings_purchase_customize_forms);
		// AppStore.purchase returns this message for any product, so buying ends in this alert.
		assertEquals("The store cannot sell on this device.", alertMessage());
		press(R.id.dialog_settings_purchase_restore);
		// AppStore.restorePurchases finds nothing, so the product stays unbought and its button
		// stays enabled.
		assertFalse(Forms2Go.g_cPaymentHelper.wasProductAlreadyPurchased(Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION()));
		assertTrue(buttonBuy.isEnabled());
		
		AppStore.s_bBillingSupported = false;
		// With billing off, showing the page again raises the not-supported alert and disables
		// both buy buttons.
		showPage(1);
		assertEquals(activity.getString(R.string.MSG_PURCHASES_NOT_SUPPORTED), alertMessage());
		assertFalse(buttonBuy.isEnabled());
		assertFalse(settings.findViewById(R.id.dialog_settings_purchase_forms_data_formats).isEnabled());
	}
	
	@Test
	public void boughtProductStaysBoughtAcrossLaunches()
	{
		launch();
		ExportTest.setPaid(Forms2Go.g_cPaymentHelper.getF2G_FORMS_DATA_FORMATS());
		// The product is marked paid before the restart, so the settings opened afterwards show
		// whether the purchase lasts across launches.
		restart();
		openSettings();
		showPage(1);
		Button buttonFormats = (Button) settings.findViewById(R.id.dialog_settings_purchase_forms_data_formats);
		assertEquals(activity.getString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON_ALREADY), buttonFormats.getText().toString());
		assertFalse(buttonFormats.isEnabled());
		// Only the bought product's button is disabled and relabelled; the customisation button
		// stays enabled.
		assertTrue(settings.findViewById(R.id.dialog_settings_purchase_customize_forms).isEnabled());
	}
	
	@Test
	public void companyInfoIsLockedUntilTheCustomisationIsBought()
	{
		launch();
		openSettings();
		showPage(2);
		assertFalse(check(R.id.settings_check_use_company_info).isEnabled());
		assertFalse(edit(R.id.settings_edit_company_name).isEnabled());
		// Without the customisation, the company fields are disabled and a purchase panel is
		// shown, whose button leads to the purchase tab.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tab3_purchase).getVisibility());
		press(R.id.dialog_settings_purchase_customize_forms_2);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tab2).getVisibility());
	}
	
	@Test
	public void companyInfoWithItsLogoFillsNewForms()
	{
		Robolectric.setupContentProvider(TemplatesTest.GalleryProvider.class, "media");
		launch();
		// The picture path is set after launch because it is built from Forms2Go.g_cFormsManager's
		// forms directory.
		TemplatesTest.GalleryProvider.s_strPicturePath = new File(Forms2Go.g_cFormsManager.getFormsDirectory(), "default_template.png").getPath();
		ExportTest.setPaid(Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION());
		ShadowActivity.IntentForResult request = null;
		// The same steps run twice, ending first with Cancel and then with Done, so only the
		// second run's edits are stored.
		for (int nButton : new int[] { R.id.dialog_cancel_button, R.id.dialog_done_button })
		{
			openSettings();
			showPage(2);
			assertEquals(View.GONE, settings.findViewById(R.id.tab3_purchase).getVisibility());
			// performClick, unlike setChecked, runs the box's click handling; the company fields
			// are expected to be enabled right after it.
			check(R.id.settings_check_use_company_info).performClick();
			assertTrue(edit(R.id.settings_edit_company_name).isEnabled());
			edit(R.id.settings_edit_company_name).setText("A+ Tools");
			edit(R.id.settings_edit_phone).setText("+353 91 555 0123");
			
			press(R.id.dialog_settings_logo);
			request = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Forms2Go.REQUEST_COMPANY_LOGO, request.requestCode);
			// The logo request is answered with RESULT_OK and a media URI that GalleryProvider
			// maps to the picture file.
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
			press(nButton);
			// Cancel drops the picked logo too
			assertEquals(nButton == R.id.dialog_cancel_button, Forms2Go.g_cCompanyInfo.getCompanyLogoEncoded().isEmpty());
		}
		
		CompanyInfo cStored = new CompanyInfo();
		cStored.load();
		assertTrue(cStored.getUseCompanyInfo());
		assertTrue(cStored.getCompanyLogoEncoded().startsWith("data:image/png;base64,"));
		// The stored logo is a PNG data URI, and its stored width and height are expected to be 90
		// and 120.
		assertEquals("90x120", cStored.getCompanyLogoWidth() + "x" + cStored.getCompanyLogoHeight());
		
		// A new Invoice built after Done shows the company name, the phone and the logo as an
		// inline data-URI image.
		String strHtml = page(startNewForm("Invoice")).getLastLoadDataWithBaseURL().data;
		assertTrue(strHtml.contains(">A+ Tools</span>"));
		assertTrue(strHtml.contains(">+353 91 555 0123</span>"));
		assertTrue(strHtml.contains("<img style=\"\" src=\"data:image/png;base64,"));
	}
}
