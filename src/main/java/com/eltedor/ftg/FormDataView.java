package com.eltedor.ftg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one client form: the template page with the company info and the form's values put in.
 * The page gives its data back through the JavaScript interface, and asks for images and contacts
 * with F2G_callback:// commands.
 */
public class FormDataView extends WebView
{
	public interface GetFormDataHandler {
		public void processGetFormData(String strData);
	}
	
	final class FormJavaScriptInterface
	{
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void returnFormData(final String strData)
		{
			// called off the UI thread, so the data goes through the handler
			if (m_handler != null) {
				m_handler.post(new Runnable() {
					public void run() {
						processJsReturnFormData(strData);
					}
				});
			}
		}
	}
	
	private class WebViewEventsHandler extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			int nPos = url.indexOf(F2G_CALLBACK_PROTOCOL);
			if (nPos != -1)
			{
				processJavaScriptCallback(url.substring(nPos + F2G_CALLBACK_PROTOCOL.length()));
				return true;
			}
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			processOnPageFinished();
		}
	}
	
	private class WebChromeClientHandler extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			if (message.startsWith(F2G_CALLBACK_PROTOCOL)) {
				processJavaScriptCallback(message.substring(F2G_CALLBACK_PROTOCOL.length()));
				result.confirm();
				return true;
			}
			return false;
		}
	}
	
	// activity requests of the form page
	static final int REQUEST_INSERT_IMAGE = 2;
	static final int REQUEST_CHOOSE_CONTACT = 4;
	
	final private String F2G_CALLBACK_PROTOCOL = "F2G_callback://";
	final private String F2G_CALLBACK_INSERT_IMAGE = "F2G_insert_image";
	final private String F2G_CALLBACK_INSERT_CONTACT = "F2G_insert_contact";
	// ends a javascript: command by handing the page's data to the interface
	final private String JS_RETURN_FORM_DATA = "var dataForm = f2g_getFormData();window.interface.returnFormData(dataForm); \n })()";
	
	private FormData m_cFormData;
	private boolean m_bNewForm;
	private boolean m_bSetData;
	private String m_originalData;
	private String m_commandParamValue;
	// control id and number of each auto counter of a new form
	private HashMap<String, String> m_mapAutoCounters = new HashMap<String, String>();
	private FormRulesUtil m_cRulesUtil = new FormRulesUtil();
	private Handler m_handler;
	private GetFormDataHandler m_getFormDataHandler;
	
	public FormDataView(Context context)
	{
		super(context);
		initView();
	}
	
	public FormDataView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}
	
	// PUBLIC methods
	public void showForm(FormData cFormData, boolean bNewForm)
	{
		m_cFormData = cFormData;
		m_bNewForm = bNewForm;
		m_bSetData = true;
		m_originalData = "";
		findAutoCounterValues();
		loadDataWithBaseURL(findBaseUrlString(), createFormHtml(m_cFormData), "text/html", "", null);
		getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}
	
	public FormData getFormData()
	{
		return m_cFormData;
	}
	
	public boolean isNewForm()
	{
		return m_bNewForm;
	}
	
	/**
	 * The template page with the company info (when it is used) and the form's values in it.
	 */
	static String createFormHtml(FormData cFormData)
	{
		String strTemplateFileName = Forms2Go.g_cFormsManager.getFormTemplateFileName(cFormData.getTemplateUUID());
		StringBuilder sbHtml = new StringBuilder(Forms2Go.g_cFormsManager.readFormLayoutHtml(strTemplateFileName));
		HtmlUtil cHtmlUtil = new HtmlUtil();
		if (Forms2Go.g_cCompanyInfo.getUseCompanyInfo())
		{
			cHtmlUtil.insertRuleCommandsInsideHtml(new FormRulesUtil().parseRules(cFormData.getTemplateUUID()), sbHtml);
		}
		cHtmlUtil.insertFormDataInsideHtml(cFormData, sbHtml);
		return sbHtml.toString();
	}
	
	/**
	 * Runs the page's before-save functions, then takes the page's data into the form data.
	 */
	public void readFormData(final CallbackInterface callbackExternal)
	{
		StringBuilder sb = new StringBuilder("javascript:(function() { \n");
		for (FormRulesCommandInfo cRule : m_cRulesUtil.findBeforeSaveDataRules(m_cFormData.getTemplateUUID()))
		{
			sb.append(cRule.value + "; ");
		}
		sb.append(JS_RETURN_FORM_DATA);
		m_getFormDataHandler = new GetFormDataHandler() {
			public void processGetFormData(String strData)
			{
				m_cFormData.setData(strData);
				callbackExternal.continueExecution();
			}
		};
		loadUrl(sb.toString());
	}
	
	/**
	 * Stores the page's data: a new form is inserted (and its auto counters advanced), a saved one
	 * updated. The user is told, and a stored form shows in the saved forms screen.
	 */
	public void saveForm()
	{
		readFormData(new CallbackInterface() {
			public void continueExecution()
			{
				boolean bSaved;
				if (m_bNewForm)
				{
					bSaved = Forms2Go.g_db.insertClientFormData(m_cFormData);
					if (bSaved)
					{
						storeAutoCounterValues();
						m_bNewForm = false;
					}
				}
				else
				{
					bSaved = Forms2Go.g_db.updateClientFormData(m_cFormData);
				}
				
				if (bSaved)
				{
					m_originalData = m_cFormData.getData();
					Forms2Go.g_cActivity.showMessageBox(R.string.app_name, R.string.MSG_FORM_SAVED, R.string.DIALOG_BUTTON_OK);
					Forms2Go.g_cActivity.switchView(Forms2Go.VIEW_SAVED_FORMS);
				}
				else
				{
					Forms2Go.g_cActivity.showMessageBox(R.string.app_name, R.string.MSG_FORM_SAVE_FAILED, R.string.DIALOG_BUTTON_OK);
				}
			}
		});
	}
	
	/**
	 * callbackExternal runs when the page is as it was shown, or when the user agrees to drop the
	 * changes.
	 */
	public void cancelForm(final CallbackInterface callbackExternal)
	{
		m_getFormDataHandler = new GetFormDataHandler() {
			public void processGetFormData(String strData)
			{
				if (strData != null && !strData.equals(m_originalData))
				{
					Forms2Go.g_cActivity.askQuestion(R.string.app_name, R.string.STR_QUESTION_CANCEL_FORM,
						R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO, new Forms2Go.AskQuestionHandler() {
							public void processPositiveResponse()
							{
								callbackExternal.continueExecution();
							}
							
							public void processNegativeResponse()
							{
							}
						});
				}
				else
				{
					callbackExternal.continueExecution();
				}
			}
		};
		loadUrl("javascript:(function() { \n" + JS_RETURN_FORM_DATA);
	}
	
	// Puts the gallery image picked for the page's insert-image command into the page
	public void insertImageData(Intent data)
	{
		try
		{
			Bitmap bitmap;
			try (Cursor cursor = Forms2Go.g_cActivity.getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null))
			{
				cursor.moveToFirst();
				bitmap = BitmapFactory.decodeFile(cursor.getString(0));
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			String strImageAspect = String.valueOf(((float) bitmap.getWidth()) / bitmap.getHeight());
			
			// the command's param is "elementId" or "elementId;callbackFunction"
			String[] arrayParams = m_commandParamValue.split(";", 2);
			loadUrl(TemplateEditView.createJsInsertImageCommand("data:image/jpg;base64," + Base64Util.encodeBytes(bos.toByteArray()),
					PdfPreviewDialog.toJsString(arrayParams[0]), arrayParams.length > 1 ? arrayParams[1] : "", strImageAspect));
		}
		catch (Exception e)
		{
		}
	}
	
	// Puts the details of the chosen contact into the page
	public void insertContactData(Intent data)
	{
		ContactsUtil cContactsUtil = new ContactsUtil();
		cContactsUtil.extractContactInfo(data);
		String[] arrayValues = { cContactsUtil.firstName, cContactsUtil.lastName, cContactsUtil.companyName,
			cContactsUtil.phoneNumber, cContactsUtil.faxNumber, cContactsUtil.emailAddress, cContactsUtil.websiteAddress,
			cContactsUtil.streetName, cContactsUtil.cityName, cContactsUtil.stateName, cContactsUtil.zipCode, cContactsUtil.countryName };
		
		StringBuilder sb = new StringBuilder("javascript:(function() { \nf2g_setContactData(");
		for (int i = 0; i < arrayValues.length; i++)
		{
			sb.append((i > 0 ? ", '" : "'") + PdfPreviewDialog.toJsString(arrayValues[i]) + "'");
		}
		sb.append("); })()");
		loadUrl(sb.toString());
	}
	
	// PRIVATE methods
	@SuppressLint("SetJavaScriptEnabled")
	private void initView()
	{
		m_handler = new Handler();
		setWebViewClient(new WebViewEventsHandler());
		setWebChromeClient(new WebChromeClientHandler());
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		addJavascriptInterface(new FormJavaScriptInterface(), "interface");
	}
	
	private String findBaseUrlString()
	{
		try
		{
			return Forms2Go.g_cFormsManager.m_dirForms.toURL().toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * A new form's auto counters get the number after the last one kept for the template, or the
	 * starting number: the template's F2G_auto_counter_default rule, else the option's.
	 */
	private void findAutoCounterValues()
	{
		m_mapAutoCounters.clear();
		if (!m_bNewForm || !Forms2Go.g_cAppOptionsInfo.getUseAutoCounter())
			return;
		
		String strTemplateUUID = m_cFormData.getTemplateUUID();
		for (FormRulesCommandInfo cRule : m_cRulesUtil.findAutoCounterIdRules(strTemplateUUID))
		{
			String strValue = Forms2Go.g_db.readAutoCounterValue(strTemplateUUID, cRule.controlID);
			if (strValue == null)
			{
				strValue = m_cRulesUtil.findAutoCounterDefaultValue(strTemplateUUID);
				if (strValue.length() == 0)
					strValue = Forms2Go.g_cAppOptionsInfo.getAutoCounterStart();
			}
			else
			{
				try
				{
					strValue = Long.toString(Long.parseLong(strValue.trim()) + 1);
				}
				catch (NumberFormatException e)
				{
				}
			}
			m_mapAutoCounters.put(cRule.controlID, strValue);
		}
	}
	
	// The numbers a saved new form used become the last ones kept for its template
	private void storeAutoCounterValues()
	{
		String strTemplateUUID = m_cFormData.getTemplateUUID();
		for (Map.Entry<String, String> entry : m_mapAutoCounters.entrySet())
		{
			if (Forms2Go.g_db.readAutoCounterValue(strTemplateUUID, entry.getKey()) == null)
				Forms2Go.g_db.insertAutoCounterValue(strTemplateUUID, m_cFormData.getFormUUID(), entry.getKey(), entry.getValue());
			else
				Forms2Go.g_db.updateAutoCounterValue(strTemplateUUID, m_cFormData.getFormUUID(), entry.getKey(), entry.getValue());
		}
		m_mapAutoCounters.clear();
	}
	
	private void processOnPageFinished()
	{
		// only the first load of a form starts it, and its data then is the baseline for changes
		if (m_bSetData)
		{
			m_bSetData = false;
			loadUrl(createJsStartFormEdit());
			m_getFormDataHandler = new GetFormDataHandler() {
				public void processGetFormData(String strData)
				{
					m_originalData = strData;
				}
			};
			loadUrl("javascript:(function() { \n" + JS_RETURN_FORM_DATA);
		}
	}
	
	/**
	 * Sets up the page: drawing pads with their saved drawings, insert-image buttons, the auto
	 * counter numbers, the currency symbol option, then the template's after-set-data functions.
	 */
	private String createJsStartFormEdit()
	{
		String strTemplateUUID = m_cFormData.getTemplateUUID();
		StringBuilder sb = new StringBuilder("javascript:(function() { \n");
		
		ArrayList<FormElementInfo> alSignatureData = new ArrayList<FormElementInfo>();
		m_cFormData.parseData(null, null, null, null, null, alSignatureData, null);
		for (FormRulesCommandInfo cRule : m_cRulesUtil.findSignatureRules(strTemplateUUID))
		{
			String strDrawing = "";
			for (FormElementInfo cElement : alSignatureData)
			{
				if (cElement.m_strId.equals(cRule.controlID))
					strDrawing = cElement.m_strValue;
			}
			sb.append("f2g_setDrawingData('" + PdfPreviewDialog.toJsString(cRule.controlID) + "', '" + PdfPreviewDialog.toJsString(strDrawing) + "'); ");
		}
		for (FormRulesCommandInfo cRule : m_cRulesUtil.findImageRules(strTemplateUUID))
		{
			sb.append("f2g_enableInsertImage('" + PdfPreviewDialog.toJsString(cRule.controlID) + "'); ");
		}
		for (Map.Entry<String, String> entry : m_mapAutoCounters.entrySet())
		{
			sb.append("var control=document.getElementById('" + PdfPreviewDialog.toJsString(entry.getKey()) + "'); ");
			sb.append("if (control != null) { control.value='" + PdfPreviewDialog.toJsString(entry.getValue()) + "'; } ");
		}
		sb.append("\nif (typeof f2g_showCurrencySymbol == 'function') { f2g_showCurrencySymbol("
				+ Forms2Go.g_cAppOptionsInfo.getShowCurrencySymbol() + "); } \n");
		for (FormRulesCommandInfo cRule : m_cRulesUtil.findFunctionCallRules(strTemplateUUID))
		{
			sb.append(cRule.value + "; ");
		}
		sb.append(" })()");
		return sb.toString();
	}
	
	private void processJavaScriptCallback(String callbackInfo)
	{
		// "cmd=...&param=..." read as a query, which also decodes the values
		Uri uriCallback = Uri.parse("f2g://callback?" + callbackInfo);
		String strCommand = uriCallback.getQueryParameter("cmd");
		m_commandParamValue = uriCallback.getQueryParameter("param") != null ? uriCallback.getQueryParameter("param") : "";
		
		if (F2G_CALLBACK_INSERT_IMAGE.equals(strCommand))
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			Forms2Go.g_cActivity.startActivityForResult(Intent.createChooser(intent,
					Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_CHOOSE_IMAGE)), REQUEST_INSERT_IMAGE);
		}
		else if (F2G_CALLBACK_INSERT_CONTACT.equals(strCommand))
		{
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			Forms2Go.g_cActivity.startActivityForResult(Intent.createChooser(intent,
					Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_CHOOSE_CONTACT)), REQUEST_CHOOSE_CONTACT);
		}
	}
	
	private void processJsReturnFormData(String strData)
	{
		if (m_getFormDataHandler != null) {
			m_getFormDataHandler.processGetFormData(strData);
		}
	}
}
