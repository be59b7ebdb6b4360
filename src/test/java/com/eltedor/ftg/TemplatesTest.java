/*
 * Template tests: importing .f2g packages, managing visibility and deletion, and editing
 * templates. Packages are zip files built by writePackage in the app's external folder. The editor
 * is driven without a real page: editTemplate opens it and feeds TEMPLATE_DATA through the page's
 * JavaScript interface, and saveTemplate fills the info dialog and returns data only when that
 * dialog closes. GalleryProvider answers picture picks with one file path.
 */
package com.eltedor.ftg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class TemplatesTest extends FormsTestCase
{
	/**
	 * UUID written into the package's form info; the imported template is stored and named by it.
	 */
	static final String PACKAGE_UUID = "0a1b2c3d-0000-4000-8000-00000000f2g1";
	/**
	 * Data the editor page returns: one label, invoice_title, with the value Invoice. Tests
	 * replace the value to make the template look changed.
	 */
	static final String TEMPLATE_DATA = "<template_data><f2g_label><id>invoice_title</id><value>Invoice</value></f2g_label></template_data>";
	
	// A template package (.f2g) in the app's external folder
	private File writePackage(String strVersion) throws Exception
	{
		File filePackage = new File(Forms2Go.g_cFormsManager.getAppExternalDirectory(), "timesheet.f2g");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filePackage));
		zos.putNextEntry(new ZipEntry("timesheet.html"));
		zos.write("<html><body><input type=\"text\" id=\"hours\"></body></html>".getBytes());
		zos.putNextEntry(new ZipEntry("timesheet.xml"));
		// The form info names the UUID and the display name, rules that tie control ids to the
		// signature and orientation, notes with an escaped ampersand, a category and the given
		// version.
		zos.write(("<form_template><form_info><UUID>" + PACKAGE_UUID + "</UUID><displayName>Timesheet</displayName>"
				+ "<rules>signature = F2G_signature; landscape = F2G_form_orientation;</rules><notes>Hours &amp; rates</notes><category>Work</category><version>" + strVersion + "</version></form_info></form_template>").getBytes());
		// Closing writes the zip's central directory; without it the package could not be read as
		// a zip.
		zos.close();
		return filePackage;
	}
	
	private ListView templatesList()
	{
		return (ListView) latestDialog().findViewById(R.id.TemplatesListView);
	}
	
	private static int rowOf(ListView listView, String strName)
	{
		// Builds each row's view and compares its display-name text, returning the first matching
		// index or -1 when no row matches.
		for (int i = 0; i < listView.getAdapter().getCount(); i++)
		{
			if (strName.equals(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.form_display_name)).getText().toString()))
				return i;
		}
		return -1;
	}
	
	private static View row(ListView listView, String strName)
	{
		// Expects strName to be listed; the index from rowOf goes straight to getView.
		return listView.getAdapter().getView(rowOf(listView, strName), null, listView);
	}
	
	private TemplateEditView editView()
	{
		return (TemplateEditView) activity.findViewById(R.id.TemplateEditView);
	}
	
	// The template page hands its data to the app, as its f2g_getTemplateData does
	private void pageReturnsTemplateData(String strData)
	{
		((TemplateEditView.FormJavaScriptInterface) page(editView()).getJavascriptInterface("interface")).returnTemplateData(strData);
		idle();
	}
	
	// Edit Templates, then the template's row: the editor opens and its page loads
	private void editTemplate(String strName)
	{
		clickMenu(R.id.menu_edit_templates);
		ListView listView = templatesList();
		int nRow = rowOf(listView, strName);
		listView.performItemClick(listView.getAdapter().getView(nRow, null, listView), nRow, nRow);
		idle();
		// The alert shown after a row is picked is answered with the negative button before the
		// page finishes loading.
		answer(AlertDialog.BUTTON_NEGATIVE);
		pageFinished(editView());
		pageReturnsTemplateData(TEMPLATE_DATA);
	}
	
	private void saveTemplate(String strTitle, String strCategory, String strData)
	{
		clickMenu(R.id.menu_done);
		Dialog infoDialog = latestDialog();
		((EditText) infoDialog.findViewById(R.id.dialog_template_info_title)).setText(strTitle);
		((EditText) infoDialog.findViewById(R.id.dialog_template_info_category)).setText(strCategory);
		infoDialog.findViewById(R.id.dialog_done_button).performClick();
		idle();
		// Data is returned only when the info dialog closed; when input is refused, such as an
		// empty category, the dialog stays open and nothing is sent.
		if (!infoDialog.isShowing())
			pageReturnsTemplateData(strData);
	}
	
	@Test
	public void importInstallsNewerPackagesAndRemovesThem() throws Exception
	{
		launch();
		File filePackage = writePackage("2");
		clickMenu(R.id.menu_manage_templates);
		latestDialog().findViewById(R.id.dialog_import_button).performClick();
		
		// The import shows two toasts, and the later one reports completion.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.MSG_FORMS_IMPORT_COMPLETED), ShadowToast.getTextOfLatestToast());
		// The installed package file is removed from the external folder.
		assertFalse(filePackage.exists());
		assertTrue(rowOf(templatesList(), "Timesheet") >= 0);
		FormTemplateInfo cTemplate = Forms2Go.g_db.readFormTemplateInfo(PACKAGE_UUID);
		assertEquals(FormTemplateInfo.FORM_TEMPLATE_IMPORTED, cTemplate.getOriginatedType());
		// The stored notes read "Hours & rates", so the XML entity is decoded on import.
		assertEquals("Hours & rates", cTemplate.getNotes());
		FormRulesUtil cRules = new FormRulesUtil();
		MiscUtil.NCBoolean cLandscape = new MiscUtil.NCBoolean();
		// The landscape rule is found and set to true, and the signature rule names the control
		// "signature", both read from the package's rules.
		assertTrue(cRules.findFormOrientationRule(PACKAGE_UUID, cLandscape) && cLandscape.m_bData);
		assertEquals("signature", cRules.findSignatureRules(PACKAGE_UUID).get(0).controlID);
		assertTrue(new File(Forms2Go.g_cFormsManager.getFormsDirectory(), PACKAGE_UUID + ".html").exists());
		
		// the same version again is no news
		filePackage = writePackage("2");
		latestDialog().findViewById(R.id.dialog_import_button).performClick();
		assertEquals(activity.getString(R.string.MSG_NO_FORMS_TO_IMPORT), ShadowToast.getTextOfLatestToast());
		// Nothing is installed, so the package file is left in place.
		assertTrue(filePackage.exists());
	}
	
	@Test
	public void manageTemplatesHidesTemplatesAndDeletesUnusedOnes() throws Exception
	{
		launch();
		// A version-1 package is written so that the import below adds Timesheet.
		writePackage("1");
		// the dialog shown for editing templates before keeps none of that mode
		clickMenu(R.id.menu_edit_templates);
		latestDialog().dismiss();
		clickMenu(R.id.menu_manage_templates);
		Dialog dialog = latestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_import_button).getVisibility());
		assertEquals(activity.getString(R.string.DIALOG_BUTTON_DONE), ((TextView) dialog.findViewById(R.id.dialog_done_button)).getText().toString());
		dialog.findViewById(R.id.dialog_import_button).performClick();
		
		((CheckBox) row(templatesList(), "Service Report").findViewById(R.id.form_template_check)).setChecked(false);
		assertFalse(Forms2Go.g_db.readFormTemplateInfo(ListsTest.REPORT_UUID).getVisible());
		assertEquals(View.GONE, row(templatesList(), "Invoice").findViewById(R.id.dialog_delete_button).getVisibility());
		dialog.findViewById(R.id.dialog_done_button).performClick();
		clickMenu(R.id.menu_create_new_form);
		String strList = page(activity.findViewById(R.id.FormTemplatesView_New)).getLastLoadDataWithBaseURL().data;
		assertFalse(strList.contains(">Service Report<"));
		
		// a template that a saved form uses stays
		tapListItem((WebView) activity.findViewById(R.id.FormTemplatesView_New), "Timesheet");
		pageFinished(formView());
		saveNewForm("Week 1", textData("hours", "40"));
		clickMenu(R.id.menu_create_new_form);
		clickMenu(R.id.menu_manage_templates);
		ListView listView = templatesList();
		row(listView, "Timesheet").findViewById(R.id.dialog_delete_button).performClick();
		assertEquals(activity.getString(R.string.MSG_CANNOT_DELETE_FORM_TEMPLATE), alertMessage());
		
		// The only saved form is deleted, after which deleting the template asks for confirmation
		// instead of refusing.
		Forms2Go.g_db.deleteClientFormData(Forms2Go.g_db.readClientFormDataListByTitle(false).get(0).getFormUUID());
		row(listView, "Timesheet").findViewById(R.id.dialog_delete_button).performClick();
		assertEquals(activity.getString(R.string.STR_QUESTION_DELETE_TEMPLATE), alertMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(Forms2Go.g_db.readFormTemplateInfo(PACKAGE_UUID));
		assertFalse(new File(Forms2Go.g_cFormsManager.getFormsDirectory(), PACKAGE_UUID + ".html").exists());
		// The confirmed delete removes the database entry and the page file, and the same list no
		// longer has the row.
		assertEquals(-1, rowOf(listView, "Timesheet"));
	}
	
	// The gallery, with one picture
	public static class GalleryProvider extends ContentProvider
	{
		/**
		 * Static so a test can set the path without reaching the provider instance; each test that
		 * picks a picture sets it after launch.
		 */
		static String s_strPicturePath;
		
		@Override public boolean onCreate() { return true; }
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { s_strPicturePath });
			return cursor;
		}
		
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
	
	@Test
	public void customisedTemplateIsStoredAsANewTemplateWithItsPicture() throws Exception
	{
		Robolectric.setupContentProvider(GalleryProvider.class, "media");
		launch();
		File dirForms = Forms2Go.g_cFormsManager.getFormsDirectory();
		GalleryProvider.s_strPicturePath = new File(dirForms, "default_template.png").getPath();
		// A copy of the picture is saved under the Invoice UUID, so the template being customised
		// has a picture that the new template is expected to get as its own file.
		FileUtil.copyFile(GalleryProvider.s_strPicturePath, new File(dirForms, FormTest.INVOICE_UUID + ".png").getPath());
		clickMenu(R.id.menu_edit_templates);
		assertEquals(-1, rowOf(templatesList(), "Service Report"));
		latestDialog().dismiss();
		
		editTemplate("Invoice");
		assertEquals(Forms2Go.VIEW_TEMPLATE_EDIT, displayedView());
		// The editor's first load starts template editing in the page.
		assertTrue(page(editView()).loadedUrls.get(0).contains("f2g_startTemplateEdit();"));
		
		// a picture from the gallery goes into the page
		page(editView()).getWebViewClient().shouldOverrideUrlLoading(editView(), "F2G_callback://cmd=F2G_insert_image&param=photo");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Forms2Go.REQUEST_TEMPLATE_IMAGE, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		// The picked file comes back to the page as a JPEG data URI passed to f2g_insertImage with
		// a factor of 0.75.
		assertTrue(page(editView()).getLastLoadedUrl().contains("var imageDataURI='data:image/jpg;base64,"));
		assertTrue(page(editView()).getLastLoadedUrl().contains("f2g_insertImage('photo', imageDataURI, 0.75"));
		
		// the page may ask by an alert, which is answered so that the page goes on
		final boolean[] abAnswered = { false };
		JsResult result = new JsResult(r -> abAnswered[0] = true);
		// The alert with a callback URL is handled (onJsAlert returns true) and its JsResult is
		// confirmed, so the page is not left waiting.
		assertTrue(page(editView()).getWebChromeClient().onJsAlert(editView(), "", "F2G_callback://cmd=F2G_insert_image&param=photo", result));
		assertTrue(abAnswered[0]);
		
		// title and category are both needed
		saveTemplate("My Invoice", "", "");
		assertEquals(activity.getString(R.string.STR_ENTER_TEMPLATE_CATEGORY), alertMessage());
		latestAlert().dismiss();
		latestDialog().dismiss();
		saveTemplate("My Invoice", "Custom", TEMPLATE_DATA.replace("<value>Invoice<", "<value>Bill<"));
		
		// The new template is expected first in the list. The joined check covers category, name,
		// originated type and version, with version 1 for a new template.
		FormTemplateInfo cTemplate = Forms2Go.g_db.readFormTemplateInfoList(false).get(0);
		assertEquals("Custom|My Invoice|3|1", cTemplate.getCategory() + "|" + cTemplate.getDisplayName() + "|"
				+ cTemplate.getOriginatedType() + "|" + cTemplate.getVersion());
		assertTrue(new File(dirForms, cTemplate.getUUID() + ".png").exists());
		MiscUtil.NCString cHtml = new MiscUtil.NCString();
		FileUtil.readFile(new File(dirForms, cTemplate.getFileName()).getPath(), cHtml);
		// The returned data is written into the stored page: the label now holds Bill.
		assertTrue(cHtml.m_strData.contains("<span id=\"invoice_title\" class=\"f2g_label\">Bill</span>"));
		assertEquals(Forms2Go.VIEW_TEMPLATES, displayedView());
		assertTrue(page(activity.findViewById(R.id.FormTemplatesView_New)).getLastLoadDataWithBaseURL().data.contains(">My Invoice<"));
		
		// saving it again makes a new version of the same template
		editTemplate("My Invoice");
		saveTemplate("My Invoice", "Custom", TEMPLATE_DATA);
		// Saving the customised template again keeps its UUID and raises its version to 2.
		assertEquals("2", Forms2Go.g_db.readFormTemplateInfo(cTemplate.getUUID()).getVersion());
	}
	
	@Test
	public void cancelAndBackAskWhenTheTemplateChanged()
	{
		launch();
		editTemplate("Invoice");
		// Cancel first asks the page for its data; changed data brings the cancel question, and
		// the negative answer stays in the editor.
		clickMenu(R.id.menu_cancel);
		pageReturnsTemplateData(TEMPLATE_DATA.replace("<value>Invoice<", "<value>Bill<"));
		assertEquals(activity.getString(R.string.STR_QUESTION_CANCEL_TEMPLATE), alertMessage());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Forms2Go.VIEW_TEMPLATE_EDIT, displayedView());
		
		// Back reaches the editor, which has the focus (a WebView takes none under Robolectric)
		editView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// On Back, changed data brings the save question instead; the negative answer leaves for
		// the templates view.
		pageReturnsTemplateData(TEMPLATE_DATA.replace("<value>Invoice<", "<value>Bill<"));
		assertEquals(activity.getString(R.string.STR_QUESTION_SAVE_TEMPLATE), alertMessage());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Forms2Go.VIEW_TEMPLATES, displayedView());
		
		editTemplate("Invoice");
		clickMenu(R.id.menu_cancel);
		// Unchanged data lets Cancel return to the templates view without a question.
		pageReturnsTemplateData(TEMPLATE_DATA);
		assertEquals(Forms2Go.VIEW_TEMPLATES, displayedView());
	}
}
