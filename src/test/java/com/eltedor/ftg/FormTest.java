/*
 * Robolectric tests that drive the app through whole form sessions: starting a form from a
 * template, saving it under a title, cancelling it, and renaming, copying and deleting a saved
 * form. They also cover filling a form from a contact, a gallery picture or the device location,
 * and the per-template auto counter. Because page JavaScript does not run here, each test reads
 * the javascript: commands the form view recorded and then plays the page's reply through
 * pageReturnsFormData. Results are checked in the shared database Forms2Go.g_db. The last two
 * tests call FormData.parseData and HtmlUtil directly on hand-written data and markup.
 */
package com.eltedor.ftg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class FormTest extends FormsTestCase
{
	/**
	 * Template UUID that forms started from the Invoice template must carry after saving.
	 */
	static final String INVOICE_UUID = "8c2f6a1e-3b7d-4e59-9a0c-5d1f2e3a4b01";
	
	/**
	 * Reads the saved-form list ordered by title, then loads the full record by its form UUID. The
	 * list entries are only used to find the UUID.
	 */
	private FormData savedForm(String strTitle)
	{
		for (FormData cFormData : Forms2Go.g_db.readClientFormDataListByTitle(false))
		{
			// The title must match exactly, and the first match wins when two forms share a title.
			if (cFormData.getTitle().equals(strTitle))
				return Forms2Go.g_db.readClientFormData(cFormData.getFormUUID());
		}
		// Returned when no saved form has the title, which the delete test relies on.
		return null;
	}
	
	@Test
	public void newFormShowsTemplateAndCounterAndIsSavedUnderItsTitle()
	{
		launch();
		// Company info is set after launch but before the form starts, so the template HTML built
		// for the new form already carries the company line.
		Forms2Go.g_cCompanyInfo.setUseCompanyInfo(true);
		Forms2Go.g_cCompanyInfo.setCompanyName("Acme Tools");
		FormDataView view = startNewForm("Invoice");
		
		// The template arrives through loadDataWithBaseURL; values and setup go in later as
		// javascript: URLs, which RecordingWebView keeps in loadedUrls.
		String strHtml = page(view).getLastLoadDataWithBaseURL().data;
		assertTrue(strHtml.contains("<span id=\"company_name\" class=\"f2g_company_line\">Acme Tools</span>"));
		// startNewForm cleared loadedUrls before the page loaded, so entry 0 is the first command
		// sent after onPageFinished.
		String strStart = page(view).loadedUrls.get(0);
		// The Invoice counter starts at 5000 here; after this form is saved, the next Invoice gets
		// 5001 (checked below).
		assertTrue(strStart.contains("getElementById('invoice_number'); if (control != null) { control.value='5000'; }"));
		assertTrue(strStart.contains("f2g_enableInsertImage('photo')") && strStart.contains("f2g_setDrawingData('signature', '')"));
		assertTrue(strStart.contains("f2g_showCurrencySymbol(true)") && strStart.contains("f2g_calculateTotal()"));
		// Plays the page's first reply after loading. The cancel test shows that later replies are
		// compared with this one.
		pageReturnsFormData(textData("invoice_number", "5000"));
		
		// an empty title is refused
		clickMenu(R.id.menu_done);
		Dialog titleDialog = latestDialog();
		((EditText) titleDialog.findViewById(R.id.dialog_form_info_title)).setText("");
		titleDialog.findViewById(R.id.dialog_done_button).performClick();
		// An empty title brings up a message, and the title dialog stays open so the user can type
		// one.
		assertEquals(activity.getString(R.string.STR_ENTER_FORM_TITLE), alertMessage());
		assertTrue(titleDialog.isShowing());
		
		((EditText) titleDialog.findViewById(R.id.dialog_form_info_title)).setText("Invoice for John");
		titleDialog.findViewById(R.id.dialog_done_button).performClick();
		// Runs the posted work so that the save command has been sent before it is read.
		idle();
		String strSaveCommand = page(view).getLastLoadedUrl();
		// The total must be recalculated before the data is requested, so the command calls
		// f2g_calculateTotal first.
		assertTrue(strSaveCommand.indexOf("f2g_calculateTotal()") < strSaveCommand.indexOf("f2g_getFormData()"));
		// This reply to f2g_getFormData is what gets stored; the saved record must contain its
		// values.
		pageReturnsFormData(textData("invoice_number", "5000", "client_name", "John%20Smith"));
		
		FormData cFormData = savedForm("Invoice for John");
		assertEquals(INVOICE_UUID, cFormData.getTemplateUUID());
		assertTrue(cFormData.getData().contains("John%20Smith"));
		assertEquals(activity.getString(R.string.MSG_FORM_SAVED), alertMessage());
		// After saving, the app shows the saved-forms screen, and its list HTML lists the new
		// title.
		assertEquals(Forms2Go.VIEW_SAVED_FORMS, displayedView());
		assertTrue(page(activity.findViewById(R.id.SavedFormsView_New)).getLastLoadDataWithBaseURL().data.contains("Invoice for John"));
		
		// the next invoice gets the next number
		startNewForm("Invoice");
		// The saved 5000 moved the Invoice counter on by one.
		assertTrue(page(formView()).loadedUrls.get(0).contains("control.value='5001'"));
	}
	
	@Test
	public void cancelAsksOnlyWhenTheFormChanged()
	{
		launch();
		startNewForm("Service Report");
		// This reply sets the starting state the cancel check compares against.
		pageReturnsFormData(textData("report_number", "1000"));
		
		// Cancel first asks the page for its data; the question depends on the reply.
		clickMenu(R.id.menu_cancel);
		// The reply differs from the starting state (client_name was added), so the app asks
		// before discarding.
		pageReturnsFormData(textData("report_number", "1000", "client_name", "Ann"));
		assertEquals(activity.getString(R.string.STR_QUESTION_CANCEL_FORM), alertMessage());
		// Answering No keeps the form open.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Forms2Go.VIEW_FORM_DATA, displayedView());
		
		// Dismissed here so the check below passes only if no new question is shown.
		latestAlert().dismiss();
		clickMenu(R.id.menu_cancel);
		// The reply equals the starting state, so the form closes straight to the templates screen
		// without a question.
		pageReturnsFormData(textData("report_number", "1000"));
		assertEquals(Forms2Go.VIEW_TEMPLATES, displayedView());
		assertFalse(latestAlert().isShowing());
	}
	
	@Test
	public void savedFormOpensWithItsValuesAndIsUpdatedRenamedCopiedAndDeleted()
	{
		launch();
		startNewForm("Invoice");
		// Saving a new form switches to the saved-forms screen, whose list the next line taps.
		saveNewForm("First invoice", textData("client_name", "John%20Smith"));
		
		tapListItem((android.webkit.WebView) activity.findViewById(R.id.SavedFormsView_New), "First invoice");
		// The stored value is URL-decoded ("%20" becomes a space) and written into the input's
		// value attribute of the page HTML.
		assertTrue(page(formView()).getLastLoadDataWithBaseURL().data.contains("id=\"client_name\" value=\"John Smith\" >"));
		pageFinished(formView());
		// Starting state for the reopened form.
		pageReturnsFormData(textData("client_name", "John%20Smith"));
		
		// Form info renames it, Done stores the page's changes without asking a title
		clickMenu(R.id.menu_form_info);
		Dialog infoDialog = latestDialog();
		((EditText) infoDialog.findViewById(R.id.dialog_form_info_title)).setText("Invoice 17");
		infoDialog.findViewById(R.id.dialog_done_button).performClick();
		// For a form that already has a title, Done goes straight to asking the page, and the
		// reply below replaces the stored data.
		clickMenu(R.id.menu_done);
		pageReturnsFormData(textData("client_name", "Jane%20Smith"));
		FormData cFormData = savedForm("Invoice 17");
		assertTrue(cFormData.getData().contains("Jane%20Smith"));
		assertTrue(TimeUtil.isDateSet(cFormData.getDateModified()));
		
		// the copy gets a new id, the title asked and the data, and opens on Yes
		activity.processCommand_openSavedForm(cFormData);
		// Copy also asks the page for its current data, then offers the title with " - copy"
		// added.
		clickMenu(R.id.menu_copy_form);
		pageReturnsFormData(textData("client_name", "Jane%20Smith"));
		infoDialog = latestDialog();
		assertEquals("Invoice 17 - copy", ((EditText) infoDialog.findViewById(R.id.dialog_form_info_title)).getText().toString());
		infoDialog.findViewById(R.id.dialog_done_button).performClick();
		idle();
		// Yes on the question opens the copy, so the form view now holds the copy's UUID.
		answer(AlertDialog.BUTTON_POSITIVE);
		FormData cCopy = savedForm("Invoice 17 - copy");
		// The copy has its own UUID but the same data as the form it came from.
		assertFalse(cCopy.getFormUUID().equals(cFormData.getFormUUID()));
		assertEquals(cFormData.getData(), cCopy.getData());
		assertEquals(cCopy.getFormUUID(), formView().getFormData().getFormUUID());
		
		// Delete asks first; Yes removes the record and returns to the saved-forms screen.
		clickMenu(R.id.menu_delete_form);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(savedForm("Invoice 17 - copy"));
		assertEquals(Forms2Go.VIEW_SAVED_FORMS, displayedView());
	}
	
	// The system's contacts, with one contact
	public static class ContactsProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}
		
		/**
		 * Lays the flat values out row by row, one value per column: with 2 columns, 6 values make
		 * 3 rows. When the count is not a multiple of the column count, Arrays.copyOfRange fills
		 * the last row with nulls.
		 */
		private static Cursor rows(String[] astrColumns, Object... aValues)
		{
			MatrixCursor cursor = new MatrixCursor(astrColumns);
			for (int i = 0; i < aValues.length; i += astrColumns.length)
				cursor.addRow(java.util.Arrays.copyOfRange(aValues, i, i + astrColumns.length));
			return cursor;
		}
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			String strPath = uri.getPath();
			if (strPath.startsWith("/contacts"))
				return rows(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER }, "7", "1");
			// Three numbers: home, work and work fax. The expected result shows only the work
			// number and the work fax reach the page.
			if (strPath.startsWith("/data/phones"))
				return rows(new String[] { Phone.NUMBER, Phone.TYPE }, "555-0199", Phone.TYPE_HOME, "555-0100", Phone.TYPE_WORK, "555-0101", Phone.TYPE_FAX_WORK);
			if (strPath.startsWith("/data/emails"))
				return rows(new String[] { Email.DATA, Email.TYPE }, "john@example.com", Email.TYPE_WORK);
			// Any other path must carry the MIME type as its second selection argument; a null or
			// shorter array throws here.
			String strMimeType = selectionArgs[1];
			if (StructuredName.CONTENT_ITEM_TYPE.equals(strMimeType))
				return rows(new String[] { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME }, "John", "Smith");
			if (Organization.CONTENT_ITEM_TYPE.equals(strMimeType))
				return rows(new String[] { Organization.DATA }, "Smith & Sons");
			if (Website.CONTENT_ITEM_TYPE.equals(strMimeType))
				return rows(new String[] { Website.DATA }, "smith.example");
			// Every other MIME type gets this one work postal address.
			return rows(new String[] { StructuredPostal.TYPE, StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION,
				StructuredPostal.POSTCODE, StructuredPostal.COUNTRY }, StructuredPostal.TYPE_WORK, "1 Main St", "Springfield", "IL", "62701", "USA");
		}
		
		/**
		 * The provider is read-only for the test; the other operations do nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
	
	@Test
	public void chosenContactFillsTheForm()
	{
		// Registered under the contacts authority before launch, so the app's contact queries
		// reach this provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		launch();
		FormDataView view = startNewForm("Invoice");
		
		// Plays the page's callback URL that asks for a contact.
		page(view).getWebViewClient().shouldOverrideUrlLoading(view, "F2G_callback://cmd=F2G_insert_contact&param=");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The started activity carries the pick intent inside EXTRA_INTENT, so the pick is opened
		// through a wrapping intent.
		Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns contact 7, the id the provider's contacts row reports.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		
		// Argument order: given name, family name, company, work phone, work fax, email, website,
		// street, city, region, postcode, country. Apostrophes inside each value would need
		// escaping, and none of these values has one.
		assertEquals("javascript:(function() { \nf2g_setContactData('John', 'Smith', 'Smith & Sons', '555-0100', '555-0101', "
				+ "'john@example.com', 'smith.example', '1 Main St', 'Springfield', 'IL', '62701', 'USA'); })()",
				page(view).getLastLoadedUrl());
		
		// the activity keeps no closed cursor to query again when the user comes back to it
		assertTrue(shadowOf(activity).getManagedCursors().isEmpty());
	}
	
	@Test
	public void pictureFromTheGalleryGoesIntoTheFormPage()
	{
		// The gallery provider is registered under the "media" authority used by the picked URI
		// below.
		Robolectric.setupContentProvider(TemplatesTest.GalleryProvider.class, "media");
		launch();
		// Set after launch, because the forms directory holding default_template.png is read from
		// the app. The provider reports this real file as the picture's path.
		TemplatesTest.GalleryProvider.s_strPicturePath = new java.io.File(Forms2Go.g_cFormsManager.getFormsDirectory(), "default_template.png").getPath();
		FormDataView view = startNewForm("Invoice");
		
		// The URL-encoded parameter decodes to "photo;f2g_pictureAdded": the image control id,
		// then the page function to call once the image is in.
		page(view).getWebViewClient().shouldOverrideUrlLoading(view, "F2G_callback://cmd=F2G_insert_image&param=photo%3Bf2g_pictureAdded");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FormDataView.REQUEST_INSERT_IMAGE, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		// The picture is sent as a base64 JPEG data URI, not as a file path.
		assertTrue(page(view).getLastLoadedUrl().contains("var imageDataURI='data:image/jpg;base64,"));
		assertTrue(page(view).getLastLoadedUrl().contains("f2g_insertImage('photo', imageDataURI, 0.75, f2g_pictureAdded);"));
	}
	
	@Test
	public void savedFormRecordsTheDeviceLocation()
	{
		// Permission is granted before launch so that the location can be read once the setting is
		// on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		launch();
		clickMenu(R.id.menu_settings);
		Dialog settings = latestDialog();
		((CheckBox) settings.findViewById(R.id.settings_check_geo_coordinates)).setChecked(true);
		settings.findViewById(R.id.dialog_done_button).performClick();
		
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.8584);
		location.setLongitude(2.2945);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		// Delivers the simulated fix to the app before the form is started.
		idle();
		
		startNewForm("Service Report");
		saveNewForm("Tower visit", textData("client_name", "Gustave"));
		FormData cFormData = savedForm("Tower visit");
		// Coordinates are stored as text with six decimals: 48.8584 becomes "48.858400".
		assertEquals("48.858400", cFormData.getLatitude());
		assertEquals("2.294500", cFormData.getLongitude());
	}
	
	@Test
	public void autoCounterStartsAtTheOptionWithoutATemplateDefaultAndCanBeOff()
	{
		launch();
		startNewForm("Service Report");
		// Service Report has no counter start of its own, so its counter begins at 1000 here.
		assertTrue(page(formView()).loadedUrls.get(0).contains("getElementById('report_number'); if (control != null) { control.value='1000'; }"));
		saveNewForm("Report A", textData("report_number", "1000"));
		// The counter is stored per template UUID and control id.
		assertEquals("1000", Forms2Go.g_db.readAutoCounterValue("8c2f6a1e-3b7d-4e59-9a0c-5d1f2e3a4b02", "report_number"));
		
		Forms2Go.g_cAppOptionsInfo.setUseAutoCounter(false);
		startNewForm("Service Report");
		// With the option off, the start command no longer fills the counter control.
		assertFalse(page(formView()).loadedUrls.get(0).contains("report_number"));
		saveNewForm("Report B", textData("report_number", ""));
		// Saving with the option off leaves the stored counter at 1000.
		assertEquals("1000", Forms2Go.g_db.readAutoCounterValue("8c2f6a1e-3b7d-4e59-9a0c-5d1f2e3a4b02", "report_number"));
	}
	
	@Test
	public void formDataParsesEveryKindOfControl()
	{
		launch();
		FormData cFormData = new FormData();
		// Each f2g_* block holds id/value pairs; select and image pairs also carry a subid. The
		// select has one pair per option, and the image subid holds a style.
		cFormData.setData("<form_data><f2g_text><id>client_name</id><value>Ann%20%26%20Bo</value></f2g_text>"
				+ "<f2g_checkbox><id>paid</id><value>true</value></f2g_checkbox><f2g_radio><id>pay_cash</id><value>false</value></f2g_radio>"
				+ "<f2g_textarea><id>notes</id><value>two%0Alines</value></f2g_textarea>"
				+ "<f2g_select><id>terms</id><subid>0</subid><value>false</value><id>terms</id><subid>1</subid><value>true</value></f2g_select>"
				+ "<f2g_signature><id>signature</id><value>data:image/png;base64,AAA=</value></f2g_signature>"
				+ "<f2g_image><id>photo</id><subid>width:10px;</subid><value>data:image/jpg;base64,BBB=</value></f2g_image></form_data>");
		ArrayList<FormElementInfo> alText = new ArrayList<FormElementInfo>(), alCheckbox = new ArrayList<FormElementInfo>(),
			alRadio = new ArrayList<FormElementInfo>(), alTextarea = new ArrayList<FormElementInfo>(), alSelect = new ArrayList<FormElementInfo>(),
			alSignature = new ArrayList<FormElementInfo>(), alImage = new ArrayList<FormElementInfo>();
		// Fills one list per control kind and returns true when the data parses.
		assertTrue(cFormData.parseData(alText, alCheckbox, alRadio, alTextarea, alSelect, alSignature, alImage));
		
		// Parsed values stay URL-encoded; decoding happens only when they are put into HTML.
		assertEquals("client_name=Ann%20%26%20Bo", alText.get(0).m_strId + "=" + alText.get(0).m_strValue);
		assertEquals("paid=true", alCheckbox.get(0).m_strId + "=" + alCheckbox.get(0).m_strValue);
		assertEquals("pay_cash=false", alRadio.get(0).m_strId + "=" + alRadio.get(0).m_strValue);
		assertEquals("notes=two%0Alines", alTextarea.get(0).m_strId + "=" + alTextarea.get(0).m_strValue);
		assertEquals(2, alSelect.size());
		// A select yields one entry per option; subid 1 with value true marks the second option.
		assertEquals("terms[1]=true", alSelect.get(1).m_strId + "[" + alSelect.get(1).m_strSubId + "]=" + alSelect.get(1).m_strValue);
		assertEquals("data:image/png;base64,AAA=", alSignature.get(0).m_strValue);
		assertEquals("photo[width:10px;]=data:image/jpg;base64,BBB=", alImage.get(0).m_strId + "[" + alImage.get(0).m_strSubId + "]=" + alImage.get(0).m_strValue);
		
		// the page shows them all
		StringBuilder sbHtml = new StringBuilder("<input type=\"text\" id=\"client_name\"><input type=\"checkbox\" id=\"paid\">"
				+ "<textarea id=\"notes\"></textarea><select id=\"terms\"><option>a</option><option>b</option></select>"
				+ "<div id=\"signature\" class=\"pad\"></div><div id=\"photo\" style=\"\"></div>");
		// Writes each parsed value into the matching control of the markup, in place in the
		// StringBuilder.
		new HtmlUtil().insertFormDataInsideHtml(cFormData, sbHtml);
		String strHtml = sbHtml.toString();
		// "Ann%20%26%20Bo" is decoded to "Ann & Bo" and then HTML-escaped to "Ann &amp; Bo"; "%0A"
		// in the textarea becomes a real newline.
		assertTrue(strHtml.contains("value=\"Ann &amp; Bo\"") && strHtml.contains("checked=\"true\"") && strHtml.contains(">two\nlines</textarea>"));
		assertTrue(strHtml.contains("<option selected=\"true\" >b</option>") && strHtml.contains("src=\"data:image/png;base64,AAA=\""));
		// The image subid becomes the style of the img tag inserted into the div.
		assertTrue(strHtml.contains("<img style=\"width:10px;\" \nsrc=\"data:image/jpg;base64,BBB=\">"));
	}
	
	@Test
	public void valuesReachTheControlsWhateverTheirMarkup()
	{
		launch();
		FormData cFormData = new FormData();
		// Select pairs come out of option order (subid 2, then 1), and the image has an empty
		// subid.
		cFormData.setData("<form_data><f2g_text><id>client_name</id><value>Ann</value></f2g_text>"
				+ "<f2g_radio><id>pay_cash</id><value>false</value></f2g_radio>"
				+ "<f2g_select><id>terms</id><subid>2</subid><value>false</value><id>terms</id><subid>1</subid><value>true</value></f2g_select>"
				+ "<f2g_image><id>photo</id><subid></subid><value>data:image/jpg;base64,BBB=</value></f2g_image></form_data>");
		// a capital dotted I, plain tags, a tab, a class holding "id", a bare checked, options out of order, a style without ';'
		StringBuilder sbHtml = new StringBuilder("<p>\u0130stanbul</p><div><span>x</span></div>\n"
				+ "<input\ttype=\"text\" class=\"wide\" id=\"client_name\"><input type=\"radio\" id=\"pay_cash\" checked>"
				+ "<select id=\"terms\"><option>a</option><option>b</option><option>c</option></select><div id=\"photo\" style=\"color:red\"></div>");
		new HtmlUtil().insertFormDataInsideHtml(cFormData, sbHtml);
		// The text value is added with a trailing space before '>'. The bare checked is removed
		// because pay_cash is false. Option b is selected by its subid. ";border:none;" is
		// appended to a style that lacks a final ';', and the empty subid gives an img with an
		// empty style.
		assertEquals("<p>\u0130stanbul</p><div><span>x</span></div>\n"
				+ "<input\ttype=\"text\" class=\"wide\" id=\"client_name\" value=\"Ann\" ><input type=\"radio\" id=\"pay_cash\" >"
				+ "<select id=\"terms\"><option>a</option><option selected=\"true\" >b</option><option>c</option></select>"
				+ "<div id=\"photo\" style=\"color:red;border:none;\">\n<img style=\"\" \nsrc=\"data:image/jpg;base64,BBB=\">\n</div>", sbHtml.toString());
		
		// the company logo replaces its whole img tag
		FormRulesCommandInfo cLogoRule = new FormRulesCommandInfo();
		cLogoRule.controlID = "company_logo";
		cLogoRule.controlType = FormRulesCommandInfo.CONTROL_TYPE_LOGO;
		cLogoRule.value = "data:image/png;base64,CCC=";
		java.util.Vector<FormRulesCommandInfo> vRules = new java.util.Vector<FormRulesCommandInfo>();
		vRules.add(cLogoRule);
		sbHtml = new StringBuilder("<img class=\"width_limited\" id=\"company_logo\" src=\"logo.png\"><p>");
		// A logo rule does not add to the tag: the whole img tag with that id, class included, is
		// replaced by a new img, and the following markup is untouched.
		new HtmlUtil().insertRuleCommandsInsideHtml(vRules, sbHtml);
		assertEquals("\n<img style=\"\" src=\"data:image/png;base64,CCC=\">\n<p>", sbHtml.toString());
	}
}
