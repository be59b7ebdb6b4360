/*
 * Tests exporting a saved form under Robolectric. Each test opens a form saved with DATA through
 * the app's own screens, opens the export dialog from a menu item, picks a format and a file name,
 * and checks the result. That result is the file written, the alert shown, the mail intent sent or
 * the re-import of a shared file. Formats other than HTML need the data-formats product, which
 * setPaid writes straight into the purchase records.
 */
package com.eltedor.ftg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExportTest extends FormsTestCase
{
	/**
	 * Form data as the page hands it back, with URL-encoded values (%20 for a space, %40 for an
	 * @); the HTML and CSV checks expect these values decoded.
	 */
	static final String DATA = "<form_data><f2g_text><id>client_name</id><value>John%20Smith</value>"
			+ "<id>client_email</id><value>john%40example.com</value></f2g_text>"
			+ "<f2g_checkbox><id>paid</id><value>true</value></f2g_checkbox></form_data>";
	
	// A product bought earlier, as the purchase records keep it
	static void setPaid(String strProductId)
	{
		// Same append as the app's purchase recording: save at the current count, then raise the
		// count, so wasProductAlreadyPurchased finds the product.
		PurchaseInfo cPurchaseInfo = new PurchaseInfo();
		cPurchaseInfo.productID = strProductId;
		cPurchaseInfo.purchasedQuant = 1;
		int nCount = PurchaseInfo.loadProductCount();
		cPurchaseInfo.saveWithIndex(nCount);
		PurchaseInfo.saveProductCount(nCount + 1);
	}
	
	private void openSavedForm(String strTemplate, String strTitle)
	{
		// Creates a form from the template, saves it with DATA and reopens it from the saved-forms
		// list, then fakes the page finishing and returning DATA so the form view is ready for
		// menu actions.
		launch();
		startNewForm(strTemplate);
		saveNewForm(strTitle, DATA);
		tapListItem((WebView) activity.findViewById(R.id.SavedFormsView_New), strTitle);
		pageFinished(formView());
		pageReturnsFormData(DATA);
	}
	
	// The export dialog of the menu item, over the page's current data
	private Dialog exportDialog(int nMenuId)
	{
		clickMenu(nMenuId);
		pageReturnsFormData(DATA);
		return latestDialog();
	}
	
	private static void touch(View button)
	{
		// A down touch and an up touch at the same instant on the view's corner; idle lets posted
		// work finish before the test checks anything.
		long lNow = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}
	
	private static void continueWith(Dialog dialog, String strFileName)
	{
		((EditText) dialog.findViewById(R.id.dialog_form_export_filename)).setText(strFileName);
		dialog.findViewById(R.id.dialog_continue_button).performClick();
		idle();
	}
	
	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
	
	@Test
	public void htmlExportHoldsTheValuesAndNeedsAName() throws Exception
	{
		openSavedForm("Invoice", "Invoice 1");
		Dialog dialog = exportDialog(R.id.menu_save_shared);
		assertEquals("Invoice 1.html", ((EditText) dialog.findViewById(R.id.dialog_form_export_filename)).getText().toString());
		
		// The suggested name is the form title plus the format's extension; an empty name is
		// refused and the dialog stays open for another try.
		continueWith(dialog, "");
		assertEquals(activity.getString(R.string.STR_ENTER_FORM_EXPORT), alertMessage());
		assertTrue(dialog.isShowing());
		
		continueWith(dialog, "Invoice 1.html");
		File file = new File(Forms2Go.g_cFormsManager.getAppExternalDirectory(), "Invoice 1.html");
		// The values land decoded in the inputs' own attributes, so %20 comes out as a space.
		assertTrue(read(file).contains("id=\"client_name\" value=\"John Smith\" >"));
		assertTrue(read(file).contains("id=\"paid\" checked=\"true\" >"));
		assertTrue(alertMessage().endsWith(file.getPath()));
	}
	
	@Test
	public void htmlExportWithoutPureHtmlSetsTheValuesByScript() throws Exception
	{
		openSavedForm("Invoice", "Invoice 1");
		Forms2Go.g_cAppOptionsInfo.setExportPureHtml(false);
		continueWith(exportDialog(R.id.menu_save_shared), "Scripted.html");
		String strHtml = read(new File(Forms2Go.g_cFormsManager.getAppExternalDirectory(), "Scripted.html"));
		assertTrue(strHtml.contains("<script>\nwindow.addEventListener('load', function() {\n(function() {"));
		assertTrue(strHtml.contains("if (input_id=='client_name') { inputs[i].value=decodeURIComponent('John\\u002520Smith'); }"));
		assertTrue(strHtml.indexOf("</script>") < strHtml.indexOf("</body>"));
	}
	
	@Test
	public void unpaidFormatFallsBackToHtmlAndOffersThePurchase()
	{
		openSavedForm("Invoice", "Invoice 1");
		Dialog dialog = exportDialog(R.id.menu_save_shared);
		// Without the data-formats purchase, F2GX and PDF are refused: HTML stays selected with an
		// .html name, and accepting the offer opens settings on its second tab.
		touch(dialog.findViewById(R.id.fileformat_button_F2GX));
		touch(dialog.findViewById(R.id.fileformat_button_PDF));
		assertEquals(activity.getString(R.string.STR_QUESTION_BUY_FORM_FORMATS), alertMessage());
		assertTrue(dialog.findViewById(R.id.fileformat_button_HTML).isPressed());
		assertEquals("Invoice 1.html", ((EditText) dialog.findViewById(R.id.dialog_form_export_filename)).getText().toString());
		
		answer(AlertDialog.BUTTON_POSITIVE);
		Dialog settings = latestDialog();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tab2).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.tab1).getVisibility());
	}
	
	@Test
	public void paidFormatsWriteXmlCsvAndPdf() throws Exception
	{
		openSavedForm("Service Report", "Report 1");
		// Marks the data-formats product as bought so that XML, CSV and PDF can be chosen.
		setPaid(Forms2Go.g_cPaymentHelper.getF2G_FORMS_DATA_FORMATS());
		File dirExternal = Forms2Go.g_cFormsManager.getAppExternalDirectory();
		
		Dialog dialog = exportDialog(R.id.menu_save_shared);
		touch(dialog.findViewById(R.id.fileformat_button_XML));
		assertEquals("Report 1.xml", ((EditText) dialog.findViewById(R.id.dialog_form_export_filename)).getText().toString());
		dialog.findViewById(R.id.dialog_continue_button).performClick();
		idle();
		// The XML export is read back as a form file and must keep the title and the raw,
		// still-encoded data.
		FormData cFormData = new FormData();
		assertTrue(cFormData.parseFormFile(new File(dirExternal, "Report 1.xml").getPath()));
		assertEquals("Report 1", cFormData.getTitle());
		assertEquals(DATA, cFormData.getData());
		
		dialog = exportDialog(R.id.menu_save_shared);
		touch(dialog.findViewById(R.id.fileformat_button_CSV));
		continueWith(dialog, "Report 1.csv");
		// The CSV has one quoted id,value row per field, CRLF line ends and decoded values.
		assertEquals("\"client_name\",\"John Smith\"\r\n\"client_email\",\"john@example.com\"\r\n\"paid\",\"true\"\r\n",
				read(new File(dirExternal, "Report 1.csv")));
		
		// the PDF comes from the preview, landscape as the template's rule says
		dialog = exportDialog(R.id.menu_save_shared);
		touch(dialog.findViewById(R.id.fileformat_button_PDF));
		continueWith(dialog, "Report 1.pdf");
		Dialog preview = latestDialog();
		preview.findViewById(R.id.dialog_save_button).performClick();
		idle();
		// Read as ISO-8859-1 so that each byte maps to one char, since the file holds deflated
		// binary image data.
		String strPdf = new String(Files.readAllBytes(new File(dirExternal, "Report 1.pdf").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(strPdf.startsWith("%PDF-1.4"));
		// Width 792 before height 612 is the 612 by 792 letter page turned to landscape.
		assertTrue(strPdf.contains("/MediaBox [0 0 792 612]"));
		assertTrue(strPdf.trim().endsWith("%%EOF"));
		assertFalse(preview.isShowing());
	}
	
	@Test
	public void emailSendsTheFileToTheSettingsAndFormRecipients()
	{
		openSavedForm("Invoice", "Invoice 1");
		// The settings recipients, split on ';', come first and are followed by the address from
		// the form's client_email field.
		Forms2Go.g_cAppOptionsInfo.setEmailRecipients("office@example.com;boss@example.com");
		continueWith(exportDialog(R.id.menu_send_email), "Invoice 1.html");
		
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("office@example.com", "boss@example.com", "john@example.com"),
				Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		// Mailed files are written to the cache directory rather than the external one and are
		// attached by file URI.
		File file = new File(Forms2Go.g_cFormsManager.getCacheDirectory(), "Invoice 1.html");
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(file.exists());
		
		// without a mail app the user is told
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		continueWith(exportDialog(R.id.menu_send_email), "Invoice 1.html");
		assertEquals(activity.getString(R.string.MSG_NO_EMAIL_CLIENT), alertMessage());
	}
	
	@Test
	public void sharedFormOpenedWithTheAppBringsBackTemplateAndForm() throws Exception
	{
		openSavedForm("Invoice", "Invoice 1");
		// a category as a user may type it
		FormTemplateInfo cTemplate = Forms2Go.g_db.readFormTemplateInfo(FormTest.INVOICE_UUID);
		// A category with & and < shows that the f2gx file keeps markup characters intact through
		// export and import.
		cTemplate.setCategory("Sales & <Billing>");
		Forms2Go.g_db.updateFormTemplateInfo(cTemplate);
		Dialog dialog = exportDialog(R.id.menu_save_shared);
		touch(dialog.findViewById(R.id.fileformat_button_F2GX));
		continueWith(dialog, "Invoice 1.f2gx");
		File fileShared = new File(Forms2Go.g_cFormsManager.getAppExternalDirectory(), "Invoice 1.f2gx");
		File fileReceived = new File(RuntimeEnvironment.getApplication().getCacheDir(), "received.f2gx");
		Files.copy(fileShared.toPath(), fileReceived.toPath());
		
		String strFormUUID = formView().getFormData().getFormUUID();
		// Deleting the saved form and its template first shows that the import recreates both from
		// the shared file.
		Forms2Go.g_db.deleteClientFormData(strFormUUID);
		Forms2Go.g_cFormsManager.deleteFormTemplate(Forms2Go.g_db.readFormTemplateInfo(FormTest.INVOICE_UUID));
		
		// Opening the received file with a VIEW intent imports it; a file that does not exist
		// gives the open-attachment failure instead.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileReceived)));
		idle();
		assertEquals("Successfuly imported\n'Invoice 1' form.", alertMessage());
		assertEquals("Invoice", Forms2Go.g_db.readFormTemplateInfo(FormTest.INVOICE_UUID).getDisplayName());
		assertEquals("Sales & <Billing>", Forms2Go.g_db.readFormTemplateInfo(FormTest.INVOICE_UUID).getCategory());
		assertEquals(DATA, Forms2Go.g_db.readClientFormData(strFormUUID).getData());
		
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(fileReceived.getParent(), "missing.f2gx"))));
		assertEquals(activity.getString(R.string.MSG_FAILED_OPEN_ATTACHMENT), alertMessage());
	}
}
