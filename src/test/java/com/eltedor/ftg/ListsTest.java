/*
 * Robolectric tests of the screens and dialogs that list templates and saved forms. Saved forms
 * are written straight into the database, with creation and change dates fixed by SQL, so that the
 * grouping by title, date and category is known in advance. The tests check the list HTML on the
 * full screens, read the rows of the ListView adapters in the dialogs shown over an open form, and
 * tap or click entries to open, start or delete forms. Sort choices, and the templates screen's
 * scroll position, are checked to last across a restart or a tap.
 */
package com.eltedor.ftg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ListsTest extends FormsTestCase
{
	static final String INVOICE_UUID = "8c2f6a1e-3b7d-4e59-9a0c-5d1f2e3a4b01";
	static final String REPORT_UUID = "8c2f6a1e-3b7d-4e59-9a0c-5d1f2e3a4b02";
	
	// A saved form created (and, when nModifiedDay is set, changed) on days of March 2026
	private void addForm(String strTitle, String strTemplateUUID, int nCreatedDay, int nModifiedDay)
	{
		FormData cFormData = new FormData();
		// A fresh UUID per form, so several forms can share a template.
		cFormData.setFormUUID(MiscUtil.createUUID());
		cFormData.setTemplateUUID(strTemplateUUID);
		cFormData.setTitle(strTitle);
		cFormData.setData(textData("client_name", strTitle));
		Forms2Go.g_db.insertClientFormData(cFormData);
		SQLiteDatabase db = Forms2Go.g_db.getWritableDatabase();
		// A modified day of 0 stores null, so the form has no change date.
		db.execSQL("UPDATE clients_forms SET created_date=?, last_modified_date=? WHERE form_uuid=?", new Object[] {
			day(nCreatedDay), nModifiedDay > 0 ? day(nModifiedDay) : null, cFormData.getFormUUID() });
	}
	
	/**
	 * GregorianCalendar months count from 0, so 2 is March.
	 */
	private static long day(int nDay)
	{
		return new GregorianCalendar(2026, 2, nDay, 12, 0).getTimeInMillis();
	}
	
	private static String dateText(int nDay)
	{
		// Uses the app's own short-date format, so the header text matches whatever locale the
		// test runs in.
		return TimeUtil.getDateAsShortDateString(TimeUtil.longToDate(day(nDay)));
	}
	
	private String listHtml(int nViewId)
	{
		return page(activity.findViewById(nViewId)).getLastLoadDataWithBaseURL().data;
	}
	
	// The texts of the list's rows, headers included
	private static String rows(ListView listView)
	{
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, listView);
			// Rows without a form_title view, the group headers, are read through
			// form_display_name.
			View title = row.findViewById(R.id.form_title) != null ? row.findViewById(R.id.form_title) : row.findViewById(R.id.form_display_name);
			sb.append(((TextView) title).getText()).append("|");
		}
		return sb.toString();
	}
	
	private static void clickRow(ListView listView, int nPosition)
	{
		// A fresh row view is made for the click, with the position also passed as the id.
		listView.performItemClick(listView.getAdapter().getView(nPosition, null, listView), nPosition, nPosition);
		idle();
	}
	
	@Test
	public void templatesScreenGroupsByCategoryAndStartsTheTappedTemplate() throws Exception
	{
		launch();
		// Gives Service Report its own thumbnail, so Invoice has to fall back to
		// default_template.png.
		File thumbnail = new File(Forms2Go.g_cFormsManager.getFormsDirectory(), REPORT_UUID + ".png");
		FileUtil.copyFile(new File(Forms2Go.g_cFormsManager.getFormsDirectory(), "default_template.png").getPath(), thumbnail.getPath());
		clickMenu(R.id.menu_create_new_form);
		
		String strHtml = listHtml(R.id.FormTemplatesView_New);
		// The category header comes before its templates: Sales, Invoice, then Service.
		assertTrue(strHtml.indexOf("<div class=\"category\">Sales<div") < strHtml.indexOf(">Invoice</div>"));
		assertTrue(strHtml.indexOf(">Invoice</div>") < strHtml.indexOf("<div class=\"category\">Service<div"));
		assertTrue(strHtml.contains("<img class=\"img_portrait\" src=\"" + REPORT_UUID + ".png\""));
		assertTrue(strHtml.contains("<img class=\"img_portrait\" src=\"default_template.png\""));
		
		// a header is no template
		WebView templatesView = (WebView) activity.findViewById(R.id.FormTemplatesView_New);
		// Row #0 is the Sales header; tapping it starts nothing, and the templates screen stays.
		page(templatesView).getWebViewClient().shouldOverrideUrlLoading(templatesView, "F2G_load://#0");
		assertEquals(Forms2Go.VIEW_TEMPLATES, displayedView());
		
		// The scroll position at the moment a template is tapped is kept in preferences.
		templatesView.scrollTo(0, 120);
		tapListItem(templatesView, "Service Report");
		assertEquals(Forms2Go.VIEW_FORM_DATA, displayedView());
		assertEquals(REPORT_UUID, formView().getFormData().getTemplateUUID());
		assertEquals(120, activity.getSharedPreferences("Form_Templates_View_Prefs", Context.MODE_PRIVATE).getInt("ftv_internal_scroll_y", 0));
	}
	
	@Test
	public void templatePickerStartsAFormOverTheOpenForm()
	{
		launch();
		startNewForm("Invoice");
		clickMenu(R.id.menu_create_new_form);
		
		Dialog picker = latestDialog();
		ListView listView = (ListView) picker.findViewById(R.id.FormsListView);
		assertEquals("Sales|Invoice|Service|Service Report|", rows(listView));
		// Row 3 is Service Report: 0 Sales, 1 Invoice, 2 Service.
		clickRow(listView, 3);
		assertFalse(picker.isShowing());
		assertEquals(REPORT_UUID, formView().getFormData().getTemplateUUID());
		// The picked template replaces the open form with a new, unsaved one.
		assertTrue(formView().isNewForm());
	}
	
	@Test
	public void savedFormsScreenGroupsAsChosenRemembersItAndOpensTheTappedForm()
	{
		launch();
		addForm("Beta", REPORT_UUID, 10, 0);
		addForm("Alpha", INVOICE_UUID, 5, 0);
		// Gamma was created on the 5th but changed on the 12th; the date sort files it under the
		// 12th.
		addForm("Gamma", INVOICE_UUID, 5, 12);
		clickMenu(R.id.menu_saved_forms);
		String strHtml = listHtml(R.id.SavedFormsView_New);
		// The default grouping is by title, in A-to-Z order.
		assertTrue(strHtml.indexOf("Titles") < strHtml.indexOf(">Alpha<") && strHtml.indexOf(">Alpha<") < strHtml.indexOf(">Beta<"));
		
		clickMenu(R.id.menu_sort_by_date);
		strHtml = listHtml(R.id.SavedFormsView_New);
		assertTrue(strHtml.indexOf(dateText(5)) < strHtml.indexOf(">Alpha<"));
		assertTrue(strHtml.indexOf(">Alpha<") < strHtml.indexOf(dateText(10)) && strHtml.indexOf(dateText(10)) < strHtml.indexOf(">Beta<"));
		assertTrue(strHtml.indexOf(">Beta<") < strHtml.indexOf(dateText(12)) && strHtml.indexOf(dateText(12)) < strHtml.indexOf(">Gamma<"));
		
		// Sorting by category and then reversing the order puts Service before Sales, while the
		// titles inside Sales stay A-to-Z.
		clickMenu(R.id.menu_sort_by_category);
		clickMenu(R.id.menu_sort_order);
		strHtml = listHtml(R.id.SavedFormsView_New);
		assertTrue(strHtml.indexOf(">Service<") < strHtml.indexOf(">Beta<") && strHtml.indexOf(">Beta<") < strHtml.indexOf(">Sales<"));
		assertTrue(strHtml.indexOf(">Sales<") < strHtml.indexOf(">Alpha<") && strHtml.indexOf(">Alpha<") < strHtml.indexOf(">Gamma<"));
		
		// After a restart the same grouping and order come back, so the choice is stored.
		restart();
		clickMenu(R.id.menu_saved_forms);
		assertEquals(strHtml, listHtml(R.id.SavedFormsView_New));
		tapListItem((WebView) activity.findViewById(R.id.SavedFormsView_New), "Gamma");
		assertEquals("Gamma", formView().getFormData().getTitle());
	}
	
	@Test
	public void savedFormsDialogOpensAndDeletesFormsAndDateGroups()
	{
		launch();
		addForm("Beta", REPORT_UUID, 10, 0);
		addForm("Alpha", INVOICE_UUID, 5, 0);
		addForm("Gamma", INVOICE_UUID, 5, 0);
		startNewForm("Invoice");
		clickMenu(R.id.menu_saved_forms);
		Dialog dialog = latestDialog();
		ListView byTitle = (ListView) dialog.findViewById(R.id.FormsListViewByTitle);
		// The dialog's title tab lists the forms without headers.
		assertEquals("Alpha|Beta|Gamma|", rows(byTitle));
		
		// Clicking a row closes the dialog and opens that form; row 1 is Beta.
		clickRow(byTitle, 1);
		assertFalse(dialog.isShowing());
		assertEquals("Beta", formView().getFormData().getTitle());
		
		// Edit shows the delete buttons; a form goes after a question
		clickMenu(R.id.menu_saved_forms);
		dialog.findViewById(R.id.dialog_edit_button).performClick();
		View row = byTitle.getAdapter().getView(0, null, byTitle);
		assertEquals(View.VISIBLE, row.findViewById(R.id.dialog_delete_button).getVisibility());
		row.findViewById(R.id.dialog_delete_button).performClick();
		assertEquals(activity.getString(R.string.STR_QUESTION_DELETE_FORM), alertMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Alpha is gone from the adapter after Yes.
		assertEquals("Beta|Gamma|", rows(byTitle));
		
		// the forms of a date go together
		((TabHost) dialog.findViewById(R.id.tabhost)).setCurrentTab(1);
		ListView byDate = (ListView) dialog.findViewById(R.id.FormsListViewByDate);
		// No form was changed, so each form is filed under its creation day: Gamma on the 5th,
		// Beta on the 10th.
		assertEquals(dateText(5) + "|Gamma|" + dateText(10) + "|Beta|", rows(byDate));
		// The delete button of a date header removes every form of that date, after its own
		// question.
		byDate.getAdapter().getView(0, null, byDate).findViewById(R.id.dialog_delete_button).performClick();
		assertEquals(activity.getString(R.string.STR_QUESTION_DELETE_FORMS_GROUP), alertMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(dateText(10) + "|Beta|", rows(byDate));
	}
}
