/*
 * Builds and runs the dialog that asks for a file name and an export type before a form is
 * exported or emailed. The constructor builds the dialog and its buttons. The caller then supplies
 * setFormData and setAction, and show fills in the name and type controls before asking the
 * activity to show dialog 6. Continue validates the name with getData, saves a user-chosen type as
 * the default, dismisses the dialog and posts performAction, which passes m_nExportType and
 * m_strFileName to the activity. A nonzero fixedFileType pins the type: it hides the type buttons,
 * shows the F2GX note instead, and forces every name into that type's form.
 */
package com.eltedor.ftg;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FormExportDialog 
{
	// CREATION DATA
	private FormData m_cFormData;
	/**
	 * Chosen name: set from the form's default in setFormData, then replaced by the user's text in
	 * getData.
	 */
	private String m_strFileName;
	/**
	 * Numeric export type; the buttons map HTML to 2, XML to 3, PDF to 4, CSV to 5 and F2GX to 6.
	 */
	private int m_nExportType;
	/**
	 * One of the ACTION_ constants, set by setAction and dispatched in performAction.
	 */
	private int m_nAction;	
	
	// DIALOG OBJECT
	public Dialog m_dialog;	
	/**
	 * Handler bound to the thread that built the dialog; it is used to post performAction.
	 */
	private Handler m_handler;
	/**
	 * Zero lets the user pick a type. Any other value forces that type, hides the picker, and is
	 * never saved as the default.
	 */
	public int fixedFileType = 0;

	static final int ACTION_EXPORT_FORM = 0;
	static final int ACTION_EMAIL_FORM  = 1;
	static final int ACTION_SHARE_VIA_EMAIL = 2;

	public FormExportDialog()
	{
		createDialog();
	}

	public Dialog getDialog()
	{
		return m_dialog;
	}
	
	public void prepareDialog()
	{
		
	}
	
	/**
	 * Must be called before show, because setData and getData do nothing while m_cFormData is
	 * null. Here m_nExportType still holds the type read in createDialog.
	 */
	public void setFormData(FormData cFormData)
	{
		m_cFormData = cFormData;
		m_strFileName  = m_cFormData.getSaveFileName(m_nExportType);
	}
	
	public void setAction(int nAction)
	{
		m_nAction = nAction;
	}
	
	/**
	 * Visibility and field contents are set before the activity shows the dialog, so it opens
	 * already filled.
	 */
	public void show()
	{
		showFileTypeControls(fixedFileType == 0);
		setData();
		Forms2Go.g_cActivity.showDialog(6);
	}
	
	private void createDialog()
	{
		try
		{
			m_cFormData      = null;
			m_strFileName    = "";
			m_nAction        = ACTION_EXPORT_FORM;
			m_nExportType    = 2;
			m_handler = new Handler();
			// createDialog runs from the constructor, before a caller can set fixedFileType, so
			// this branch reads the stored export type. setData reads the type again each time the
			// dialog is shown.
			if(fixedFileType == 0) {
				m_nExportType = Forms2Go.g_cAppOptionsInfo.getExportFileType();
			} else {
				m_nExportType = fixedFileType;
			}

			Context context = Forms2Go.g_cActivity;
			m_dialog = new Dialog(context);
			m_dialog.setContentView(R.layout.form_export_dialog);
			m_dialog.setTitle(Forms2Go.g_cActivity.getAppTitle());
			
			Button buttonContinue = (Button) m_dialog.findViewById(R.id.dialog_continue_button);
		    buttonContinue.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	// The name must be read before dismissing; an empty one keeps the dialog open.
		        	// The action is posted so it runs after this click handler returns.
		        	if( !getData() )
		        	{
		        		return;
		        	}

					if(fixedFileType == 0) {
						// Only a type the user picked is remembered as the default export type.
						Forms2Go.g_cAppOptionsInfo.setExportFileType(m_nExportType);
					}
		        	
		        	m_dialog.dismiss();
					
		        	if( m_handler != null )
		        	{
		        		m_handler.post(new Runnable() {
		        			public void run() 
		        			{
		        				performAction();
		        			}
		        		});
		        	}
		        	else
		        	{
		        		performAction();
		        	}
		        }
		    });
		    
		    Button buttonCancel = (Button) m_dialog.findViewById(R.id.dialog_cancel_button);
		    buttonCancel.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	m_dialog.dismiss();
		        }
		    });
		    
		    // Done only validates and stores the name and closes the dialog; no action runs.
		    Button buttonDone = (Button) m_dialog.findViewById(R.id.dialog_done_button);
		    buttonDone.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	if( getData() )
		        	{
		        		m_dialog.dismiss();
		        	}
		        }
		    });
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Re-reads the export type on every show and fills the name field with getSaveFileName for
	 * that type and the current m_strFileName. The type buttons are marked only when the user may
	 * choose a type.
	 */
	private void setData()
	{
		try
		{
			if( m_cFormData != null )
			{
				if(fixedFileType == 0) {
					m_nExportType = Forms2Go.g_cAppOptionsInfo.getExportFileType();
				} else {
					m_nExportType = fixedFileType;
				}

				EditText cEditText;
					
				cEditText = (EditText) m_dialog.findViewById(R.id.dialog_form_export_filename);
				String strFileName = m_cFormData.getSaveFileName(m_nExportType, m_strFileName);
				cEditText.setText(strFileName);

				if(fixedFileType == 0) {
					initFileTypeButtons();
				}

			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * An empty name shows a message and returns false, and callers keep the dialog open in that
	 * case. With a fixed type, the typed name is passed through getSaveFileName for that type;
	 * otherwise it is kept as typed. With no form data it returns true and stores nothing.
	 */
	private boolean getData()
	{
		boolean bReturn = true;
		
		try
		{
			if( m_cFormData != null )
			{
				// READ THE FILE NAME ENTERED BY THE USER
				EditText cEditText;
								
				cEditText = (EditText) m_dialog.findViewById(R.id.dialog_form_export_filename);
				String strFileName = cEditText.getText().toString();
				
				if( strFileName == null || strFileName.length() == 0 )
				{
					Forms2Go.g_cActivity.showMessageBox(R.string.app_name, 
							 							R.string.STR_ENTER_FORM_EXPORT, 
							 							R.string.DIALOG_BUTTON_CLOSE);
					bReturn = false;
				}
				else
				{
					if(fixedFileType == 0) {
						m_strFileName = strFileName;
					} else {
						m_strFileName = m_cFormData.getSaveFileName(fixedFileType, strFileName);
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
		return bReturn;
	}
	
	/**
	 * Share via email always passes type 6, whatever type is currently selected.
	 */
	private void performAction()
	{
		switch(m_nAction)
		{
		case ACTION_EXPORT_FORM:
			Forms2Go.g_cActivity.exportForm(m_nExportType, m_strFileName);
			break;
			
		case ACTION_EMAIL_FORM:
			Forms2Go.g_cActivity.emailForm(m_nExportType, m_strFileName);
			break;

			case ACTION_SHARE_VIA_EMAIL:
				Forms2Go.g_cActivity.emailForm(6, m_strFileName);
				break;
			}
	}
	
	/**
	 * Maps a button index to an export type using the same table as processFileTypeButtonTouch:
	 * index 1 gives 4, and any index outside 0 to 4 gives 2.
	 */
	private int getFileTypeByIndex(int index)
	{
		int nExportType = 2;

		switch( index )
		{
		case 0:
			nExportType = 2;
			break;
		case 1:
			nExportType = 4;
			break;
		case 2:
			nExportType = 3;
			break;
		case 3:
			nExportType = 5;
			break;
		case 4:
			nExportType = 6;
			break;
		}
		
		return nExportType;
	}
	
	/**
	 * Rewrites the name field for another type through getSaveFileName, keeping the typed name as
	 * its base.
	 */
	private void changeFileNameExtension( int nExportType )
	{
		EditText cEditText;

		cEditText = (EditText) m_dialog.findViewById(R.id.dialog_form_export_filename);
		String strFileName = cEditText.getText().toString();
		strFileName = m_cFormData.getSaveFileName(nExportType, strFileName);
		cEditText.setText(strFileName);
	}
	
	/**
	 * Shows the current type's button as pressed and installs touch listeners that send releases
	 * to processFileTypeButtonTouch. A type outside the table leaves nSelectedIndex at -1, so no
	 * button shows pressed.
	 */
	private void initFileTypeButtons()
	{
		try
		{
			int nSelectedIndex = -1;
			
			switch(m_nExportType)
			{
			case 2:
				nSelectedIndex = 0;
				break;
			case 4:
				nSelectedIndex = 1;
				break;
			case 3:
				nSelectedIndex = 2;
				break;
			case 5:
				nSelectedIndex = 3;
				break;		
			case 6:
				nSelectedIndex = 4;
				break;		
			}
			
			for( int i = 0; i < 5; i++ )
			{
				Button buttonFileType = null;
				
				switch(i)
				{
				case 0:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_HTML);
					break;
					
				case 1:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_PDF);
					break;
					
				case 2:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_XML);
					break;
				
				case 3:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_CSV);
					break;	
					
				case 4:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_F2GX);
					break;		
				}
				
				if( buttonFileType != null )
				{
					if( i == nSelectedIndex )
					{
						buttonFileType.setPressed(true);
					}
					else
					{
						buttonFileType.setPressed(false);
					}
					
					buttonFileType.setOnTouchListener(new View.OnTouchListener() {
			            @Override
			            public boolean onTouch(View v, MotionEvent event) 
			            {
			                boolean bResult = false;
			                
			                // Down must return true, or the up event that makes the selection
			                // never arrives.
			                if( event.getAction() == MotionEvent.ACTION_DOWN ) 
			                {
				            	// BUTTON DOWN
			                	bResult = true;
			                }
			                else if( event.getAction() == MotionEvent.ACTION_UP ) 
			                {
			                	// BUTTON UP
				            	bResult = true;
				            	
				            	processFileTypeButtonTouch(v.getId());
				            }
	
			                return bResult;
			            }
			        }); 
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Works like a radio group: the touched button is pressed and the others are released. A type
	 * that is neither free nor purchased falls back to HTML (2), rewrites the name, offers the
	 * purchase and returns at once.
	 */
	private void processFileTypeButtonTouch(int clickedButtonId)
	{
		for( int i = 0; i < 5; i++ )
		{
			Button buttonFileType = null;
			int buttonExportType = 2;
			
			try
			{
				switch(i)
				{
				case 0:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_HTML);
					buttonExportType = 2;
					break;
						
				case 1:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_PDF);
					buttonExportType = 4;
					break;
						
				case 2:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_XML);
					buttonExportType = 3;
					break;
					
				case 3:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_CSV);
					buttonExportType = 5;
					break;	
					
				case 4:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_F2GX);
					buttonExportType = 6;
					break;					
				}
				
				if( buttonFileType != null )
				{
					if( buttonFileType.getId() == clickedButtonId )
					{
						if( isSupportedFileType(buttonExportType) )
						{
							buttonFileType.setPressed(true);

							if(fixedFileType == 0) {
								m_nExportType = buttonExportType;
								// getFileTypeByIndex(i) equals buttonExportType for every i, so
								// the name takes the chosen type's form.
								changeFileNameExtension(getFileTypeByIndex(i));
							} else {
								m_nExportType = fixedFileType;
								changeFileNameExtension(fixedFileType);
							}
						}
						else
						{
							buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_HTML);
							buttonFileType.setPressed(true);
							m_nExportType = 2;
							changeFileNameExtension(2);
							
							Forms2Go.g_cActivity.askQuestion(R.string.app_name,
															 R.string.STR_QUESTION_BUY_FORM_FORMATS,
															 R.string.DIALOG_BUTTON_YES,
															 R.string.DIALOG_BUTTON_NO,
															 new Forms2Go.AskQuestionHandler() {

																@Override
																public void processPositiveResponse() 
																{
																	Forms2Go.g_cActivity.manageSettingsPurchases();
																}

																@Override
																public void processNegativeResponse() 
																{
																}
								
							});
							
							return;
						}
					}
					else
					{
						buttonFileType.setPressed(false);
					}
				}
			}
			catch(Exception e)
			{
				// A failed lookup stops the scan of the remaining buttons.
				break;
			}
		}
	}
	
	/**
	 * Types 2 and 6 are always allowed; any other type depends on whether the data-formats product
	 * was already purchased through g_cPaymentHelper.
	 */
	private boolean isSupportedFileType(int fileType)
	{
		boolean bSupported;
		
		if( fileType == 2 ||
			fileType == 6 )
		{
			bSupported = true;
		}
		else
		{
			boolean bWasPurchased = Forms2Go.g_cPaymentHelper.wasProductAlreadyPurchased(Forms2Go.g_cPaymentHelper.getF2G_FORMS_DATA_FORMATS());
			bSupported = bWasPurchased;
		}
		
		return bSupported;
	}
	
	/**
	 * Shows the type label and all five type buttons when bShow is true, and the F2GX note
	 * otherwise; the two groups are always set to opposite states.
	 */
	private void showFileTypeControls( boolean bShow )
	{
		try
		{	
			TextView textFileType = (TextView) m_dialog.findViewById(R.id.dialog_form_export_filetype_text);
			textFileType.setVisibility( bShow ? View.VISIBLE : View.GONE );
			
			for( int i = 0; i < 5; i++ )
			{
				Button buttonFileType = null;
				
				switch(i)
				{
				case 0:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_HTML);
					break;
					
				case 1:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_PDF);
					break;
					
				case 2:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_XML);
					break;
				
				case 3:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_CSV);
					break;	
			
				case 4:
					buttonFileType = (Button) m_dialog.findViewById(R.id.fileformat_button_F2GX);
					break;										
				}
				
				if( buttonFileType != null )
				{
					buttonFileType.setVisibility( bShow ? View.VISIBLE : View.GONE );
				}
			}

			TextView textF2GX = (TextView) m_dialog.findViewById(R.id.dialog_form_export_f2gx_text);
			textF2GX.setVisibility(bShow ? View.GONE :  View.VISIBLE);

		}
		catch(Exception e)
		{
		}
	}	
}
