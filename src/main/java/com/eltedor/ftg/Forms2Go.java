/*
 * Acts as the app's only activity and its hub. onCreate fills the static app-wide objects before
 * it inflates the layout, so the views and dialogs created afterwards find them set; other classes
 * reach the activity through g_cActivity for strings, message boxes and screen changes. Menu
 * items, the back key, activity results and dialog ids are routed here to the displayed screen of
 * the view flipper or to one of the dialog wrappers. Copy, export and e-mail first call
 * FormDataView.readFormData, which gets the page's data asynchronously, and run their dialog or
 * file step only in its callback, so they work on what the page shows now.
 */
package com.eltedor.ftg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's one activity. It holds the app-wide objects, the five screens of the main view
 * flipper (welcome, templates, saved forms, form, template editor), their menus and the dialogs,
 * and runs the commands that join them.
 */
public class Forms2Go extends Activity
{
	// app-wide objects
	public static Forms2Go			g_cActivity;
	public static DatabaseHelper	g_db;
	public static FormsManager		g_cFormsManager;
	public static AppOptionsInfo	g_cAppOptionsInfo;
	public static CompanyInfo		g_cCompanyInfo;
	public static PaymentHelperImpl	g_cPaymentHelper;
	public static GeoLocationUtil	g_cGeoLocationUtil;
	/**
	 * Filled in onCreate from Settings.Secure.ANDROID_ID; the empty default holds only until then.
	 */
	public static String			g_strDeviceId = "";
	public static String			g_strUserId = "";
	
	// Answer of the question asked by askQuestion
	public interface AskQuestionHandler
	{
		/**
		 * askQuestion calls exactly one of these, for the button that was clicked; a dialog
		 * dismissed any other way calls neither.
		 */
		public void processPositiveResponse();
		public void processNegativeResponse();
	}
	
	// flipper children, in the order of their ids
	static final int VIEW_WELCOME			= 0;
	static final int VIEW_TEMPLATES			= 1;
	static final int VIEW_SAVED_FORMS		= 2;
	static final int VIEW_FORM_DATA			= 3;
	static final int VIEW_TEMPLATE_EDIT		= 4;
	
	/**
	 * Both arrays are indexed by the flipper's displayed child, so each must keep one entry per
	 * view constant above, in the same order; a screen without an entry here makes
	 * onCreateOptionsMenu or the help item go out of bounds.
	 */
	private static final int[] VIEW_MENUS = { R.menu.welcome_menu, R.menu.templates_view_menu,
		R.menu.saved_forms_view_menu, R.menu.formdata_menu, R.menu.edit_template_menu };
	private static final int[] VIEW_HELP_SECTIONS = { HelpDialog.HELP_SECTION_INDEX, HelpDialog.HELP_SECTION_CHOOSE_TEMPLATE,
		HelpDialog.HELP_SECTION_SAVED_FORMS, HelpDialog.HELP_SECTION_EDIT_FORM, HelpDialog.HELP_SECTION_EDIT_TEMPLATE };
	
	// activity requests
	static final int REQUEST_COMPANY_LOGO		= 1;
	/**
	 * These codes share onActivityResult with FormDataView's 2 and 4, so all four values must stay
	 * distinct.
	 */
	static final int REQUEST_TEMPLATE_IMAGE	= 3;
	
	private static final String START_PREFS_NAME = "F2G_Start";
	private static final String START_GREETING_SHOWN = "greeting_shown";
	
	/**
	 * Looked up in the main layout in onCreate, so they are null until setContentView has run.
	 */
	private ViewFlipper				m_viewFlipper;
	private WelcomeView				m_welcomeView;
	private FormTemplatesView_New	m_formTemplatesView;
	private SavedFormsView_New		m_savedFormsView;
	private FormDataView			m_formDataView;
	private TemplateEditView		m_templateEditView;
	
	/**
	 * Each wrapper is created once in onCreate; onCreateDialog hands out their Dialog objects by
	 * id.
	 */
	private FormTemplatesDialog		m_cFormTemplatesDialog;
	private SavedFormsDialog		m_cSavedFormsDialog;
	private FormInfoDialog			m_cFormInfoDialog;
	private ManageTemplatesDialog	m_cManageTemplatesDialog;
	private SettingsDialog			m_cSettingsDialog;
	private FormExportDialog		m_cFormExportDialog;
	private FormTitleDialog			m_cFormTitleDialog;
	private TemplateInfoDialog		m_cTemplateInfoDialog;
	private HelpDialog				m_cHelpDialog;
	private GreetingDialog			m_cGreetingDialog;
	private PdfPreviewDialog		m_cPdfPreviewDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set before anything else, because other classes reach resources, message boxes and
		// switchView through this field; FormData and FormDataView do so.
		g_cActivity = this;
		g_strDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// The database is opened before the options, company info and forms manager are created,
		// and it stays open until onDestroy closes it.
		g_db = new DatabaseHelper(this);
		g_db.openDatabase();
		g_cAppOptionsInfo = new AppOptionsInfo();
		g_cAppOptionsInfo.load();
		g_cCompanyInfo = new CompanyInfo();
		g_cCompanyInfo.load();
		g_cPaymentHelper = new PaymentHelperImpl();
		g_cFormsManager = new FormsManager();
		g_cFormsManager.installForms();
		g_cGeoLocationUtil = new GeoLocationUtil();
		g_cGeoLocationUtil.start();
		
		// The layout must be set before findViewById, and each cast below needs the layout's
		// element with that id to be of that class, or it throws ClassCastException.
		setContentView(R.layout.main);
		m_viewFlipper = (ViewFlipper) findViewById(R.id.MainViewFlipper);
		m_welcomeView = (WelcomeView) findViewById(R.id.WelcomeView);
		m_formTemplatesView = (FormTemplatesView_New) findViewById(R.id.FormTemplatesView_New);
		m_savedFormsView = (SavedFormsView_New) findViewById(R.id.SavedFormsView_New);
		m_formDataView = (FormDataView) findViewById(R.id.FormDataView);
		m_templateEditView = (TemplateEditView) findViewById(R.id.TemplateEditView);
		
		m_cFormTemplatesDialog = new FormTemplatesDialog();
		m_cSavedFormsDialog = new SavedFormsDialog();
		m_cFormInfoDialog = new FormInfoDialog();
		m_cManageTemplatesDialog = new ManageTemplatesDialog();
		m_cSettingsDialog = new SettingsDialog();
		m_cFormExportDialog = new FormExportDialog();
		m_cFormTitleDialog = new FormTitleDialog();
		m_cTemplateInfoDialog = new TemplateInfoDialog();
		m_cHelpDialog = new HelpDialog();
		m_cGreetingDialog = new GreetingDialog();
		m_cPdfPreviewDialog = new PdfPreviewDialog();
		
		// template visibility and imports show in the lists once the dialog closes
		m_cManageTemplatesDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog)
			{
				refreshListView();
			}
		});
		
		// switchView also calls invalidateOptionsMenu, so the first menu built is the welcome
		// screen's.
		switchView(VIEW_WELCOME);
		
		SharedPreferences prefs = getSharedPreferences(START_PREFS_NAME, MODE_PRIVATE);
		if (!prefs.getBoolean(START_GREETING_SHOWN, false))
		{
			// The flag is committed before the dialog shows, so the greeting appears on the first
			// launch only, even when the app is closed while the greeting is still open.
			prefs.edit().putBoolean(START_GREETING_SHOWN, true).commit();
			m_cGreetingDialog.show(GreetingDialog.GREETING_VIEW_SHOW_WELCOME);
		}
		
		// A launch by a VIEW intent, such as opening a shared form file, is imported right away;
		// any other launch returns from the call without effect.
		processCommand_openAttachment(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// getIntent() still returns the old intent here, so the new one is passed on directly.
		processCommand_openAttachment(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops what onCreate started: location updates first, then the database.
		g_cGeoLocationUtil.stop();
		g_db.closeDatabase();
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each id returns its wrapper's single Dialog; an unknown id falls back to the Activity
		// default, which returns null.
		switch (id)
		{
			case 1: return m_cFormTemplatesDialog.getDialog();
			case 2: return m_cSavedFormsDialog.getDialog();
			case 3: return m_cFormInfoDialog.getDialog();
			case 4: return m_cManageTemplatesDialog.getDialog();
			case 5: return m_cSettingsDialog.getDialog();
			case 6: return m_cFormExportDialog.getDialog();
			case 7: return m_cFormTitleDialog.getDialog();
			case 8: return m_cTemplateInfoDialog.getDialog();
			case 9: return m_cHelpDialog.getDialog();
			case 10: return m_cGreetingDialog.getDialog();
			case 11: return m_cPdfPreviewDialog.getDialog();
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick is dropped here, before any handler runs.
		if (resultCode != RESULT_OK)
			return;
		
		// Routes by request code to whichever screen started the pick; the template editor and the
		// form page both insert images, so their codes must differ.
		switch (requestCode)
		{
			case REQUEST_COMPANY_LOGO:
				m_cSettingsDialog.changeCompanyLogo(data);
				break;
			case REQUEST_TEMPLATE_IMAGE:
				m_templateEditView.insertImageData(data);
				break;
			case FormDataView.REQUEST_INSERT_IMAGE:
				m_formDataView.insertImageData(data);
				break;
			case FormDataView.REQUEST_CHOOSE_CONTACT:
				m_formDataView.insertContactData(data);
				break;
		}
	}
	
	// MENUS
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is rebuilt from the displayed child each time; switchView invalidates the menu,
		// so this runs again after every screen change.
		menu.clear();
		getMenuInflater().inflate(VIEW_MENUS[m_viewFlipper.getDisplayedChild()], menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int nView = m_viewFlipper.getDisplayedChild();
		switch (item.getItemId())
		{
			// On the form screen the choice opens as a dialog over the form instead of switching
			// screens, so the form stays displayed behind it.
			case R.id.menu_create_new_form:
				if (nView == VIEW_FORM_DATA)
					m_cFormTemplatesDialog.show();
				else
					switchView(VIEW_TEMPLATES);
				return true;
			case R.id.menu_saved_forms:
				if (nView == VIEW_FORM_DATA)
					m_cSavedFormsDialog.show();
				else
					switchView(VIEW_SAVED_FORMS);
				return true;
			case R.id.menu_manage_templates:
				m_cManageTemplatesDialog.show(ManageTemplatesDialog.MTVC_ACTION_MANAGE_TEMPLATES);
				return true;
			case R.id.menu_edit_templates:
				m_cManageTemplatesDialog.show(ManageTemplatesDialog.MTVC_ACTION_EDIT_TEMPLATES);
				return true;
			case R.id.menu_settings:
				m_cSettingsDialog.show();
				return true;
			case R.id.menu_help:
				m_cHelpDialog.show(VIEW_HELP_SECTIONS[nView]);
				return true;
			case R.id.menu_exit:
				finish();
				return true;
			case R.id.menu_sort_by_title:
			case R.id.menu_sort_by_date:
			case R.id.menu_sort_by_category:
				m_savedFormsView.changeSorting(item.getItemId());
				return true;
			case R.id.menu_sort_order:
				m_savedFormsView.changeSortOrder();
				return true;
			// On the form screen Done saves the form; on any other screen it saves the template
			// and goes back to the template list once that save calls back.
			case R.id.menu_done:
				if (nView == VIEW_FORM_DATA)
					processCommand_saveForm();
				else
					m_templateEditView.saveTemplateData(new CallbackInterface() {
						public void continueExecution()
						{
							switchView(VIEW_TEMPLATES);
						}
					});
				return true;
			case R.id.menu_cancel:
				processCommand_cancel();
				return true;
			case R.id.menu_form_info:
				// Shows the FormData as it was last read or saved, without reading the page first,
				// unlike copy and export below.
				m_cFormInfoDialog.setFormData(m_formDataView.getFormData());
				m_cFormInfoDialog.show();
				return true;
			case R.id.menu_copy_form:
				// The page is read first so that the copy carries the values shown now; the dialog
				// opens only when that read returns.
				m_formDataView.readFormData(new CallbackInterface() {
					public void continueExecution()
					{
						m_cFormInfoDialog.setFormData(m_formDataView.getFormData());
						m_cFormInfoDialog.setAction(FormInfoDialog.ACTION_COPY_FORM);
						m_cFormInfoDialog.show();
					}
				});
				return true;
			case R.id.menu_save_shared:
				showFormExportDialog(FormExportDialog.ACTION_EXPORT_FORM);
				return true;
			case R.id.menu_send_email:
				showFormExportDialog(FormExportDialog.ACTION_EMAIL_FORM);
				return true;
			case R.id.menu_delete_form:
				askQuestion(R.string.app_name, R.string.STR_QUESTION_DELETE_FORM, R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO, new AskQuestionHandler() {
					public void processPositiveResponse()
					{
						// Deletes by form UUID only, then leaves the form screen for the saved
						// forms list.
						g_db.deleteClientFormData(m_formDataView.getFormData().getFormUUID());
						switchView(VIEW_SAVED_FORMS);
					}
					
					public void processNegativeResponse()
					{
					}
				});
				return true;
			case R.id.menu_delete_template:
				askQuestion(R.string.app_name, R.string.STR_QUESTION_DELETE_TEMPLATE, R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO, new AskQuestionHandler() {
					public void processPositiveResponse()
					{
						FormTemplateInfo cFormTemplateInfo = m_templateEditView.getFormTemplateInfo();
						// When canDeleteThisFormTemplate refuses, nothing is deleted and the
						// editor stays open.
						if (g_cFormsManager.canDeleteThisFormTemplate(cFormTemplateInfo))
						{
							g_cFormsManager.deleteFormTemplate(cFormTemplateInfo);
							switchView(VIEW_TEMPLATES);
						}
						else
						{
							showMessageBox(R.string.app_name, R.string.MSG_CANNOT_DELETE_FORM_TEMPLATE, R.string.DIALOG_BUTTON_CLOSE);
						}
					}
					
					public void processNegativeResponse()
					{
					}
				});
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back on the form screen takes the same cancel path as the menu, which may ask before
		// changes are dropped; on any other screen the default finishes the activity.
		if (m_viewFlipper.getDisplayedChild() == VIEW_FORM_DATA)
			processCommand_cancel();
		else
			super.onBackPressed();
	}
	
	// HELPERS called by the views and dialogs
	public String getResourceString(int nResId)
	{
		return getString(nResId);
	}
	
	public String getAppTitle()
	{
		return getResourceString(R.string.app_name);
	}
	
	public void showMessageBox(int nTitleId, int nMessageId, int nButtonId)
	{
		showMessageBox(nTitleId, getResourceString(nMessageId), nButtonId);
	}
	
	public void showMessageBox(int nTitleId, String strMessage, int nButtonId)
	{
		// The button only closes the dialog and calls nothing back, so the caller goes on at once
		// without waiting for the user.
		new AlertDialog.Builder(this)
			.setTitle(nTitleId)
			.setMessage(strMessage)
			.setPositiveButton(nButtonId, null)
			.show();
	}
	
	public void askQuestion(int nTitleId, int nQuestionId, int nPositiveId, int nNegativeId, AskQuestionHandler handler)
	{
		askQuestion(getResourceString(nTitleId), getResourceString(nQuestionId), getResourceString(nPositiveId), getResourceString(nNegativeId), handler);
	}
	
	public void askQuestion(String strTitle, String strQuestion, String strPositive, String strNegative, final AskQuestionHandler handler)
	{
		new AlertDialog.Builder(this)
			.setTitle(strTitle)
			.setMessage(strQuestion)
			.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					handler.processPositiveResponse();
				}
			})
			.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					handler.processNegativeResponse();
				}
			})
			.show();
	}
	
	public void showNotification(int nMessageId)
	{
		Toast.makeText(this, nMessageId, Toast.LENGTH_SHORT).show();
	}
	
	public void openUrl(String strUrl)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
	}
	
	public void switchView(int nView)
	{
		// The child is shown first and only the list screens are refreshed here; the form and
		// template editor screens are filled by their callers, through showForm or showTemplate,
		// after this call.
		m_viewFlipper.setDisplayedChild(nView);
		switch (nView)
		{
			case VIEW_WELCOME:
				m_welcomeView.show();
				break;
			case VIEW_TEMPLATES:
				m_formTemplatesView.show();
				break;
			case VIEW_SAVED_FORMS:
				m_savedFormsView.show();
				break;
		}
		invalidateOptionsMenu();
	}
	
	public void refreshListView()
	{
		int nView = m_viewFlipper.getDisplayedChild();
		// Only the two list screens are redrawn; on any other screen this does nothing, so a form
		// being edited is not reloaded.
		if (nView == VIEW_TEMPLATES || nView == VIEW_SAVED_FORMS)
			switchView(nView);
	}
	
	public TemplateInfoDialog getTemplateInfoDialog()
	{
		return m_cTemplateInfoDialog;
	}
	
	public void manageSettingsPurchases()
	{
		m_cSettingsDialog.showPurchasePage();
	}
	
	// COMMANDS
	public void processCommand_createClientForm(FormTemplateInfo cFormTemplateInfo)
	{
		// A new form gets a fresh UUID and the template's display name as its title, and no data
		// yet; showForm with true marks it new, so saving asks for a title and inserts it.
		FormData cFormData = new FormData();
		cFormData.setFormUUID(MiscUtil.createUUID());
		cFormData.setTemplateUUID(cFormTemplateInfo.getUUID());
		cFormData.setTitle(cFormTemplateInfo.getDisplayName());
		switchView(VIEW_FORM_DATA);
		m_formDataView.showForm(cFormData, true);
	}
	
	public void processCommand_openSavedForm(FormData cFormData)
	{
		// The form is read again from the database by its UUID, so the argument only needs that
		// UUID; when no row is found the current screen stays as it is.
		FormData cSavedFormData = g_db.readClientFormData(cFormData.getFormUUID());
		if (cSavedFormData != null)
		{
			switchView(VIEW_FORM_DATA);
			m_formDataView.showForm(cSavedFormData, false);
		}
	}
	
	public void showEditTemplateView(String strTemplateUUID)
	{
		switchView(VIEW_TEMPLATE_EDIT);
		m_templateEditView.showTemplate(g_db.readFormTemplateInfo(strTemplateUUID));
		m_templateEditView.requestFocus();
	}
	
	public void copyForm(FormData cFormData, String strTitle)
	{
		// The copy takes the client, template, data and notes but is given no dates or location
		// here, and it is stored before the user is asked whether to open it.
		final FormData cFormDataCopy = new FormData();
		cFormDataCopy.setFormUUID(MiscUtil.createUUID());
		cFormDataCopy.setClientUUID(cFormData.getClientUUID());
		cFormDataCopy.setTemplateUUID(cFormData.getTemplateUUID());
		cFormDataCopy.setTitle(strTitle);
		cFormDataCopy.setData(cFormData.getData());
		cFormDataCopy.setNotes(cFormData.getNotes());
		if (!g_db.insertClientFormData(cFormDataCopy))
		{
			showMessageBox(R.string.app_name, R.string.MSG_FORM_COPY_FAILED, R.string.DIALOG_BUTTON_OK);
			return;
		}
		
		askQuestion(R.string.app_name, R.string.STR_QUESTION_OPEN_COPIED_FORM, R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO, new AskQuestionHandler() {
			public void processPositiveResponse()
			{
				// Opening reads the copy back from the database by its new UUID.
				processCommand_openSavedForm(cFormDataCopy);
			}
			
			public void processNegativeResponse()
			{
			}
		});
	}
	
	/**
	 * Writes the open form as a file of the export type into the app's external folder and tells
	 * the user where it went.
	 */
	public void exportForm(int nType, String strFileName)
	{
		final File fileExport = new File(g_cFormsManager.getAppExternalDirectory(), strFileName);
		createExportFile(nType, fileExport, new CallbackInterface() {
			public void continueExecution()
			{
				// Runs only from createExportFile's callback; for a PDF the preview dialog holds
				// that callback.
				showMessageBox(R.string.app_name, getResourceString(R.string.MSG_FORM_SAVED_2) + "\n" + fileExport.getPath(), R.string.DIALOG_BUTTON_OK);
			}
		});
	}
	
	/**
	 * Writes the open form as a file of the export type into the cache folder and sends it by
	 * e-mail, to the recipients of the settings and of the form's e-mail recipient controls.
	 */
	public void emailForm(int nType, String strFileName)
	{
		final File fileEmail = new File(g_cFormsManager.getCacheDirectory(), strFileName);
		// Taken now, since the recipients are read from this object's data only when the mail is
		// built after the export.
		final FormData cFormData = m_formDataView.getFormData();
		createExportFile(nType, fileEmail, new CallbackInterface() {
			public void continueExecution()
			{
				new EmailUtil() {
					@Override
					String[] getEmailRecipients()
					{
						ArrayList<String> alRecipients = new ArrayList<String>();
						// Addresses from the settings come first; a null result adds none.
						if (super.getEmailRecipients() != null)
							alRecipients.addAll(Arrays.asList(super.getEmailRecipients()));
						
						ArrayList<FormElementInfo> alTextData = new ArrayList<FormElementInfo>();
						// Only text controls are parsed, and recipient controls are looked up
						// among them by id.
						cFormData.parseData(alTextData, null, null, null, null, null, null);
						for (FormRulesCommandInfo cRule : new FormRulesUtil().findEmailRecipientRules(cFormData.getTemplateUUID()))
						{
							for (FormElementInfo cElement : alTextData)
							{
								// Stored text values are escaped, so each one is unescaped before
								// it is checked; an empty value adds no recipient.
								String strRecipient = HtmlUtil.stringByReplacingPercentEscapesUsingEncoding(cElement.m_strValue, "UTF-8");
								if (cElement.m_strId.equals(cRule.controlID) && strRecipient.length() > 0)
									alRecipients.add(strRecipient);
							}
						}
						// The list is not deduplicated: an address that matches several times, or
						// repeats one from the settings, is added each time.
						return alRecipients.toArray(new String[0]);
					}
				}.sendEmail(fileEmail);
			}
		});
	}
	
	// PRIVATE
	private void showFormExportDialog(final int nAction)
	{
		// Export and e-mail read the page first, so the file holds what is on screen even when the
		// form is not saved.
		m_formDataView.readFormData(new CallbackInterface() {
			public void continueExecution()
			{
				m_cFormExportDialog.setFormData(m_formDataView.getFormData());
				m_cFormExportDialog.setAction(nAction);
				m_cFormExportDialog.show();
			}
		});
	}
	
	// A new form asks for its title before it is saved
	private void processCommand_saveForm()
	{
		// A saved form is updated without a title prompt; a new one is saved only from
		// FormTitleDialog's success callback, so closing that dialog in another way leaves the
		// form unsaved.
		if (!m_formDataView.isNewForm())
		{
			m_formDataView.saveForm();
			return;
		}
		m_cFormTitleDialog.setFormData(m_formDataView.getFormData());
		m_cFormTitleDialog.setSuccessCallback(new CallbackInterface() {
			public void continueExecution()
			{
				m_formDataView.saveForm();
			}
		});
		m_cFormTitleDialog.show();
	}
	
	// Leaves the form (for the list it came from) or the template editor
	private void processCommand_cancel()
	{
		// The template editor's cancelTemplate decides for itself whether to ask; on the form
		// screen cancelForm compares the page with its data as it was loaded.
		if (m_viewFlipper.getDisplayedChild() == VIEW_TEMPLATE_EDIT)
		{
			m_templateEditView.cancelTemplate(new CallbackInterface() {
				public void continueExecution()
				{
					switchView(VIEW_TEMPLATES);
				}
			});
			return;
		}
		m_formDataView.cancelForm(new CallbackInterface() {
			public void continueExecution()
			{
				// isNewForm is read when the callback runs, so a form saved since it was opened is
				// no longer new and returns to the saved forms list.
				switchView(m_formDataView.isNewForm() ? VIEW_TEMPLATES : VIEW_SAVED_FORMS);
			}
		});
	}
	
	/**
	 * Writes the export file and runs callbackDone once it is there. A PDF is written from the
	 * preview, when the user saves it there.
	 */
	private void createExportFile(int nType, File file, CallbackInterface callbackDone)
	{
		FormData cFormData = m_formDataView.getFormData();
		boolean bWritten;
		// Type numbers match FormData's extension table: 4 is PDF, 6 is the .f2gx package, and
		// every other value, 2 and out-of-range ones included, goes to createExportText.
		switch (nType)
		{
			case 4:
				MiscUtil.NCBoolean cLandscape = new MiscUtil.NCBoolean();
				new FormRulesUtil().findFormOrientationRule(cFormData.getTemplateUUID(), cLandscape);
				// The preview takes the orientation, file and callback through its fields, so they
				// must be set before show; the method returns here, skipping the write check below
				// and leaving the callback to the preview.
				m_cPdfPreviewDialog.pageOrientation = cLandscape.m_bData ? PDFUtil.PdfPageOrientation.PDF_PAGE_ORIENTATION_LANDSCAPE
						: PDFUtil.PdfPageOrientation.PDF_PAGE_ORIENTATION_PORTRAIT;
				m_cPdfPreviewDialog.m_filePdf = file;
				m_cPdfPreviewDialog.m_callbackSaved = callbackDone;
				m_cPdfPreviewDialog.show(cFormData);
				return;
			case 6:
				bWritten = g_cFormsManager.exportF2GXdata(cFormData, file.getParentFile(), file.getName());
				break;
			default:
				// getBytes() uses the platform default charset, which is UTF-8 on Android.
				bWritten = FileUtil.saveDataIntoFile(file.getPath(), createExportText(nType, cFormData).getBytes());
				break;
		}
		
		// A failed write shows the save-failed message and skips the callback, so no file location
		// or mail follows.
		if (bWritten)
			callbackDone.continueExecution();
		else
			showMessageBox(R.string.app_name, R.string.MSG_FORM_SAVE_FAILED, R.string.DIALOG_BUTTON_OK);
	}
	
	// The text of an HTML (2), XML (3) or CSV (5) export file
	private String createExportText(int nType, FormData cFormData)
	{
		// The XML export is the same text as a form data file, so parseFormFile can read it back.
		if (nType == 3)
			return cFormData.getFullFormData();
		
		if (nType == 5)
		{
			// one row per control: its id (with the option index of a select) and its value
			ArrayList<FormElementInfo> alTextData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alCheckboxData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alRadioButtonData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alTextareaData = new ArrayList<FormElementInfo>();
			ArrayList<FormElementInfo> alSelectData = new ArrayList<FormElementInfo>();
			cFormData.parseData(alTextData, alCheckboxData, alRadioButtonData, alTextareaData, alSelectData, null, null);
			StringBuilder sbCsv = new StringBuilder();
			for (ArrayList<FormElementInfo> alData : Arrays.asList(alTextData, alCheckboxData, alRadioButtonData, alTextareaData, alSelectData))
			{
				for (FormElementInfo cElement : alData)
				{
					// A select option gets its index in brackets, so id colour with subid 2 and
					// value true gives the row "colour","true" as "colour[2]","true"; quotes
					// inside are doubled, so a"b is written "a""b". Signatures and images are left
					// out, as their lists are null.
					String strId = cElement.m_strId + (cElement.m_strSubId.length() > 0 ? "[" + cElement.m_strSubId + "]" : "");
					sbCsv.append("\"" + strId.replace("\"", "\"\"") + "\",\"" + HtmlUtil.stringByReplacingPercentEscapesUsingEncoding(cElement.m_strValue, "UTF-8").replace("\"", "\"\"") + "\"\r\n");
				}
			}
			return sbCsv.toString();
		}
		
		// Pure HTML exports the page with the values already put in; otherwise the untouched
		// template gets a script that fills it in when it is opened.
		if (g_cAppOptionsInfo.getExportPureHtml())
			return FormDataView.createFormHtml(cFormData);
		
		// the template page with a script that sets the values as the preview does
		String strHtml = g_cFormsManager.readFormLayoutHtml(g_cFormsManager.getFormTemplateFileName(cFormData.getTemplateUUID()));
		// The script goes before the last </body>, matched without case; a page without one gets
		// the script at its end.
		int nPos = strHtml.toLowerCase().lastIndexOf("</body>");
		if (nPos == -1)
			nPos = strHtml.length();
		return strHtml.substring(0, nPos) + "<script>\nwindow.addEventListener('load', function() {\n"
				+ m_cPdfPreviewDialog.createExportScript(cFormData) + "\n});\n</script>\n" + strHtml.substring(nPos);
	}
	
	/**
	 * A shared form (.f2gx) opened with the app: its template and data are imported, and the
	 * message the import sets is shown.
	 */
	private void processCommand_openAttachment(Intent intent)
	{
		// Only VIEW intents carrying data are imports; anything else, such as a launcher start,
		// returns without a message.
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null)
			return;
		
		MiscUtil.NCString cMessage = new MiscUtil.NCString();
		// The failure text is the default: the import replaces it when it sets a message, and any
		// exception keeps it.
		cMessage.m_strData = getResourceString(R.string.MSG_FAILED_OPEN_ATTACHMENT);
		try
		{
			// The stream is copied to a fixed cache file because the import takes a folder and a
			// file name, not a stream; each new attachment overwrites the previous one.
			File fileAttachment = new File(g_cFormsManager.getCacheDirectory(), "attachment." + FormsManager.EXT_FORM_EXCHANGE_FILE);
			try (InputStream input = getContentResolver().openInputStream(intent.getData());
				FileOutputStream out = new FileOutputStream(fileAttachment))
			{
				byte[] buffer = new byte[8192];
				int nRead;
				while ((nRead = input.read(buffer)) != -1)
				{
					out.write(buffer, 0, nRead);
				}
			}
			g_cFormsManager.importFormPackageFileAndData(fileAttachment.getParentFile(), fileAttachment.getName(), cMessage);
			// Deleted only when the import did not throw; after an exception the file stays until
			// the next attachment overwrites it.
			fileAttachment.delete();
		}
		catch (Exception e)
		{
		}
		
		// The message shows whether or not the import worked, and then a list screen, if one is
		// displayed, is redrawn so the imported template and form appear.
		showMessageBox(R.string.app_name, cMessage.m_strData, R.string.DIALOG_BUTTON_OK);
		refreshListView();
	}
}
