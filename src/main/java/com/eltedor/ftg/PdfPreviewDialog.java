/*
 * Shows a saved form's HTML template in a full-screen dialog as a page preview and writes that
 * page to a PDF file when Save is pressed. show loads the template into a WebView with JavaScript
 * on. When the page finishes loading, the events handler runs generated javascript: URLs that fill
 * the controls: company rules first, then the stored user data. It then resizes the WebView to the
 * page's aspect ratio. The same script builders also make createExportScript, which fills an
 * exported page with static images in place of drawing pads. The dialog, the form data, the
 * WebView and the page parameters are all held in fields shared by these steps.
 */
package com.eltedor.ftg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class PdfPreviewDialog  
{
	/**
	 * Built once in the constructor and reused by every show call, so widget lookups and button
	 * listeners are wired only once.
	 */
	public Dialog m_dialog;
	/**
	 * Set by show or createExportScript, and read later by the script builders, which run from
	 * onPageFinished after show has returned.
	 */
	private FormData m_cFormData;
	private String m_strFormHtml;
	private WebView m_webView;
	
	// pdf params
	PDFUtil.PdfPageSize pageSize;
	/**
	 * Package-private together with pageSize, so other code may change both before show; the Save
	 * button and resizeWebView read them at the time they run.
	 */
	PDFUtil.PdfPageOrientation pageOrientation;	
	
	// the file that Save writes, and what runs once it is written
	File m_filePdf;
	CallbackInterface m_callbackSaved;

	// CONSTRUCTION ******************************************************************************
	public PdfPreviewDialog()
	{
		// create the dialog
		createDialog();
		
		// set pdf params
		pageSize = PDFUtil.PdfPageSize.PDF_PAGE_SIZE_LETTER;
		pageOrientation = PDFUtil.PdfPageOrientation.PDF_PAGE_ORIENTATION_PORTRAIT;
	}
	
	
	// PROPERTIES ********************************************************************************
	public Dialog getDialog()
	{
		return(m_dialog);
	}

	// DIALOG LOGIC ******************************************************************************
	public void prepareDialog()
	{
	}
	
	/**
	 * The order of steps matters here. The WebView must be looked up before initWebView, and the
	 * HTML must be read into m_strFormHtml before processBuildView loads it. The form values are
	 * not set here: they are applied in onPageFinished once the page exists. Any exception ends
	 * the sequence silently, and then the dialog is not shown.
	 */
	public void show(FormData cFormData)
	{
		try
		{
			m_cFormData = cFormData;

			// perform initialization of widgets for this dialog
			m_webView = (WebView)m_dialog.findViewById(R.id.WebViewPdf);
			
			// initialize the web view
			initWebView();

			// load form layout html into m_strFormHtml
			performLoadFormHtml();

			// show the html form
			processBuildView();
			
			// get the control
			SeekBar zoomControl = (SeekBar)m_dialog.findViewById(R.id.zoom_seek);
			zoomControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only changes the user drags are applied, so setting the progress from code
					// does not change the zoom.
					if (fromUser)
					{
						WebBrowserHelper.setZoom(m_webView, progress);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// set data into the form
			setData();
			
			// resize the web view
			resizeWebView();
			
			// show the dialog
			Forms2Go.g_cActivity.showDialog(11);	
		}
		catch (Exception e)
		{
		}
	}
	
	private void createDialog()
	{
		try
		{
			// create the dialog
			Context context = Forms2Go.g_cActivity;
			// The full-screen platform theme gives the preview the whole screen;
			// Forms2Go.g_cActivity must already be set when the constructor runs.
			m_dialog = new Dialog(context, android.R.style.Theme);
			m_dialog.setContentView(R.layout.pdf_preview_dialog);
			m_dialog.setTitle(Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_PDF_PREVIEW_TITLE));
			
			// initialize the save button
			Button buttonSave = (Button)m_dialog.findViewById(R.id.dialog_save_button);
			buttonSave.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					PDFUtil cPDFUtil = new PDFUtil();
					// The page rectangle is recalculated on each press from the current size and
					// orientation, so it matches what resizeWebView used. The file goes to
					// m_filePdf as it is at click time.
					if (cPDFUtil.writePdfFile(m_webView, cPDFUtil.calculatePageSize(pageSize, pageOrientation), m_filePdf))
					{
						// On success the dialog closes before the callback runs. On failure it
						// stays open and a message box is shown, so the user can retry.
						m_dialog.dismiss();
						if (m_callbackSaved != null)
						{
							m_callbackSaved.continueExecution();
						}
					}
					else
					{
						Forms2Go.g_cActivity.showMessageBox(R.string.app_name, R.string.MSG_FORM_SAVE_FAILED, R.string.DIALOG_BUTTON_OK);
					}
				}
			});
			
			// initialize the cancel button
			Button buttonDone = (Button)m_dialog.findViewById(R.id.dialog_cancel_button);
			buttonDone.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					m_dialog.dismiss();
				}
			});
		}
		catch (Exception e)
		{
		}
	}
	
	private void setData()
	{
	}
	
	/**
	 * Fits the page rectangle inside PreviewPanel. Portrait starts from the panel height and
	 * landscape from the panel width, and each falls back to the other side if the first result
	 * overflows. Example, portrait with a 600x800 page and a 600x1000 panel: the width is
	 * 600*1000/800 = 750, which is more than 600. So the width becomes 600 and the height
	 * 800*600/600 = 800. Integer division truncates. A zero page width or height throws
	 * ArithmeticException, which the catch absorbs.
	 */
	private void resizeWebView()
	{
		
		try
		{
			PDFUtil cPDFUtil = new PDFUtil();
			PDFUtil.PdfRect pdfRect = cPDFUtil.calculatePageSize(pageSize, pageOrientation);

			int nWebViewWidth = 0;
			int nWebViewHeight = 0;
			
			View previewPanel = m_dialog.findViewById(R.id.PreviewPanel);
            
            // Before the panel has been laid out these are 0, which makes the computed size 0, and
            // the guard below then leaves the layout params untouched.
            int nPaneWidth = previewPanel.getWidth();
            int nPaneHeight = previewPanel.getHeight();
            
			// fit the page into the panel keeping the page aspect ratio
			if (pageOrientation == PDFUtil.PdfPageOrientation.PDF_PAGE_ORIENTATION_PORTRAIT)
			{
				nWebViewHeight = nPaneHeight;
				nWebViewWidth = (pdfRect.Width * nPaneHeight) / pdfRect.Height;
				if (nWebViewWidth > nPaneWidth)
				{
					nWebViewWidth = nPaneWidth;
					nWebViewHeight = (pdfRect.Height * nPaneWidth) / pdfRect.Width;
				}
			}
			else
			{
				nWebViewWidth = nPaneWidth;
				nWebViewHeight = (pdfRect.Height * nPaneWidth) / pdfRect.Width;
				if (nWebViewHeight > nPaneHeight)
				{
					nWebViewHeight = nPaneHeight;
					nWebViewWidth = (pdfRect.Width * nPaneHeight) / pdfRect.Height;
				}
			}
	
			// Skipping a zero size avoids collapsing the WebView. That is why onPageFinished calls
			// this again once the panel has real dimensions.
			if ((nWebViewWidth != 0) && (nWebViewHeight != 0))
			{		
	            // set the size for the web view
		        ViewGroup.LayoutParams params = m_webView.getLayoutParams();
	            params.width = nWebViewWidth;
	            params.height = nWebViewHeight;
	            m_webView.setLayoutParams(params);
	        }
		} 
		catch (Exception e)
		{
		}	
	}
	
	private void initWebView()
	{
		try  
		{
			// set the web view client to receive callbacks for form submission
			m_webView.setWebViewClient(new WebViewEventsHandler());
			
			// enable built-in zoom without the on-screen zoom controls
			m_webView.getSettings().setBuiltInZoomControls(true);
			// Pinch zoom stays available while the on-screen buttons are hidden; the SeekBar in
			// show is the visible zoom control.
			m_webView.getSettings().setDisplayZoomControls(false);
			m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}
		catch (Exception e)
		{
		}
	}
	
	private void performLoadFormHtml()
	{
		// load the form html file into string 
		try
		{
			// Resolves the template file from the form's template UUID; a null m_cFormData throws
			// here and falls into the catch.
			String strFormTemplateFileName = Forms2Go.g_cFormsManager.getFormTemplateFileName(m_cFormData.getTemplateUUID());
			m_strFormHtml = Forms2Go.g_cFormsManager.readFormLayoutHtml(strFormTemplateFileName);
		}
		catch (Exception ex)
		{
			// An empty string still loads, so the preview opens blank rather than not at all.
			m_strFormHtml = "";
		}	
	}
	
	private void showHtmlText(String strHtmlText)
	{
		// show the html text
        String strWebEncoding = "";
        // Relative references in the template, such as scripts and images, resolve against the
        // forms folder. A null base is passed through if the URL could not be built.
        String strWebBaseURL = findBaseUrlString();
        m_webView.loadDataWithBaseURL(strWebBaseURL, strHtmlText, "text/html", strWebEncoding, null);       
	}
	
	/**
	 * JavaScript must be on before the HTML loads, both for the template's own scripts and for the
	 * javascript: URLs that setFormData sends later.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void processBuildView()
	{
		// initialize html form via html text
		try
		{
			// enable java script
			m_webView.getSettings().setJavaScriptEnabled(true);

			// build the html view
			showHtmlText(m_strFormHtml);
		}
		catch(Exception ex)
		{
		}
	}
	
	private String findBaseUrlString()
	{
		// Stays null when the folder is missing or File.toURL throws.
		String strBaseUrl = null;
        
		// get the folder where the file is located
		try
		{
			// get the base url 
	        strBaseUrl = Forms2Go.g_cFormsManager.m_dirForms.toURL().toString();
		}
		catch (Exception e)
		{
		}
		
        return(strBaseUrl);
	}
	
	/**
	 * Called from onPageFinished, so the document's elements exist when these scripts run. Company
	 * rules are sent before the user data, and each is skipped when its script comes out empty.
	 */
	private void setFormData()
	{
		// send js command to populate form controls with data
		if (m_cFormData == null) 
		{
			return;
		}	
		
		String strJsCommand;

		// populate form data
		if (true == Forms2Go.g_cCompanyInfo.getUseCompanyInfo())
		{
			strJsCommand = createJsAutoPopulateCommand();
			if ((strJsCommand != null) && (strJsCommand.length() > 0))
			{
				m_webView.loadUrl(strJsCommand);
			}
		}
		
		// populate user data
		if ((m_cFormData.getData() != null) 
				&& (m_cFormData.getData().length() > 0))
		{
			strJsCommand = createJsSetDataCommand(false);
			if ((strJsCommand != null) && (strJsCommand.length() > 0))
			{
				m_webView.loadUrl(strJsCommand);
			}
		}
	}
	/**
	 * Returns an empty string when the template has no rules or parsing fails. Rules with a
	 * controlType other than CONTROL_TYPE_INPUT or CONTROL_TYPE_LOGO are skipped.
	 */
	private String createJsAutoPopulateCommand()
	{
		// create the auto populate command
		String strJScommand = "";
		
		try
		{
			FormRulesUtil rulesUtil = new FormRulesUtil();
			Vector<FormRulesCommandInfo> ruleCommands = rulesUtil.parseRules(m_cFormData.getTemplateUUID());
			// With no rules an empty string is returned, and setFormData then sends nothing.
			if ((ruleCommands == null) || (ruleCommands.size() == 0))
			{
				return("");
			}
			
			StringBuilder sb = new StringBuilder();
			// A javascript: URL that wraps the statements in an immediately invoked function, so
			// its var declarations stay local to that call.
			sb.append("javascript:(function() { "); // javascript will be invoked for the html frame
			sb.append("\n");
			
			for (int i=0; i < ruleCommands.size(); i++)
			{
				FormRulesCommandInfo commandInfo = ruleCommands.elementAt(i);
				// Null entries are skipped, as are rules whose controlType is neither input nor
				// logo, so they add no statements.
				if (commandInfo == null)
				{
					continue;
				}
				
				// input rules fill a value, logo rules an image
				if (commandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_INPUT)
				{
					populateControlValue(sb, commandInfo.controlID, commandInfo.value);  
				}
				else if(commandInfo.controlType == FormRulesCommandInfo.CONTROL_TYPE_LOGO)
				{
					populateControlImage(sb, commandInfo.controlID, commandInfo.value);  
				}
			}
	
			sb.append(" })()");
			strJScommand = sb.toString();
		}
		catch (Exception e)
		{
		}
		
		// return command to the caller
		return(strJScommand);
	}
	
	static String toJsString(String strValue)
	{
		// encode a value for use inside a quoted javascript string literal
		String strText = String.valueOf(strValue);
		StringBuilder sbOut = new StringBuilder(strText.length());
		for (int i = 0; i < strText.length(); i++)
		{
			char c = strText.charAt(i);
			if ((c == '\\') || (c == '\'') || (c == '"') || (c == '%') || (c == '<') || (c == '>')
					|| (c < 0x20) || (c == (char)0x2028) || (c == (char)0x2029))
			{
				sbOut.append(String.format("\\u%04x", (int)c));
			}
			else
			{
				sbOut.append(c);
			}
		}
		return(sbOut.toString());
	}
	
	/**
	 * Each call redeclares var control; this is allowed because var is function-scoped, and each
	 * block looks up its own element first.
	 */
	private void populateControlValue(StringBuilder sb, String control_ID, String value)
	{
		sb.append("var control=document.getElementById(\"");
		sb.append(toJsString(control_ID));
		sb.append("\");");

		// create the code building
		sb.append("if (control != null) ");
		sb.append("{ ");
			// In JavaScript undefined != null is false, so an element with no value property, such
			// as a div or span, gets the text as innerHTML instead.
			sb.append("if (control.value != null) ");
			sb.append("{ control.value=\"");
			sb.append(toJsString(value));
			sb.append("\" }");
			sb.append("else ");
			sb.append("{ control.innerHTML=\"");
			sb.append(toJsString(value));
			sb.append("\" }");

		sb.append("} ");
		sb.append("\n");
	}
	
	private void populateControlImage(StringBuilder sb, String control_ID, String strEncodedImage)
	{
		sb.append("var control=document.getElementById(\"");
		sb.append(toJsString(control_ID));
		sb.append("\");");

		// create the code building; a template without this control is left alone
		sb.append("if (control != null) { ");
		sb.append("if (control.src != null) ");
		sb.append("{ control.src=\"");
		sb.append(toJsString(strEncodedImage));
		sb.append("\" }");
		
		// Only one limit is applied, and height is checked first. Example: a logo 150 high and 400
		// wide gets only the height set to 100.
		if (Forms2Go.g_cCompanyInfo.getCompanyLogoHeight() > 100)
		{
			sb.append("\n");
	        sb.append("control.style.height=");
	        sb.append(String.valueOf(100));
	        sb.append("; ");
		}
		else if (Forms2Go.g_cCompanyInfo.getCompanyLogoWidth() > 300)
		{
			sb.append("\n");
	        sb.append("control.style.width=");
	        sb.append(String.valueOf(300));
	        sb.append("; ");
		}
		
		sb.append("} ");
		sb.append("\n");
	}	
	
	/**
	 * Returns an empty string when the form has no data or when building throws. Otherwise it
	 * returns one function expression. That function first fills text, checkbox and radio inputs
	 * in a single pass over all input elements, then textareas, then selects. After those come the
	 * signatures, the template's function-call rules, and finally the images. bSendingFile
	 * switches signatures and images from the page's f2g_ helper functions to static img elements.
	 */
	private String createJsSetDataCommand(boolean bSendingFile)
	{
		// create the javascript to set the data in the form
		String strJScommand = "";
		
		try
		{
			StringBuilder sb = new StringBuilder();

			if ((m_cFormData.getData() != null) && (m_cFormData.getData().length() > 0))
			{
				ArrayList<FormElementInfo> alTextData = new ArrayList<FormElementInfo>();
				ArrayList<FormElementInfo> alTextareaData = new ArrayList<FormElementInfo>();
				ArrayList<FormElementInfo> alCheckboxData = new ArrayList<FormElementInfo>();
				ArrayList<FormElementInfo> alRadioButtonData = new ArrayList<FormElementInfo>();
				ArrayList<FormElementInfo> alSelectData = new ArrayList<FormElementInfo>();
				ArrayList<FormElementInfo> alSignatureData = new ArrayList<FormElementInfo>();
				ArrayList<FormElementInfo> alImageData = new ArrayList<FormElementInfo>();
				
				// Sorts the stored data into one list per control kind; each list below adds code
				// only when it is non-empty.
				m_cFormData.parseData(alTextData, alCheckboxData, alRadioButtonData, alTextareaData, alSelectData, alSignatureData, alImageData);
				
				// begin the 'javascript:' for running the function
				sb.append("javascript:(function() { "); // javascript will be invoked for the html frame
				sb.append("\n");
				
				// open the input field loop
				sb.append("var inputs = document.getElementsByTagName('input'); ");
				sb.append("var input_id=null; ");
				sb.append("\n");
		        sb.append("for (var i=0; i < inputs.length; i++) { ");
		        sb.append("\n");
		        sb.append("input_id=inputs[i].getAttribute('id'); ");
				
				// build text items code
				if (alTextData.size() > 0)
				{
					sb.append("if (inputs[i].getAttribute('type') == 'text') ");
					sb.append("{ ");
					
					for (int i=0; i < alTextData.size(); i++)
					{
						FormElementInfo cFormElementInfo = alTextData.get(i);
						sb.append("if (input_id=='");
						sb.append(toJsString(cFormElementInfo.m_strId));
						sb.append("') ");
				        // The literal is decoded first, so decodeURIComponent sees the stored text and
				        // decodes its UTF-8 %XX sequences, e.g. 50%25 shows as 50%.
				        sb.append("{ inputs[i].value=decodeURIComponent('");
				        sb.append(toJsString(cFormElementInfo.m_strValue));
				        sb.append("'); } ");
					}
					
					sb.append(" }; ");
					sb.append("\n");
				}
				
				// build checkbox items code
				if (alCheckboxData.size() > 0)
				{
					sb.append("if (inputs[i].getAttribute('type') == 'checkbox') ");
					sb.append("{ ");
					
					for (int i=0; i < alCheckboxData.size(); i++)
					{
						FormElementInfo cFormElementInfo = alCheckboxData.get(i);
						sb.append("if (input_id=='");
						sb.append(toJsString(cFormElementInfo.m_strId));
						sb.append("') ");
				        // The stored text is parsed as JSON, so a value of true or false becomes a
				        // boolean for checked.
				        sb.append("{ inputs[i].checked=JSON.parse('");
				        sb.append(toJsString(cFormElementInfo.m_strValue));
				        sb.append("'); } ");
					}
					
					sb.append(" }; ");
					sb.append("\n");
				}
		
				// build radio button items code
				if (alRadioButtonData.size() > 0)
				{
					sb.append("if (inputs[i].getAttribute('type') == 'radio') ");
					sb.append("{ ");
					
					for (int i=0; i < alRadioButtonData.size(); i++)
					{
						FormElementInfo cFormElementInfo = alRadioButtonData.get(i);
						sb.append("if (input_id=='");
						sb.append(toJsString(cFormElementInfo.m_strId));
						sb.append("') ");
				        sb.append("{ inputs[i].checked=JSON.parse('");
				        sb.append(toJsString(cFormElementInfo.m_strValue));
				        sb.append("'); } ");
					}
					
					sb.append(" }; ");
					sb.append("\n");
				}
		        
				// close the loop going through the input fields
		        sb.append(" }");
				sb.append("\n");

	            // process the text areas
				if (alTextareaData.size() > 0)
				{
					sb.append("var textareaElements = document.getElementsByTagName('textarea'); ");
					sb.append("for (var ii=0; ii < textareaElements.length; ii++) {");
					sb.append("input_id=textareaElements[ii].getAttribute('id'); ");
					
					for (int i=0; i < alTextareaData.size(); i++ )
					{
						FormElementInfo cFormElementInfo = alTextareaData.get(i);
						sb.append("if (input_id=='");
						sb.append(toJsString(cFormElementInfo.m_strId));
						sb.append("') ");
				        sb.append("{ textareaElements[ii].value=decodeURIComponent('");
				        sb.append(toJsString(cFormElementInfo.m_strValue));
				        sb.append("'); } ");
					}
					
					sb.append(" }; ");
					sb.append("\n");
				}
				
		        // process the select box
				if ((alSelectData != null) && (alSelectData.size() > 0))
				{
					sb.append("var selectElements = document.getElementsByTagName('select'); ");
					sb.append("for (var iii=0; iii < selectElements.length; iii++) {");
					sb.append("input_id=selectElements[iii].getAttribute('id'); ");
					sb.append("var selectElement=selectElements[iii]; ");
						
					for (int i=0; i < alSelectData.size(); i++ )
					{
						FormElementInfo cFormElementInfo = alSelectData.get(i);
						sb.append("if (input_id=='");
						sb.append(toJsString(cFormElementInfo.m_strId));
						sb.append("') ");
						// The stored sub-id is parsed as JSON and used to pick an option within
						// the select element, which is then marked selected or not from the parsed
						// value.
						sb.append("{ selectElement[JSON.parse('");
						sb.append(toJsString(cFormElementInfo.m_strSubId));
						sb.append("')].selected=JSON.parse('");
						sb.append(toJsString(cFormElementInfo.m_strValue));
						sb.append("'); } ");
					}

					sb.append(" } ");
					sb.append("\n");
				}
				                  
	            // process the signature item 
				if ((alSignatureData != null) && (alSignatureData.size() > 0))
				{
					for (int indexSignature = 0; indexSignature < alSignatureData.size(); indexSignature++)
					{
						FormElementInfo formElementInfoSignature = alSignatureData.get(indexSignature);
						
						// The preview hands the image data to the page's f2g_setDrawingData for
						// the drawing pad. The export path instead appends an img, sized from the
						// pad element, inside that element.
						if (bSendingFile == false)
						{
							sb.append("var imageDataURI='");
							sb.append(toJsString(formElementInfoSignature.m_strValue));
							sb.append("'; ");
							sb.append("f2g_setDrawingData('" + toJsString(formElementInfoSignature.m_strId) + "', ");
							sb.append("imageDataURI); ");
						}
						else
						{
							sb.append("var canvasDiv = document.getElementById('");
							sb.append(toJsString(formElementInfoSignature.m_strId));
							sb.append("'); ");
							sb.append("var img=null; ");
							sb.append("img = document.createElement('img'); ");
							sb.append("img.setAttribute('width', canvasDiv.width); ");
							sb.append("img.setAttribute('height', canvasDiv.height); ");
							sb.append("img.setAttribute('id', '");
							sb.append(toJsString(formElementInfoSignature.m_strId));
							sb.append("_img'); ");
							sb.append("var imageDataURI='");
							sb.append(toJsString(formElementInfoSignature.m_strValue));
							sb.append("'; ");
							sb.append("img.src=imageDataURI; ");
							sb.append("canvasDiv.appendChild(img); ");
							sb.append("\n");
						}
					}
					sb.append("\n");
				}	
				
				// run the function call rules of the form template
				FormRulesUtil rulesHelper = new FormRulesUtil();
				// Rule values are appended as they are stored, without toJsString, and each is
				// followed by a semicolon. They run after the data has been set, and before the
				// images are placed.
				Vector<FormRulesCommandInfo> ruleFunctionCommands = rulesHelper.findFunctionCallRules(m_cFormData.getTemplateUUID());
				if ((ruleFunctionCommands != null) && (ruleFunctionCommands.size() > 0))
				{
					for (int indexFunction = 0; indexFunction < ruleFunctionCommands.size(); indexFunction++)
					{
						FormRulesCommandInfo commandInfoFunction = ruleFunctionCommands.get(indexFunction);
						sb.append(commandInfoFunction.value);
						sb.append("; ");
					}
					sb.append("\n");
				}
				
		        // process images items
				if ((alImageData != null) && (alImageData.size() > 0))
				{
					for (int indexImage = 0; indexImage < alImageData.size(); indexImage++)
					{
						FormElementInfo formElementInfoImage = alImageData.get(indexImage);
						if (bSendingFile == false)
						{
							sb.append("var imageDataURI='");
							sb.append(toJsString(formElementInfoImage.m_strValue));
							sb.append("'; ");
							sb.append("var imageStyle='");
							// A null sub-id leaves the style as an empty string in the preview
							// branch; the export branch then skips styling entirely.
							if (formElementInfoImage.m_strSubId != null)
							{
								sb.append(toJsString(formElementInfoImage.m_strSubId));
							}
							sb.append("'; ");
							sb.append("f2g_setImageDataAndStyle('");
							sb.append(toJsString(formElementInfoImage.m_strId));
							sb.append("', ");
							sb.append("imageDataURI, imageStyle); ");
						}
						else
						{
							sb.append("var imageDiv = document.getElementById('");
							sb.append(toJsString(formElementInfoImage.m_strId));
							sb.append("'); ");
							sb.append("var img=null; ");
							sb.append("img = document.createElement('img'); ");
							sb.append("img.setAttribute('id', '");
							sb.append(toJsString(formElementInfoImage.m_strId));
							sb.append("_img");
							sb.append("'); ");
							sb.append("\n");
							sb.append("var imageDataURI='");
							sb.append(toJsString(formElementInfoImage.m_strValue));
							sb.append("'; ");
							sb.append("\n");
							sb.append("img.src=imageDataURI; ");
							if (formElementInfoImage.m_strSubId != null)
							{
								sb.append("var imageStyle='");
								sb.append(toJsString(formElementInfoImage.m_strSubId));
								sb.append("'; ");
								sb.append("if (img.style.setAttribute) ");
								sb.append("img.style.setAttribute('cssText', imageStyle); ");
								sb.append("else ");
								sb.append("img.setAttribute('style', imageStyle); ");
							}
							// Existing children of the target element are removed first, so it
							// ends up holding only the new img.
							sb.append("while (imageDiv.hasChildNodes()) { imageDiv.removeChild(imageDiv.lastChild); } ");	        
							sb.append("imageDiv.appendChild(img); ");	        
							sb.append("imageDiv.style.border='none'; ");	        
							sb.append("\n");
						}
					}
					sb.append("\n");
				}
	
		        // close the immediate function
				sb.append(" })()");
			}
			// return the command to the caller
			strJScommand = sb.toString();
		}
		catch(Exception ex)
		{
		}
		
		return(strJScommand);
	}
	
	/**
	 * The script that fills an exported page as the preview fills its page, with static images in
	 * place of the drawing pads.
	 */
	String createExportScript(FormData cFormData)
	{
		// Sets the shared form data so that both builders read this form, even when no dialog is
		// showing.
		m_cFormData = cFormData;
		String strScript = Forms2Go.g_cCompanyInfo.getUseCompanyInfo() ? createJsAutoPopulateCommand() + ";\n" : "";
		// The leading javascript: is stripped from every wrapper, leaving plain function
		// expressions that can run as script. When company info is used and the rules script is
		// empty, the result starts with the ";\n" separator.
		return (strScript + createJsSetDataCommand(true)).replace("javascript:(function() {", "(function() {");
	}
	
	// CLASSES ***********************************************************************************
	private class WebViewEventsHandler extends WebViewClient 
	{
        @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
	    	// Returning false lets the WebView load the URL itself, so navigation stays inside the
	    	// preview.
	    	return (false);	
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
        {
        }
        
        /**
         * Each finished load reapplies the data and the size, so a reload fills the form again.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
        	// set data into the form
        	setFormData();
    		
        	// resize the web view
    		resizeWebView();
        }
	}
}
