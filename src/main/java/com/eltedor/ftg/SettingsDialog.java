/*
 * Builds and runs a settings dialog with three pages chosen from a left-hand list: general
 * options, in-app purchases and company info. The constructor builds the dialog once, wiring each
 * control handler and registering a purchase callback with the shared payment helper. Each show()
 * copies stored values from the shared app options and company info objects into the controls,
 * resets to the first page, and asks the activity to show dialog 5. Done copies the controls back
 * and saves both objects, while Cancel reloads company info and dismisses. A picked logo arrives
 * through changeCompanyLogo and is stored as a base64 PNG data URI.
 */
package com.eltedor.ftg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SettingsDialog 
{
	/**
	 * Set once in createDialog and never replaced; isShowing guards against null, but every other
	 * method assumes the dialog exists and relies on its catch blocks if it does not.
	 */
	public Dialog m_dialog = null;
	/**
	 * Labels for the left list, filled in createLeftListView in page order; the same list object
	 * backs the adapter, whose getView reads it by position.
	 */
	private ArrayList<String>	m_leftListItems = null;
	/**
	 * Index of the highlighted page, one of the nTAB constants; the adapter's getView reads it to
	 * colour rows, so it must be updated before the list redraws.
	 */
	private int 				m_selectedLeftListItemPosition = 0;
	
	/**
	 * Index i here, list position i and the nTAB constants must line up: tab1 is general (0), tab2
	 * is purchase (1), tab3 is company info (2). showRightPage walks this array to show one page
	 * and hide the rest.
	 */
	private int[] pagesId = new int[] { 
		R.id.tab1, R.id.tab2, R.id.tab3
	};
	
	/**
	 * Final ints initialised with constants are constant variables in Java, which is what lets
	 * showRightPage use them as case labels.
	 */
	private final int nTAB_GENERAL = 0;
	private final int nTAB_PURCHASE = 1;
	private final int nTAB_COMPANY_INFO = 2;
	
	
	/**
	 * Builds the whole dialog at once from Forms2Go.g_cActivity, so that activity must already be
	 * set when this object is constructed.
	 */
	public SettingsDialog()
	{
		createDialog();
	}
	
	/**
	 * Returns the single dialog built in the constructor; no call here rebuilds it.
	 */
	public Dialog getDialog()
	{
		return m_dialog;
	}
	
	/**
	 * Has no body, so calling it changes no state.
	 */
	public void prepareDialog()
	{
	}
	
	public void show()
	{
		// Controls are filled first, and enable states recomputed, so the general page is correct
		// when prepareDialogLayout switches to it; each show therefore starts on the general page
		// with the stored values, whatever was edited before.
		setData();
		prepareDialogLayout();
		// Display goes through the activity's id-based dialog mechanism with id 5 rather than
		// m_dialog.show().
		Forms2Go.g_cActivity.showDialog(5);
	}
	
	public void showPurchasePage()
	{
		// show() must run first because it resets the selection to the general page; switching
		// afterwards leaves the purchase page visible.
		show();
		processShowPurchasePage();
	}

	/**
	 * True only when the picked image was decoded and stored in company info. The logo stays in
	 * memory until Done saves company info; Cancel's load() discards it.
	 */
	public boolean changeCompanyLogo(Intent data)
	{
		return processChangeCompanyLogo(data);
	}
	
	public boolean isShowing()
	{
		// A null dialog counts as not showing.
		if( m_dialog != null )
		{
			return m_dialog.isShowing();
		}
		
		return false;
	}
	
	
	
	@SuppressWarnings("deprecation")
	private void createDialog()
	{
		try
		{
			Context context = Forms2Go.g_cActivity;
			// Uses the platform's base Theme rather than a dialog theme, with the settings layout
			// set as content below.
			m_dialog = new Dialog(context, android.R.style.Theme);
			
	        m_dialog.setContentView(R.layout.settings_dialog);
	        // The title is the activity title, a space, then the localized settings title string.
	        m_dialog.setTitle(Forms2Go.g_cActivity.getTitle() + " " + Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_TITLE));
	        
	        // The list gets its labels, adapter and click listener first; prepareDialogLayout then
	        // selects position 0 and shows tab1 while hiding the other pages.
	        createLeftListView();
	        prepareDialogLayout();
	        
	        
	        // - Set the auto generate click handler
	        CheckBox checkAutoGenerate= (CheckBox)m_dialog.findViewById(R.id.settings_check_auto_generate);
	        // Each lookup is null-checked, so a layout without a given control just skips its
	        // handler.
	        if( checkAutoGenerate != null )
	        {
	        	// Toggling the checkbox enables or disables the starting number field at once; the
	        	// checked value is stored only when Done runs getData.
	        	checkAutoGenerate.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
						enableAutoGenerateControls();
					}
	        	});
	        }
	        
	        
	        // - Set the use company info click handler
	        CheckBox checkUseCompanyInfo= (CheckBox)m_dialog.findViewById(R.id.settings_check_use_company_info);
	        if( checkUseCompanyInfo != null )
	        {
	        	// Toggling the checkbox enables or disables every company info label and field,
	        	// plus the logo button, at once.
	        	checkUseCompanyInfo.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
						enableCompanyInfoControls();
					}
	        	});
	        }
	        
	        
	        // - Set the company logo button click handler
	        Button buttonLogo= (Button)m_dialog.findViewById(R.id.dialog_settings_logo);
	        if( buttonLogo != null )
	        {
	        	// Starts the image picker; the result comes back through the activity and reaches
	        	// changeCompanyLogo.
	        	buttonLogo.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
						chooseCompanyLogo();
					}
	        	});
	        }
	        
	        
	        // - Set the purchase buttons click handlers
	        Button buttonPurchase1 = (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_customize_forms);
	        if( buttonPurchase1 != null )
	        {
	        	// Each purchase button passes its product id from the payment helper; the outcome
	        	// arrives later through the callback registered at the end of this method.
	        	buttonPurchase1.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
						makePurchase( Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION() );
					}
	        	});
	        }
	        
	        Button buttonPurchase2 = (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_forms_data_formats);
	        if( buttonPurchase2 != null )
	        {
	        	buttonPurchase2.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
						makePurchase( Forms2Go.g_cPaymentHelper.getF2G_FORMS_DATA_FORMATS() );
					}
	        	});
	        }
	        
	        
	        // - Set the restore purchases button click handler
	        Button buttonRestore= (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_restore);
	        if( buttonRestore != null )
	        {
	        	// Asks the payment helper to restore purchases; any resulting update reaches this
	        	// dialog only through the purchase callback.
	        	buttonRestore.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
						restorePurchases();
					}
	        	});
	        }
	        
	        // - Set the Cancel/OK buttons click handlers
	        Button buttonCancel = (Button)m_dialog.findViewById(R.id.dialog_cancel_button);
	        // Unlike the lookups above, this one has no null check, so a missing button throws
	        // into the outer catch and every later step of this method is skipped.
	        buttonCancel.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					// Closing without getData() discards any edits, and load() drops a logo picked
					// meanwhile. The next show() reloads the stored values through setData().
					Forms2Go.g_cCompanyInfo.load();
					m_dialog.dismiss();
				}
        	});
	        
	        Button buttonDone = (Button)m_dialog.findViewById(R.id.dialog_done_button);
	        // getData writes every control into the shared app options and company info objects
	        // and saves both before the dialog closes.
	        buttonDone.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					getData();
					m_dialog.dismiss();
				}
        	});
	        
	        
	        
	        // Registered once, at construction, so purchase events reach this dialog even while it
	        // is hidden and refresh the controls of a dismissed dialog.
	        Forms2Go.g_cPaymentHelper.setPurchaseCallback(
	        		new PaymentHelperImpl.F2GPurchaseCallback()
	        		{
						@Override
						public void purchaseCompletedSuccessfully(String productId, int nQuantity, long nPurchaseTime) 
						{
							// Control updates are posted through runOnUiThread so the refresh runs
							// on the UI thread, whatever thread the helper calls back on.
							Forms2Go.g_cActivity.runOnUiThread(new Runnable() 
					        {
					            public void run() 
					            {
					            	refreshPurchasePage();
					            }
					        });
						}


						// Cancellation and refund leave the purchase page as it is; it is brought
						// up to date the next time it is refreshed.
						@Override
						public void purchaseWasCanceled(String productId) 
						{
						}


						@Override
						public void purchaseWasRefunded(String productId) 
						{
						}


						@Override
						public void purchaseFailed(String productId, String errorMessage)
						{
							// A null or empty message is dropped, so a failure without text shows
							// nothing.
							if( errorMessage != null && errorMessage.length() > 0 )
							{
								Forms2Go.g_cActivity.showMessageBox(R.string.app_name, errorMessage, R.string.DIALOG_BUTTON_OK);
							}	
						}


						@Override
						public void productPricesAvailable() 
						{
							// Prices requested by refreshPurchasePage land here; redrawing the
							// page replaces the plain purchase labels with price labels.
							Forms2Go.g_cActivity.runOnUiThread(new Runnable() 
					        {
					            public void run() 
					            {
					            	refreshPurchasePage();
					            }
					        });
						}
	        		}
	        );
		}
		catch(Exception ex)
		{
		}
	}
	

	/**
	 * Copies stored options into the controls, field for field with getData. One try covers all
	 * steps, so an exception leaves the remaining controls unset.
	 */
	private void setData()
	{
		try
		{
			CheckBox checkControl = null;
			EditText editControl = null;
			
			// - TAB 1:
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_auto_generate);
			if( checkControl != null )
			{
				checkControl.setChecked( Forms2Go.g_cAppOptionsInfo.getUseAutoCounter() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_starting_number);
			if( editControl != null )
			{
				// The starting number is stored and shown as text; neither this method nor getData
				// parses it.
				editControl.setText( Forms2Go.g_cAppOptionsInfo.getAutoCounterStart() );
			}
			
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_geo_coordinates);
			if( checkControl != null )
			{
				checkControl.setChecked( Forms2Go.g_cAppOptionsInfo.getCaptureGeoCoord() );
			}
			
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_pure_html);
			if( checkControl != null )
			{
				checkControl.setChecked( Forms2Go.g_cAppOptionsInfo.getExportPureHtml() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email_subject);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cAppOptionsInfo.getEmailSubject() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email_message_text);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cAppOptionsInfo.getEmailMessageText() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email_recipients);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cAppOptionsInfo.getEmailRecipients() );
			}
			
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_show_currency_symbol);
			if( checkControl != null )
			{
				checkControl.setChecked( Forms2Go.g_cAppOptionsInfo.getShowCurrencySymbol() );
			}
			
			
			
			// - TAB 3: Company Info
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_use_company_info);
			if( checkControl != null )
			{
				checkControl.setChecked( Forms2Go.g_cCompanyInfo.getUseCompanyInfo() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_company_name);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getCompanyName() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_street_address);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getStreetAddress() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_city);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getCity() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_state);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getState() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_zip);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getZip() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_phone);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getPhone() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getEmail() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_website);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getWebsite() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_extrainfo);
			if( editControl != null )
			{
				editControl.setText( Forms2Go.g_cCompanyInfo.getExtraInfo() );
			}
			
			// CheckBox.setChecked does not fire the click listeners, so the enabled states must be
			// recomputed here from the freshly loaded boxes.
			enableCompanyInfoControls();
			enableAutoGenerateControls();
		}
		catch(Exception ex)
		{
		}
	}
	
	
	/**
	 * Mirrors setData in reverse, then saves. An exception partway leaves earlier setters applied
	 * in memory and skips both save calls.
	 */
	private void getData()
	{
		try
		{
			CheckBox checkControl = null;
			EditText editControl = null;
			
			// - TAB 1:
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_auto_generate);
			if( checkControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setUseAutoCounter( checkControl.isChecked() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_starting_number);
			if( editControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setAutoCounterStart( editControl.getText().toString() );
			}
			
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_geo_coordinates);
			if( checkControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setCaptureGeoCoord( checkControl.isChecked() );
			}
			// Reads the stored value rather than the checkbox, so with a missing checkbox location
			// capture follows the previous setting; start or stop is called on every Done, changed
			// or not.
			if( Forms2Go.g_cAppOptionsInfo.getCaptureGeoCoord() )
			{
				Forms2Go.g_cGeoLocationUtil.start();
			}
			else
			{
				Forms2Go.g_cGeoLocationUtil.stop();
			}
			
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_pure_html);
			if( checkControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setExportPureHtml( checkControl.isChecked() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email_subject);
			if( editControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setEmailSubject( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email_message_text);
			if( editControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setEmailMessageText( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email_recipients);
			if( editControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setEmailRecipients( editControl.getText().toString() );
			}
			
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_show_currency_symbol);
			if( checkControl != null )
			{
				Forms2Go.g_cAppOptionsInfo.setShowCurrencySymbol( checkControl.isChecked() );
			}
			
			// - TAB 3: Company Info
			checkControl = (CheckBox)m_dialog.findViewById(R.id.settings_check_use_company_info);
			if( checkControl != null )
			{
				// When the customization purchase is missing, refreshCompanyInfoPage has already
				// unchecked this box, so Done after visiting that page stores false.
				Forms2Go.g_cCompanyInfo.setUseCompanyInfo( checkControl.isChecked() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_company_name);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setCompanyName( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_street_address);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setStreetAddress( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_city);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setCity( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_state);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setState( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_zip);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setZip( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_phone);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setPhone( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setEmail( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_website);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setWebsite( editControl.getText().toString() );
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_extrainfo);
			if( editControl != null )
			{
				Forms2Go.g_cCompanyInfo.setExtraInfo( editControl.getText().toString() );
			}
			
			
			// - Save the data
			Forms2Go.g_cAppOptionsInfo.save();
			Forms2Go.g_cCompanyInfo.save();
		}
		catch(Exception ex)
		{
		}
	}
	
	
	/**
	 * Applies the checked state of the use-company-info box to each company label and field, the
	 * logo label and button, and the extra info description. The checkbox itself is not
	 * null-checked, so if it is missing the catch skips every change.
	 */
	private void enableCompanyInfoControls()
	{
		try
		{
			CheckBox checkUseCompanyInfo = (CheckBox)m_dialog.findViewById(R.id.settings_check_use_company_info);
			boolean bEnable = checkUseCompanyInfo.isChecked();
			
			TextView labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_company_name);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			EditText editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_company_name);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_logo);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			Button buttonControl = (Button)m_dialog.findViewById(R.id.dialog_settings_logo);
			if( buttonControl != null )
			{
				buttonControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_street_address);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_street_address);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_city);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_city);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_state);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_state);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_zip);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_zip);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_phone);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_phone);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_email);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_email);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_website);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_website);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_extrainfo);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
			
			editControl = (EditText)m_dialog.findViewById(R.id.settings_edit_extrainfo);
			if( editControl != null )
			{
				editControl.setEnabled(bEnable);
			}
			
			labelControl = (TextView)m_dialog.findViewById(R.id.settings_label_extrainfo_desc);
			if( labelControl != null )
			{
				labelControl.setEnabled(bEnable);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	
	/**
	 * The picked image comes back to the activity's result handling under REQUEST_COMPANY_LOGO. The
	 * returned Intent is what changeCompanyLogo takes.
	 */
	private void chooseCompanyLogo()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		
		Forms2Go.g_cActivity.startActivityForResult(Intent.createChooser(intent, Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_COMPANY_LOGO)), Forms2Go.REQUEST_COMPANY_LOGO);
	}
	
	
	/**
	 * Pipeline: content URI, MediaStore file path, decoded bitmap, PNG written to a temp file,
	 * bytes read back, base64, then a data URI with the bitmap's size. Each failed step returns
	 * false, and any exception is caught, also giving false.
	 */
	private boolean processChangeCompanyLogo(Intent data)
	{
		boolean bReturn = false;
		
		if( data == null )
		{
			return bReturn;
		}
		
		try 
		{
			// - Get the selected image
		    Uri imageUri = data.getData();
		    if( imageUri == null )
		    {
		    	return bReturn;
		    }
		    
		    // Asks only for the DATA column, the file path of the image, which the query below
		    // reads from the first row.
		    String[] filePathColumn = { 	
		    	MediaStore.Images.Media.DATA 
		    };
		         
		    		         
		    // - Get the cursor, which is closed however the reading ends
		    String imageFilePath;
		    try (Cursor cursor = Forms2Go.g_cActivity.getContentResolver().query(imageUri, filePathColumn, null, null, null))
		    {
			    cursor.moveToFirst();
			             
			    // - Read the file path from the first row
			    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			    imageFilePath = cursor.getString(columnIndex);
		    }
		     
		    if( imageFilePath == null || imageFilePath.length() == 0 )
		    {
		    	return bReturn;
		    }
		    
		     
		    // - Decode the selected image
		    Bitmap selectedImage = BitmapFactory.decodeFile(imageFilePath);
		    if( selectedImage == null )
		    {
		    	return bReturn;
		    }
		    
		    
		    // - Write the image as PNG to a temp file
		    File fileTemp = new File(Forms2Go.g_cFormsManager.getAppExternalDirectory(),"temp.png");
		    if( !fileTemp.exists() )
		    {
		    	fileTemp.createNewFile();
		    }
		    
		    FileOutputStream out = new FileOutputStream(fileTemp);
		    // PNG is lossless, so Android ignores the quality value of 50 for this format.
		    selectedImage.compress(Bitmap.CompressFormat.PNG, 50, out);
		    out.close();
		    
		    
		    // - Now read the PNG image data into the byPNGdata array
		    FileInputStream input = new FileInputStream(fileTemp);
		    // For a FileInputStream of a whole file, available() is its remaining length, so this
		    // doubles as the file size; zero bytes returns false.
		    if( input.available() <= 0 )
		    {
		    	return false;
		    }
		    
		    byte[] byPNGdata = new byte[input.available()];
		    // One read call is expected to fill the whole array sized from available().
		    input.read(byPNGdata);
		    input.close();
		    // The temp file is deleted only on this path; the earlier returns leave it in place.
		    fileTemp.delete();
		    
		    
		    // - Encode the PNG data
		    String strEncodedImage = Base64Util.encodeBytes(byPNGdata);
		    
		    
		    // - Set the data in the company info
		    Forms2Go.g_cCompanyInfo.setCompanyLogoEncoded( "data:image/png;base64," + strEncodedImage );
		    Forms2Go.g_cCompanyInfo.setCompanyLogoWidth( selectedImage.getWidth() );
		    Forms2Go.g_cCompanyInfo.setCompanyLogoHeight( selectedImage.getHeight() );
		    
		    bReturn = true;
		}
		catch (Exception e) 
		{
		}
				    
		return bReturn;
	}
			
	
	
	/**
	 * Fills the three labels, attaches the adapter and routes row clicks to showRightPage; the row
	 * position is used directly as the page index.
	 */
	private void createLeftListView()
	{
		try
		{
			ListView listView = (ListView)m_dialog.findViewById(R.id.settings_left_list_view);
			listView.setScrollbarFadingEnabled(true);
			
			m_selectedLeftListItemPosition = nTAB_GENERAL;
			
			// - Fill the strings
			m_leftListItems = new ArrayList<String>();
			// Label order must match pagesId and the nTAB constants.
			m_leftListItems.add( Forms2Go.g_cActivity.getResourceString( R.string.DIALOG_SETTINGS_LEFTLISTITEM_1 ) );
			m_leftListItems.add( Forms2Go.g_cActivity.getResourceString( R.string.DIALOG_SETTINGS_LEFTLISTITEM_2 ) );
			m_leftListItems.add( Forms2Go.g_cActivity.getResourceString( R.string.DIALOG_SETTINGS_LEFTLISTITEM_3 ) );

			
			// - Set the adapter
			LeftListSelectionAdapter adapter = new LeftListSelectionAdapter();
            listView.setAdapter(adapter);

            listView.setOnItemClickListener( 
            	new AdapterView.OnItemClickListener() 
            	{
            		@Override
            		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            		{
            			// - Set the selected position
            			m_selectedLeftListItemPosition = position;
            			
            			// invalidateViews makes the list call getView again, so the row colours
            			// follow the new selected position.
            			ListView listView = (ListView)m_dialog.findViewById(R.id.settings_left_list_view);
            			listView.setSelection(m_selectedLeftListItemPosition);
            			listView.invalidateViews();
            			
            			
            			// - Show the selected page
            			showRightPage(position);
            		}
            	}
            );       
		}
		catch( Exception ex )	
		{
		}
	}
	
		
	/**
	 * Resets selection to the general page on every call. The catch covers a missing list view, in
	 * which case no page is switched.
	 */
	private void prepareDialogLayout()
	{
		try
		{
			// - Always show the first item selected
			ListView listView = (ListView)m_dialog.findViewById(R.id.settings_left_list_view);
			
			m_selectedLeftListItemPosition = nTAB_GENERAL;
			listView.setSelection(m_selectedLeftListItemPosition);
			
			
			// - Always switch to first page
			showRightPage(m_selectedLeftListItemPosition);
		}
		catch( Exception ex )	
		{
		}
	}
	
	
	/**
	 * Dialog subclass whose onAttachedToWindow only calls super; createDialog builds a plain
	 * Dialog.
	 */
	class CustomDialog extends Dialog
	{

		public CustomDialog(Context context, int theme) {
			super(context, theme);
		}
	
		@Override
		public void onAttachedToWindow()
		{
			super.onAttachedToWindow();
	
		}

	}
	
	
	
	/**
	 * Makes only pagesId[positionSelected] visible and hides the others with GONE; a position
	 * outside 0 to 2 hides all three. The purchase and company pages are refreshed on entry, while
	 * the general page relies on what setData loaded.
	 */
	private void showRightPage(int positionSelected)
	{
		try
		{
			// - Show only the selected page
			for( int i = 0; i < pagesId.length; i++ )
			{
				View pageView = m_dialog.findViewById(pagesId[i]);
				if( pageView != null )
				{
					if( i == positionSelected )
					{
						pageView.setVisibility( View.VISIBLE );
					}
					else
					{
						pageView.setVisibility( View.GONE );
					}
				}
			}
			
			
			switch(positionSelected)
			{
			// Refreshing on each visit keeps prices and owned states current; it also repeats the
			// unsupported message on every visit while purchases are unsupported.
			case nTAB_PURCHASE:
				refreshPurchasePage();
				break;
				
			case nTAB_COMPANY_INFO:
				refreshCompanyInfoPage();
				break;
			}
			
			
			// - Scroll the right panel to top
			ScrollView scrollView = (ScrollView)m_dialog.findViewById(R.id.settings_right_panel);
			if( scrollView != null )
			{
				scrollView.setScrollY(0);
				scrollView.requestLayout();
			}
		}
		
		catch( Exception ex )	
		{
		}
	}
	
	
	/**
	 * Exceptions from the helper are swallowed; success, failure and prices come back only through
	 * the registered callback.
	 */
	private void makePurchase(String productID)
	{
		try
		{
			Forms2Go.g_cPaymentHelper.buyProduct(productID);
		}
		
		catch( Exception ex )	
		{
		}
	}
	
	
	
	private void restorePurchases()
	{
		try
		{
			Forms2Go.g_cPaymentHelper.restorePurchases();
		}
		
		catch( Exception ex )	
		{
		}
	}
	
	
	
	/**
	 * If purchases are unsupported, both purchase buttons are disabled, a message is shown and
	 * nothing else runs. Otherwise each button gets one of three labels: owned shows the
	 * already-purchased text and is disabled; not owned with a known price shows the price label,
	 * a space and the price, such as the price label followed by " $1.99"; not owned without a
	 * price shows the plain purchase text.
	 */
	private void refreshPurchasePage()
	{
		try
		{
			// - Check if the payment is supported
			boolean bPurchasesSuppoted = Forms2Go.g_cPaymentHelper.isSupported();
			if( bPurchasesSuppoted == false )
			{
				Button buttonPurchase1 = (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_customize_forms);
				if( buttonPurchase1 != null )
				{
					buttonPurchase1.setEnabled(false);
				}
				
				Button buttonPurchase2 = (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_forms_data_formats);
				if( buttonPurchase2 != null )
				{
					buttonPurchase2.setEnabled(false);
				}
				
				Forms2Go.g_cActivity.showMessageBox(R.string.app_name, R.string.MSG_PURCHASES_NOT_SUPPORTED, R.string.DIALOG_BUTTON_OK);
				return;
			}
			
			
			// - First check if the product prices are loaded
			if( Forms2Go.g_cPaymentHelper.knowsProductPrices() == false )
			{
				// - Retrieve the product prices
				Forms2Go.g_cPaymentHelper.retrieveProductPrices();
			}
			
			
			// - Set the custom controls data
			Button buttonPurchase1 = (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_customize_forms);
			if( buttonPurchase1 != null )
			{
				boolean bAlreadyPurchased = Forms2Go.g_cPaymentHelper.wasProductAlreadyPurchased(Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION());
				
				String textButton;
				if( bAlreadyPurchased == false )
				{
					String strPrice = Forms2Go.g_cPaymentHelper.getProductPrice( Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION() );
					if( strPrice == null || strPrice.length() == 0 )
					{
						textButton = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON);
					}
					else
					{
						textButton = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON_PRICE) + " " + strPrice;
					}
				}
				else
				{
					textButton = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON_ALREADY);
				}
				
				buttonPurchase1.setText( textButton );
				// Enabled only while the product is not owned, so a purchased product cannot be
				// bought twice from here.
				buttonPurchase1.setEnabled( (bAlreadyPurchased == false) );
			}
			
			
			// - Set the data formats data
			Button buttonPurchase2 = (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_forms_data_formats);
			if( buttonPurchase2 != null )
			{
				boolean bAlreadyPurchased = Forms2Go.g_cPaymentHelper.wasProductAlreadyPurchased(Forms2Go.g_cPaymentHelper.getF2G_FORMS_DATA_FORMATS());
				
				String textButton;
				if( bAlreadyPurchased == false )
				{
					String strPrice = Forms2Go.g_cPaymentHelper.getProductPrice( Forms2Go.g_cPaymentHelper.getF2G_FORMS_DATA_FORMATS() );
					if( strPrice == null || strPrice.length() == 0 )
					{
						textButton = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON);
					}
					else
					{
						textButton = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON_PRICE) + " " + strPrice;
					}
				}
				else
				{
					textButton = Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SETTINGS_PURCHASE_BUTTON_ALREADY);
				}
				
				buttonPurchase2.setText( textButton );
				buttonPurchase2.setEnabled( (bAlreadyPurchased == false) );
			}
		}
		
		catch( Exception ex )	
		{
		}
	}
	
	
	/**
	 * Gates company info on the customization purchase. Without it, the purchase panel is shown
	 * and the use-company-info box is unchecked and disabled, which disables every field. With it,
	 * the panel is hidden and the box re-enabled, and the fields follow whatever the box holds.
	 */
	private void refreshCompanyInfoPage()
	{
		try
		{
			boolean bAlreadyPurchased = Forms2Go.g_cPaymentHelper.wasProductAlreadyPurchased(Forms2Go.g_cPaymentHelper.getF2G_FORMS_CUSTOMIZARTION());
			if( bAlreadyPurchased == false )
			{
				View purchaseLayout = m_dialog.findViewById(R.id.tab3_purchase);
				if( purchaseLayout != null )
				{
					purchaseLayout.setVisibility( View.VISIBLE );
				}
				
				
				Button buttonPurchase2 = (Button)m_dialog.findViewById(R.id.dialog_settings_purchase_customize_forms_2);
				if( buttonPurchase2 != null )
				{
					// A new listener replaces the old one each time the page is shown; clicking
					// jumps to the purchase page the same way processShowPurchasePage does.
					buttonPurchase2.setOnClickListener(new View.OnClickListener() 
			        {
						@Override
						public void onClick(View v) 
						{
							m_selectedLeftListItemPosition = nTAB_PURCHASE;
			            	
			    			ListView listView = (ListView)m_dialog.findViewById(R.id.settings_left_list_view);
			    			if( listView != null )
			    			{
			    				listView.setSelection(m_selectedLeftListItemPosition);
			    				if( listView.getAdapter() != null )
			    				{
			    					((LeftListSelectionAdapter)listView.getAdapter()).notifyDataSetChanged();
			    				}
			    			}
			    			showRightPage(m_selectedLeftListItemPosition);
						}
		        	});
				}
				
				CheckBox checkUseCompanyInfo = (CheckBox)m_dialog.findViewById(R.id.settings_check_use_company_info);
				if( checkUseCompanyInfo != null )
				{
					checkUseCompanyInfo.setEnabled(false);
					// Only the control changes here; the stored setting changes only if Done is
					// pressed.
					checkUseCompanyInfo.setChecked(false);

					enableCompanyInfoControls();
				}
			}
			else
			{
				View purchaseLayout = m_dialog.findViewById(R.id.tab3_purchase);
				if( purchaseLayout != null )
				{
					purchaseLayout.setVisibility( View.GONE );
				}
				
				CheckBox checkUseCompanyInfo = (CheckBox)m_dialog.findViewById(R.id.settings_check_use_company_info);
				if( checkUseCompanyInfo != null )
				{
					// The box is not re-checked; it keeps the state setData loaded or the user
					// left, including an earlier uncheck in the same session.
					checkUseCompanyInfo.setEnabled(true);
					enableCompanyInfoControls();
				}
			}
		}
		
		catch( Exception ex )	
		{
		}
	}
	
	
	/**
	 * Same steps as a row click on the purchase item: set the position, select the row, notify the
	 * adapter so rows recolour, and show the page. It has no try block, so exceptions reach the
	 * caller.
	 */
	private void processShowPurchasePage()
	{
		m_selectedLeftListItemPosition = nTAB_PURCHASE;
    			
		ListView listView = (ListView)m_dialog.findViewById(R.id.settings_left_list_view);
		if( listView != null )
		{
    		listView.setSelection(m_selectedLeftListItemPosition);
    		if( listView.getAdapter() != null )
    		{
    			((LeftListSelectionAdapter)listView.getAdapter()).notifyDataSetChanged();
    		}
		}
    	showRightPage(m_selectedLeftListItemPosition);
	}
	
	

	/**
	 * Backed by m_leftListItems and recolours each row from m_selectedLeftListItemPosition, so a
	 * redraw is needed after that field changes.
	 */
	class LeftListSelectionAdapter extends ArrayAdapter<String>
    {
        LeftListSelectionAdapter()
        {
        	super(Forms2Go.g_cActivity, R.layout.settings_left_list_row, m_leftListItems);
        }

 
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // - The convertView view is reused whenever possible
            View row = convertView;
            
            try
            {
	            // A recycled row is reused as is; a new one is inflated with the parent for layout
	            // parameters but not attached, since the ListView adds rows itself.
	            if( row == null )
	            {
	            	LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
	                row = inflater.inflate(R.layout.settings_left_list_row, parent, false);
	            }
	
	            
	            // - Get the setting name
	            String strSettingName = m_leftListItems.get(position);
	            
	            
	            // - Set the string data
	            TextView labelSettingName = (TextView)row.findViewById(R.id.setting_name);
	            labelSettingName.setText(strSettingName);
	            
	            
	            // - Set the text color
	            if( position == m_selectedLeftListItemPosition )
	            {
	            	labelSettingName.setTextColor(Color.WHITE);
	            }
	            else
	            {
	            	labelSettingName.setTextColor(Color.GRAY);
	            }
            }
            catch( Exception ex )	
    		{
    		}
            
            // On an exception the row is returned as far as it was set up, or null if inflation
            // failed.
            return row;
         }
    }
	

	/**
	 * The starting number field is enabled only while the auto generate box is checked; a missing
	 * checkbox throws into the catch and leaves the field as it was.
	 */
	private void enableAutoGenerateControls()
	{
		try
		{
			CheckBox checkAutoGenerate = (CheckBox)m_dialog.findViewById(R.id.settings_check_auto_generate);
			
			EditText editStartingNumber = (EditText)m_dialog.findViewById(R.id.settings_edit_starting_number);
			if( editStartingNumber != null )
			{
				editStartingNumber.setEnabled(checkAutoGenerate.isChecked());
			}
		}
		catch(Exception ex)
		{
		}
	}

}
