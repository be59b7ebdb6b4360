package com.eltedor.ftg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;

/**
 * The WebView that hosts one template at a time; each showTemplate call resets its per-template
 * state.
 */
public class TemplateEditView extends WebView 
{
	/**
	 * Receives the string returned by the page's f2g_getTemplateData, once the bridge call comes
	 * back.
	 */
	public interface GetTemplateDataHandler {
		public void processGetTemplateData(String formData);
	}
	
	/**
	 * Registered under the name "interface", so page script reaches it as window.interface.
	 */
	final class FormJavaScriptInterface 
	{
	      @SuppressWarnings("unused")
	      @JavascriptInterface
	      public void returnTemplateData(final String strData)
	      {
	    	  // WebView calls bridge methods on its own background thread. Posting to m_handler,
	    	  // which was created when the view was built, moves processing onto that thread.
	    	  if (m_handler != null) {
	    		  m_handler.post(new Runnable() {
				          public void run() {
				        	  processJsReturnTemplateData(strData);
				          }
	    		  });
	    	  }
	      }
	      
	      @SuppressWarnings("unused")
	      public void getPageHtml(final String strData)
	      {
	    	  return;
	      }
	 }
	
	/**
	 * Catches callback URLs before navigation, and starts template setup once a page has loaded.
	 */
	private class WebViewEventsHandler extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean bReturn = false;
			
			// The prefix may appear anywhere in the URL. The text after it is the
			// "cmd=...&param=..." payload, and returning true stops WebView from navigating to it.
			int nPos = url.indexOf(F2G_CALLBACK_PROTOCOL);
			if (nPos != -1)
			{
				String callbackInfo = url.substring(nPos + F2G_CALLBACK_PROTOCOL.length());
				processJavaScriptCallback(callbackInfo);
				bReturn = true;
			}
			
			return bReturn;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
		}
		
		/**
		 * Runs after each page load, including the blank page from clearWebView;
		 * processOnPageFinished acts only when m_bSetData is set.
		 */
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			processOnPageFinished();
		}
	}
	
	/**
	 * A second callback channel: the page may call alert() with a message that starts with the
	 * callback prefix.
	 */
	private class WebChromeClientHandler extends WebChromeClient 
	{
		@Override
	    public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
		{
			// Returning false lets WebView handle any other alert in its default way.
			boolean bReturn = false;
			
			if (message.startsWith(F2G_CALLBACK_PROTOCOL)) {
				processJavaScriptCallback(message.substring(F2G_CALLBACK_PROTOCOL.length()));
				// the alert is answered, so the page's script goes on
				result.confirm();
				bReturn = true;
			}
				
			return bReturn;
		}
	}
	
	/**
	 * Values for m_afterLoadAction; processOnPageFinished resets the second back to the first.
	 */
	private static final int AFTER_LOAD_DO_NOTHING = 0; 
	private static final int AFTER_LOAD_SAVE_IMAGE_CLOSE = 1; 
	
	/**
	 * Shared by both callback channels and matched case-sensitively. In a URL it may appear at any
	 * position; in an alert message it must come first.
	 */
	final private String F2G_CALLBACK_PROTOCOL = "F2G_callback://"; 
	final private String F2G_CALLBACK_COMMAND_TAG = "cmd="; 
	final private String F2G_CALLBACK_PARAM_TAG = "param="; 
	final private String F2G_CALLBACK_SEPARATOR_TAG = "&"; 
	/**
	 * The only command processJavaScriptCallback acts on; any other cmd value is ignored.
	 */
	final private String F2G_CALLBACK_INSERT_IMAGE = "F2G_insert_image"; 
	
	/**
	 * Set by showTemplate and changed in place by correctFormTemplateInfo, so after correction it
	 * holds the new identity of a copy.
	 */
	private FormTemplateInfo m_cFormTemplateInfo;
	private String m_strFormHtml;
	
	/**
	 * One-shot flag: showTemplate sets it so the next finished load starts editing and captures
	 * the baseline, and processOnPageFinished then clears it.
	 */
	boolean m_bSetData;
	/**
	 * Set when correctFormTemplateInfo gives a built-in or imported template a new identity.
	 */
	boolean m_bTemplateInfoChanged;
	boolean m_bTemplateTitleChanged;
	
	/**
	 * UUID from before correction. The layout HTML and the thumbnail are still read from this
	 * template's files when saving.
	 */
	String m_originalUUID;
	/**
	 * Baseline page data, captured after the first load; it stays "" until that reply arrives.
	 */
	String m_originalData;
	/**
	 * Once correctFormTemplateInfo has run, this is true, so performSaveTemplateData takes the
	 * branch that rewrites the HTML file.
	 */
	boolean m_bNewTemplate;
	/**
	 * False only for a fresh copy of a built-in or imported template, which has no database row
	 * under its new UUID yet.
	 */
	boolean m_bExistedInDatabase;
	
	boolean m_bEditMode;
	
	boolean m_bRollbackNeeded;
	String m_rollbackFileName;
	
	/**
	 * Bound to the looper of the thread that built the view; bridge replies are posted through it.
	 */
	private Handler m_handler;
	/**
	 * Only one request can be pending. Each getTemplateData call replaces this, so every later
	 * reply goes to the latest caller.
	 */
	private GetTemplateDataHandler m_getTemplateDataHandler;
	
	int m_afterLoadAction;
	
	/**
	 * Makes correction happen once per showTemplate; initData clears it.
	 */
	boolean m_bFormTemplateInfoCorrected;
	
	/**
	 * The "elementId;callbackFunction" parameter of the last image request, read when the picked
	 * image comes back.
	 */
	private String m_commandParamValue;
	
    public TemplateEditView(Context context) 
    {
        super(context);
        initView(context); 
    }

    public TemplateEditView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initView(context); 
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
	    // Only the key-up of Back is taken over, and returning true consumes it; every other key
	    // event goes to WebView as usual.
	    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && 
	    	(event.getAction() == KeyEvent.ACTION_UP)) 
	    {
	        return processBackKey();
	    }
	
	    return super.dispatchKeyEvent(event);
	}
    
    // PUBLIC methods
    public void showTemplate(FormTemplateInfo cFormTemplateInfo)
    {
    	// Order matters. The HTML is read while the info still has the original UUID, and
    	// correction runs after that because it may replace the UUID. The page itself finishes
    	// loading later, and that is when processOnPageFinished runs. Any exception here is
    	// swallowed, leaving whatever state was set so far.
    	try
    	{
    		initData();
    		
    		m_cFormTemplateInfo = cFormTemplateInfo;
    		m_bSetData = true;
    		
    		setInitialZoomLevel();
    		
    		// Reads the file of the original UUID; for a built-in or imported template, this must
    		// happen before correctFormTemplateInfo assigns a new one.
    		performLoadFormHtml();
    		
    		processBuildView();
    		correctFormTemplateInfo();
    		
    		// The purchase prompt does not block editing; its second button does nothing.
    		if (!canUseEditedTemplates())
    		{
    			askToMakePurchase(0);
    		}
    	} 
    	catch (Exception e)
    	{
    		
    	}
    }

    /**
     * Saving waits for the info dialog's success callback. performSaveTemplateData only writes
     * once the page returns its data, so callbackExternal can run before the file is written. The
     * list shown is built again once the template is stored.
     */
    public void saveTemplateData(final CallbackInterface callbackExternal)
    {
	    	Forms2Go.g_cActivity.getTemplateInfoDialog().setTemplateInfo(m_cFormTemplateInfo);
	    	
	    	Forms2Go.g_cActivity.getTemplateInfoDialog().setSuccessCallback(new CallbackInterface() {
				@Override
				public void continueExecution() 
				{
					performSaveTemplateData();
					
	        		if (callbackExternal != null) {
	        			callbackExternal.continueExecution();
	        		}
				}
	    	});
	    	
	    	Forms2Go.g_cActivity.getTemplateInfoDialog().show();
    }
    
    public void cancelTemplate(final CallbackInterface callbackExternal)
    {
    	// The answer comes asynchronously. If the data differs from the baseline the user is asked
    	// first; otherwise the callback runs at once.
    	getTemplateData(new GetTemplateDataHandler() {
 		   public void processGetTemplateData(String strData) 
 		   {
 			  if (wasTemplateDataChanged(m_originalData, strData))
 			  {
	 			  Forms2Go.g_cActivity.askQuestion(R.string.app_name,
	 			      R.string.STR_QUESTION_CANCEL_TEMPLATE, R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO,
	 			      new Forms2Go.AskQuestionHandler() 
	 			      {
			 		       public void processPositiveResponse() 
			 		       {
			 		    	  if (callbackExternal != null) {
			 		    		  callbackExternal.continueExecution();
			 		    	  }
			 		       }
	
			 		       // Choosing No leaves the editor open with the edits kept.
			 		       public void processNegativeResponse() 
			 		       {
					       }
			 		   });
 			  }
 			  else
 			  {
	    		  if (callbackExternal != null) {
	    			  callbackExternal.continueExecution();
	    		  }
 			  }
 		   }
 	    });
    }
    
    /**
     * After showTemplate this is the corrected info, so a copy of a built-in template already has
     * its new UUID and "My " name.
     */
    public FormTemplateInfo getFormTemplateInfo()
    {
    	return m_cFormTemplateInfo;
    }
    
    /**
     * Expects the result Intent of an image pick, such as the one from the chooser that
     * insertImage starts.
     */
    public void insertImageData(Intent data)
    {
    	performInsertImageData(data);
    }
    
    // PRIVATE methods
    private void initView(Context context) 
    {
    	// initData runs again in showTemplate; here it gives the fields defined values before any
    	// template is shown.
    	initData();
    	
    	m_handler = new Handler();
    	m_getTemplateDataHandler = null;
    	
        setWebViewClient(new WebViewEventsHandler());
        setWebChromeClient(new WebChromeClientHandler());
        
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
	    
	    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    
	    m_commandParamValue = "";
    	
	    setInitialZoomLevel(); 	
    }
    
    /**
     * Resets per-template state only. The Handler, the client objects and m_strFormHtml are left
     * alone. It assumes an existing database row and edit mode until correction decides otherwise.
     */
    private void initData()
    {
    	m_cFormTemplateInfo = null;
    	m_bNewTemplate = false;
    	m_bSetData = false;
    	m_bTemplateInfoChanged = false;
    	m_bTemplateTitleChanged = false;
    	m_originalData = "";
    	m_bEditMode = true;
    	m_bRollbackNeeded = false;
    	m_bExistedInDatabase = true;
    	m_rollbackFileName = "";
    	m_afterLoadAction = AFTER_LOAD_DO_NOTHING;
    	m_bFormTemplateInfoCorrected = false;
    }
    
    /**
     * Any failure, including a null template info, leaves m_strFormHtml as "", so the page loads
     * empty.
     */
    private void performLoadFormHtml()
    {
    	// Load HTML from template file 
    	try
    	{
	    	String strTemplateFileName = Forms2Go.g_cFormsManager.getFormTemplateFileName(m_cFormTemplateInfo.getUUID());
	    	m_strFormHtml = Forms2Go.g_cFormsManager.readFormLayoutHtml(strTemplateFileName);
    	}
    	catch (Exception e)
    	{
    		m_strFormHtml = "";
    	}
    }
    
	@SuppressLint("SetJavaScriptEnabled")
	private void processBuildView()
	{
		getSettings().setJavaScriptEnabled(true);
	    // Runs on every showTemplate. The name must match window.interface in
	    // createJsGetTemplateDataCommand.
	    addJavascriptInterface(new FormJavaScriptInterface(), "interface");
	    
		showHtmlText(m_strFormHtml);
	}
	
	private void showHtmlText(String strHtmlText)
	{
		String strWebEncoding = "";
		
	    // With the forms directory as the base URL, relative references in the template resolve to
	    // files in that directory; a null base is used if the URL could not be built.
	    loadDataWithBaseURL(findBaseUrlString(), strHtmlText, "text/html", strWebEncoding, null);
	    
	    getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}
	
	/**
	 * Turns the forms directory into a file: URL; any exception gives null.
	 */
	private String findBaseUrlString()
	{
		String strBaseUrl = null;
		
		try 
		{
			strBaseUrl = Forms2Go.g_cFormsManager.m_dirForms.toURL().toString(); 
		}	
		catch (Exception e)
		{
			
		}
		
		return strBaseUrl;
	}
	
	private void clearWebView()
	{
		// A blank document still fires onPageFinished, but that does nothing unless m_bSetData is
		// set.
		m_strFormHtml = "<html><body></body></html>";
		showHtmlText(m_strFormHtml);
	}
	
	private boolean processBackKey()
	{
 	  // Returns true at once and decides later, when the data reply arrives. Yes opens the info
 	  // dialog through saveTemplateData and switches to the templates view immediately; the save
 	  // itself follows the dialog's success callback.
 	  getTemplateData(new GetTemplateDataHandler() {
			   public void processGetTemplateData(String strData) 
			   {
				  if (wasTemplateDataChanged(m_originalData, strData))
				  {
		 			  Forms2Go.g_cActivity.askQuestion(R.string.app_name,
		 				  R.string.STR_QUESTION_SAVE_TEMPLATE, R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO,
		 				  new Forms2Go.AskQuestionHandler() 
		 				  {
					 	       public void processPositiveResponse() 
					 	       { 
					 	    	  TemplateEditView.this.saveTemplateData(null); 
					 	    	  Forms2Go.g_cActivity.switchView(Forms2Go.VIEW_TEMPLATES);
					 	       }
	
					 	       public void processNegativeResponse() 
					 	       {
					 	    	   Forms2Go.g_cActivity.switchView(Forms2Go.VIEW_TEMPLATES);
					 	       }
					 	   });
				  }
				  else
				  {
	    		      Forms2Go.g_cActivity.switchView(Forms2Go.VIEW_TEMPLATES);
				  }
			   }
		   });
		
		return true;
	}
    
	private void setInitialZoomLevel()
	{
		// setInitialScale takes a percentage. For example, a width of 1080 gives 100, 900 gives
		// 75, and 720 gives 50.
		int nScreenWidth = MiscUtil.getScreenWidth();
	       
		int nScale;
		if (MiscUtil.isLargeScreenDevice()) 
		{
			if (nScreenWidth >= 1000) {
				nScale = 100;
			} else if (nScreenWidth >= 800) {
				nScale = 75;
			} else {
				nScale = 50;
			}
		} 
		else 
		{
			if (nScreenWidth >= 1000) {
				nScale = 100;
			} else if (nScreenWidth >= 800) {
				nScale = 75;
			} else {
				nScale = 50;
			}
		}

		setInitialScale(nScale);
	}
	
	private void correctFormTemplateInfo()
	{
		try
		{
			// Guards against renaming twice, for example "My My Invoice", if this is called again
			// for the same showTemplate.
			if (!m_bFormTemplateInfoCorrected)
			{
				m_bTemplateInfoChanged = false;
				m_bTemplateTitleChanged = false;
				
				// Captured before the UUID may be replaced, so the saving code can still find the
				// source layout and thumbnail.
				m_originalUUID = m_cFormTemplateInfo.getUUID();
				m_bNewTemplate = true;
				
				// Built-in and imported templates get a new identity as a customized copy 
				if (m_cFormTemplateInfo.getOriginatedType() == FormTemplateInfo.FORM_TEMPLATE_BUILDIN
				    || m_cFormTemplateInfo.getOriginatedType() == FormTemplateInfo.FORM_TEMPLATE_IMPORTED) 
				{
					// For example, "Invoice" becomes "My Invoice". The copy gets a new UUID, a
					// file name built from that UUID, and version "1", so the source template is
					// not overwritten.
					m_cFormTemplateInfo.setDisplayName("My " + m_cFormTemplateInfo.getDisplayName()); 
					m_cFormTemplateInfo.setUUID(MiscUtil.createUUID());
					m_cFormTemplateInfo.setFileName(m_cFormTemplateInfo.getUUID() + "." + FormsManager.EXT_FORM_TEMPLATE_FILE);
					m_cFormTemplateInfo.setVersion("1");
					
					m_bTemplateInfoChanged = true;
					m_bExistedInDatabase = false;
				}
				else
				{
					m_bExistedInDatabase = true;
				}
				
				// Every corrected template becomes customized, so reopening the copy later takes
				// the else branch and keeps its UUID.
				m_cFormTemplateInfo.setOriginatedType(FormTemplateInfo.FORM_TEMPLATE_CUSTOMIZED);
				
				m_bFormTemplateInfoCorrected = true;
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	private boolean canUseEditedTemplates()
	{
		return Forms2Go.g_cPaymentHelper.wasProductAlreadyPurchased(Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION());
	}
	
	private void askToMakePurchase(int messageIndex)
	{
		String strMessage = "";
		String strButton1 = "";
		String strButton2 = "";
		
		// We may need to retrieve prices from store  
		if (!Forms2Go.g_cPaymentHelper.knowsProductPrices()) {
			Forms2Go.g_cPaymentHelper.retrieveProductPrices();
		}
		String strPrice = Forms2Go.g_cPaymentHelper.getProductPrice(Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION());

		// Index 0 and index 1 differ only in the message text; the price label is "<label>
		// <price>" when a price is known. Any other index leaves every text "".
		switch (messageIndex) 
		{
			case 0 :
				strMessage = Forms2Go.g_cActivity.getResourceString(R.string.STR_QUESTION_F2G_FORMS_CUSTOMIZATION_1);
				if (strPrice == null || strPrice.length() == 0) {
					strButton1 = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON);
				} else {
					strButton1 = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON_PRICE) + " " + strPrice;
				}
				strButton2 = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_BUTTON_CONTINUE);
				break;
			case 1 :
				strMessage = Forms2Go.g_cActivity.getResourceString(R.string.STR_QUESTION_F2G_FORMS_CUSTOMIZATION_2);
				if (strPrice == null || strPrice.length() == 0) {
					strButton1 = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON);
				} else {
					strButton1 = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON_PRICE) + " " + strPrice;
				}
				strButton2 = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_BUTTON_CONTINUE);
				break;
			default:
				break;
		}
		
		Forms2Go.g_cActivity.askQuestion(Forms2Go.g_cActivity.getResourceString(R.string.app_name),
		    strMessage, strButton1, strButton2, new Forms2Go.AskQuestionHandler() {
		
		      public void processPositiveResponse() {
		    	 // The second button only closes the question.
		    	 makePurchase(Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION());
		      }
		
		      public void processNegativeResponse() {
		      }
		});
	}
	
	private void makePurchase(String productID)
	{
		try
		{
			// Purchase failures are ignored here.
			Forms2Go.g_cPaymentHelper.buyProduct(productID);
		}
		catch (Exception e)
		{
			
		}
	}
	
	// Template 
	private void processOnPageFinished()
	{
		try
		{
			// Starts the editor in the page, then asks for its data to use as a baseline. If Back
			// or Cancel requests data before that reply, their handler replaces this one and the
			// baseline stays "".
			if (m_bSetData)
			{
				setTemplateData();
				m_bSetData = false;
				 
				getTemplateData(new GetTemplateDataHandler() {
		 			   public void processGetTemplateData(String strData) 
		 			   {
			 			  m_originalData = strData;
		 			   }
				});
			}

			if (m_afterLoadAction == AFTER_LOAD_SAVE_IMAGE_CLOSE) 
			{
				m_afterLoadAction = AFTER_LOAD_DO_NOTHING;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private void setTemplateData()
	{
		String strJsCommand = createJsStartTemplateEdit(); 
		if (strJsCommand != null && strJsCommand.length() > 0) {
			// A javascript: URL runs the script in the current page without navigating away.
			loadUrl(strJsCommand); 
		}
	}
	
	private void getTemplateData(GetTemplateDataHandler getTemplateDataHandler)
	{
		// The reply is delivered later through returnTemplateData, the Handler post, and
		// processJsReturnTemplateData.
		m_getTemplateDataHandler = getTemplateDataHandler;
		
		String strJsCommand = createJsGetTemplateDataCommand(); 
		loadUrl(strJsCommand); 
	}
	
	private void processJavaScriptCallback(String callbackInfo)
	{
		// For example, "cmd=F2G_insert_image&param=photo1;onDone" gives the command
		// F2G_insert_image and the parameter "photo1;onDone", which goes to insertImage.
		String cmdValue = findCallbackValue(callbackInfo, F2G_CALLBACK_COMMAND_TAG);
		String paramValue = findCallbackValue(callbackInfo, F2G_CALLBACK_PARAM_TAG);
		
		if (cmdValue.compareTo(F2G_CALLBACK_INSERT_IMAGE) == 0) 
		{
			insertImage(paramValue);
		}
	}
	
	/**
	 * Returns the decoded value after the first occurrence of the keyword, up to the next "&" or
	 * the end. For example, "cmd=F2G_insert_image&param=img1%3Bdone" gives cmd "F2G_insert_image"
	 * and param "img1;done". A missing keyword or empty input gives "". If decoding throws, the
	 * undecoded text is returned.
	 */
	private String findCallbackValue(String callbackInfo, String keywordName)
	{
		String value="";
		try
		{
			if (callbackInfo == null || callbackInfo.length() == 0 || 
			    keywordName == null || keywordName.length() == 0) 
			{
				return "";
			}
			
			// indexOf matches the keyword anywhere in the text, so "param=" would also match
			// inside a longer key ending in it.
			int nStart = callbackInfo.indexOf(keywordName);
			if (nStart != -1) 
			{
				nStart += keywordName.length();
				int nSeparator = callbackInfo.indexOf(F2G_CALLBACK_SEPARATOR_TAG, nStart);
				if (nSeparator != -1)
				{
					value = callbackInfo.substring(nStart, nSeparator);
				}
				else
				{
					value = callbackInfo.substring(nStart);
				}
				
				// URL decoding also turns '+' into a space.
				value = URLDecoder.decode(value, "UTF-8"); 
			}
		}
		catch (Exception e)
		{
		}
				
		return value;
	}
	
	private void insertImage(String paramValue)
	{
		// Only one image request is kept at a time; a second request before the result arrives
		// overwrites this.
		m_commandParamValue = paramValue;
		
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Forms2Go.g_cActivity.startActivityForResult(
			Intent.createChooser(intent, Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_CHOOSE_IMAGE)), Forms2Go.REQUEST_TEMPLATE_IMAGE); 
	}
	
	private void processJsReturnTemplateData(String strData)
	{
		// The handler is not cleared after use, so a later unrequested reply would reach the same
		// receiver.
		if (m_getTemplateDataHandler != null) {
			m_getTemplateDataHandler.processGetTemplateData(strData); 
		}
	}
	
	// Save 
    private boolean wasTemplateDataChanged(String strOriginalData, String strScreenData)
    {
    	boolean bReturn = false;
    	
    	// A null on either side counts as unchanged; otherwise any difference at all, even in
    	// case, counts as a change.
    	if (strOriginalData == null || strScreenData == null) {
    		return bReturn;
    	}

    	try
    	{
	    	if (strOriginalData.compareTo(strScreenData) != 0) {
	    		bReturn = true;
	    	} else {
	    		bReturn = false;
	    	}
    	}
    	catch (Exception e)
    	{
    		
    	}

    	return bReturn;
    }
    
    private boolean wasTemplateInfoChanged()
    {
    	// Every path that returns here gives true, so performSaveTemplateData always stores the
    	// info when this method returns normally.
    	if (m_bTemplateInfoChanged) {
    		return true;
    	}
    	
    	if (m_cFormTemplateInfo.getUUID().compareTo(m_originalUUID) == 0) {
    		return true;
    	}

    	return true;
    }
    
	private void performSaveTemplateData()
	{
		try
		{
			// Saving needs the page's current data, so the work happens inside the asynchronous
			// reply.
			getTemplateData(new GetTemplateDataHandler() {
			   public void processGetTemplateData(String strData) 
			   {
				  // Store FormTemplateInfo in database 
				  boolean bTemplateInfoChanged = wasTemplateInfoChanged();
				  boolean bTemplateDataChanged = wasTemplateDataChanged(m_originalData, strData);
				  
				  if (bTemplateInfoChanged || bTemplateDataChanged) {
					  storeTemplateInfoInDatabase(m_cFormTemplateInfo, true);
				  }
				  
				  // With m_bNewTemplate set by correction, this branch only runs if correction
				  // never ran; it copies the thumbnail without writing HTML.
				  if (!m_bNewTemplate && !bTemplateDataChanged)
				  {
					  copyTemplateImageFileFromUUID(m_originalUUID, m_cFormTemplateInfo.getUUID());
				  }
				  else
				  {
					  // Get template layout html 
					  String strTemplateHtml = modifyTemplateHtmlwithData(strData);
					  
					  // Store template html in forms directory 
					  saveTemplateFileWithHtml(strTemplateHtml, m_cFormTemplateInfo.getUUID());
					  
					  copyTemplateImageFileFromUUID(m_originalUUID, m_cFormTemplateInfo.getUUID());
				  }
				  
				  // Runs after the writes, so the list shows the stored template.
				  Forms2Go.g_cActivity.refreshListView();
			   }
			});
		}
		catch (Exception e)
		{
		}
	}
	
	private boolean storeTemplateInfoInDatabase(FormTemplateInfo cFormTemplateInfo, boolean bAllowUpdate)
	{
		boolean bReturn = false;
		
		try
		{
			// Looks the row up by the current UUID. A new copy is inserted as is; an existing row
			// is updated only when bAllowUpdate is true, after MiscUtil.incrementVersion bumps the
			// version. It returns false on failure or when an update is not allowed.
			FormTemplateInfo dbFormTemplateInfo = Forms2Go.g_db.readFormTemplateInfo(cFormTemplateInfo.getUUID());
			if (dbFormTemplateInfo == null) {
				bReturn = Forms2Go.g_db.insertFormTemplateInfo(cFormTemplateInfo);
			} else {
				if (bAllowUpdate) {
					cFormTemplateInfo.setVersion(MiscUtil.incrementVersion(cFormTemplateInfo.getVersion()));
					bReturn = Forms2Go.g_db.updateFormTemplateInfo(cFormTemplateInfo);
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return bReturn;
	}
	
	private String modifyTemplateHtmlwithData(String strData)
	{
		String strTemplateHtml = "";
		try
		{
			// Get template layout html 
			String strTemplateFileName = Forms2Go.g_cFormsManager.getFormTemplateFileName(m_originalUUID);
			strTemplateHtml = Forms2Go.g_cFormsManager.readFormLayoutHtml(strTemplateFileName);
			
			// Substitute template customized data into template layout html 
			m_cFormTemplateInfo.parseViewData(strData);
			
			HtmlUtil cHtmlUtil = new HtmlUtil();
			strTemplateHtml = cHtmlUtil.modifyTemplateData(m_cFormTemplateInfo, strTemplateHtml);
		}
		catch (Exception e)
		{
		}
		
		return strTemplateHtml;
	}
	
	private boolean saveTemplateFileWithHtml(String strTemplateHtml, String strUUID)
	{
		boolean bReturn = false;
		
		try
		{
			// The file name comes from the UUID and is written into the forms directory; any
			// exception returns false.
			String strTemplateFileName = Forms2Go.g_cFormsManager.getFormTemplateFileName(strUUID);
			bReturn = FileUtil.saveDataInDirectory(Forms2Go.g_cActivity, Forms2Go.g_cFormsManager.getFormsDirectory(), 
			    strTemplateFileName, strTemplateHtml.getBytes());
		}
		catch (Exception e)
		{
		}
		
		return bReturn;
	}
	
	private void copyTemplateImageFileFromUUID(String srcUUID, String dstUUID)
	{
		// the template's thumbnail goes with it to the customized copy
		String strFormsDir = Forms2Go.g_cFormsManager.getFormsDirectory().getPath() + File.separator;
		// When both UUIDs match, the template is being edited in place and already owns its
		// thumbnail, so nothing is copied.
		if (srcUUID.compareTo(dstUUID) != 0)
		{
			FileUtil.copyFile(strFormsDir + srcUUID + "." + FormsManager.EXT_FORM_IMAGE_FILE, strFormsDir + dstUUID + "." + FormsManager.EXT_FORM_IMAGE_FILE);
		}
	}
	
	// Insert image  
	private void performInsertImageData(Intent data)
	{
		Bitmap selectedImage;
		String imageAspect;

        if (data != null) 
        { 
           try { 
        	   Uri uri = data.getData(); 
               
        	   if (uri == null) {
        		   return;
        	   }
        	   
               // The "_data" column holds a file path for media-store URIs; when the path is null
               // or empty, nothing is inserted.
               String[] filePathColumn = { "_data" };

               String imageFilePath;
               // try-with-resources closes the cursor before the image is decoded.
               try (Cursor cursor = Forms2Go.g_cActivity.getContentResolver().query(uri, filePathColumn, null, null, null))
               {
	               if (cursor == null) {
	            	   return;
	               }
	               
	               cursor.moveToFirst();
	
	               int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	               imageFilePath = cursor.getString(columnIndex);
               }

               if (imageFilePath == null || imageFilePath.length() == 0) {
            	   return;
               }

               selectedImage = BitmapFactory.decodeFile(imageFilePath); 

               if (selectedImage == null) {
            	   return;
               }
                  
       	       // Compute image aspect ratio 
	           float fImageAspect = ((float) selectedImage.getWidth()) / selectedImage.getHeight();

	           imageAspect = String.valueOf(fImageAspect);
	           
	           // With this false, the image is re-encoded as JPEG at quality 90 into temp.jpg in
	           // the app's external directory, which is reused for each insert.
	           boolean bUsePNG = false;

	           File fileTemp;
	           fileTemp = new File(Forms2Go.g_cFormsManager.getAppExternalDirectory(), (bUsePNG ? "temp.png" : "temp.jpg"));
			   if (!fileTemp.exists()) {
				   fileTemp.createNewFile();
			   }
				
	           // Save  
	           FileOutputStream out = new FileOutputStream(fileTemp);
	           selectedImage.compress(bUsePNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
	           out.close();
			   
	           // Read back as byte array 
			   FileInputStream input  = new FileInputStream(fileTemp);
			    
			   // The file is read back whole, then deleted, so only the data URI stays in memory.
			   if (input.available() > 0) 
			   {
				   byte[] byPNGdata = new byte[input.available()];
				   input.read(byPNGdata);
				   input.close();
				    
	               // Destroy file 
	               fileTemp.delete();
	               
	               // Encode image as data URI 
		           String encodedImage = (bUsePNG ? "data:image/png;base64," : "data:image/jpg;base64,") + Base64Util.encodeBytes(byPNGdata);

		           String elementId = "";
		           String callbackFunction = "";
		           
	               // For example, "photo1;onDone" gives the element "photo1" and the callback
	               // "onDone"; without ';' the whole value is the element id and no callback is
	               // passed.
	               int nPos = m_commandParamValue.indexOf(";");
	               if (nPos != -1) {
	            	   elementId = m_commandParamValue.substring(0, nPos);
	            	   callbackFunction = m_commandParamValue.substring(nPos + 1);
	               } else {
	            	   elementId = m_commandParamValue;
	               }
	               
	               String strJsCommand = createJsInsertImageCommand(encodedImage, elementId, callbackFunction, imageAspect); 
	               
	               if (strJsCommand != null && strJsCommand.length() > 0) {
	            	   loadUrl(strJsCommand); 
	               }
			   }
			   
           } 
           catch (Exception e) 
           { 
        	   
           } 
        }
	}
	
    // JavaScript commands 
	private String createJsStartTemplateEdit()
	{
		String strJScommand = "";
		
		try
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("javascript:(function() { ");
			sb.append("\n");
			sb.append("f2g_startTemplateEdit();");
			sb.append(" })()");
			
			strJScommand = sb.toString();
		}
		catch (Exception e)
		{
			
		}
		
		return strJScommand;
	}

	/**
	 * Sends the page's f2g_getTemplateData result back through the bridge registered as
	 * "interface".
	 */
	private String createJsGetTemplateDataCommand()
	{
		String strJScommand = "";
		
		try
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("javascript:(function() { ");
			sb.append("\n");
			sb.append("var dataTemplate = f2g_getTemplateData();");
			sb.append("window.interface.returnTemplateData(dataTemplate); ");
			sb.append("\n");			
			sb.append(" })()");
			
			strJScommand = sb.toString();
		}
		catch (Exception e)
		{
			
		}
		
		return strJScommand;
	}
	
	/**
	 * The element id goes inside single quotes, while the aspect and the callback are inserted as
	 * bare script. For example, "photo1", "1.5" and "onDone" give f2g_insertImage('photo1',
	 * imageDataURI, 1.5, onDone). Base64 text contains no quotes, so the data URI fits between the
	 * single quotes.
	 */
	static String createJsInsertImageCommand(String encodedImage, String elementId, String callbackFunction, String imageAspect)
	{
		String strJScommand = "";
		
		try
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("javascript:(function() { ");
			sb.append("\n");
			sb.append("var imageDataURI='");
			sb.append(encodedImage);
			sb.append("'; ");
			sb.append("f2g_insertImage(");
			sb.append("'");
			sb.append(elementId);
			sb.append("', imageDataURI, ");
			sb.append(imageAspect);
			if (callbackFunction != null && callbackFunction.length() > 0) {
				sb.append(", ");
				sb.append(callbackFunction);
			}
			sb.append("); ");
			sb.append(" })()");
			
			strJScommand = sb.toString();
		}
		catch (Exception e)
		{
			
		}
		
		return strJScommand;
	}
}
