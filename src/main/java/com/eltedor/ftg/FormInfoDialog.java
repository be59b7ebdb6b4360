/*
 * Shows a dialog for editing a form's title and, for a copy action, passes the entered title on to
 * the activity's form copy. The constructor builds the dialog from Forms2Go.g_cActivity, so that
 * activity must already be set. Call setFormData before setAction, because setFormData resets the
 * action. show fills the title box, then opens the dialog through the activity. When Done is
 * pressed, getData checks the title and stores it. The dialog is then dismissed, and for a copy
 * the action runs afterwards through the Handler.
 */
package com.eltedor.ftg;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class FormInfoDialog
{
	// action constants
	static final int	ACTION_UNDEFINED	= 0;
	/**
	 * Prefills the title with " - copy" and, on Done, calls copyForm with the typed title instead
	 * of renaming the form.
	 */
	static final int	ACTION_COPY_FORM	= 1;
	
	public			Dialog				m_dialog;
	private FormData		m_cFormData;
	/**
	 * Reset to ACTION_UNDEFINED by setFormData and by createDialog.
	 */
	private int				m_nAction;
	/**
	 * Holds the typed title when an action is set; the FormData title is left unchanged in that
	 * case.
	 */
	private String			m_strFormTitle;
	private Handler			m_handler;
	
	//---------------------------------------
	public FormInfoDialog()
	{
		createDialog();
	}
	
	//---------------------------------------
	public Dialog getDialog()
	{
		return m_dialog;
	}
	
	//--------------------------------------------
	public void prepareDialog()
	{
	}
	
	//--------------------------------------------
	public void setFormData(FormData cFormData)
	{
		m_cFormData		= cFormData;
		m_nAction		= ACTION_UNDEFINED;
	}
	
	//--------------------------------------------
	public void setAction(int nAction)
	{
		m_nAction = nAction;
		
		// set proper title of the button based on the action
		try
		{
			Button b = (Button) m_dialog.findViewById(R.id.dialog_done_button);
			if(b != null)
			{
				// Only ACTION_UNDEFINED gets the Done label; every other action shows Continue.
				b.setText(m_nAction == ACTION_UNDEFINED ? R.string.DIALOG_BUTTON_DONE : R.string.DIALOG_BUTTON_CONTINUE);
			}
		}
		catch(Exception ce)
		{
		}
	}
	
	//--------------------------------------------
	public void show()
	{
		// set data
		setData();
		
		// setData runs first so the edit box already holds the title when the dialog appears.
		Forms2Go.g_cActivity.showDialog(3);
	}
	
	//---------------------------------------
	private void createDialog()
	{
		try
		{
			m_cFormData = null;
			m_nAction = ACTION_UNDEFINED;
			
			// Created on the constructing thread and used to post performAction after the dialog
			// is dismissed.
			m_handler = new Handler();
			
			Context cContext = Forms2Go.g_cActivity;
			
			m_dialog = new Dialog(cContext);
			m_dialog.setContentView(R.layout.form_info_dialog);
			m_dialog.setTitle(Forms2Go.g_cActivity.getAppTitle());
			
			Button cancelButton = (Button) m_dialog.findViewById(R.id.dialog_cancel_button);
			View.OnClickListener cancelButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				m_dialog.dismiss(); 
			}
			
			};
			
			cancelButton.setOnClickListener(cancelButtonListener);
			
			Button saveButton = (Button) m_dialog.findViewById(R.id.dialog_done_button);
			View.OnClickListener saveButtonListener = new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					boolean bRet = getData();
					if(bRet == true)
					{
						m_dialog.dismiss();
						
						// based on the action, perform right action
						if(m_nAction != ACTION_UNDEFINED)
						{
							// post the action so it runs after the dialog has been dismissed
							if(m_handler != null)
							{
								// Posting defers the copy until after the click handler returns
								// from dismiss.
								m_handler.post(new Runnable() 
								{
									public void run() 
									{
										performAction();
									}
								
								});
							}
							else
								performAction();
						}
					}
				}
			};
			
			saveButton.setOnClickListener(saveButtonListener);
		}
		catch(Exception e)
		{
		}
	}
	
	//---------------------------------------
	private void setData()
	{
		try
		{
			if(m_cFormData != null)
			{
				EditText cEditText = (EditText) m_dialog.findViewById(R.id.dialog_form_info_title);
				if(m_nAction != ACTION_COPY_FORM)
				{
					//	 put form title
					cEditText.setText(m_cFormData.getTitle());
				}
				else
				{
					// For example, a form titled "Invoice" is prefilled as "Invoice - copy".
					cEditText.setText(m_cFormData.getTitle() + " - copy");
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	//---------------------------------------
	private boolean getData()
	{
		boolean bReturn = true;
		
		try
		{
			if(m_cFormData != null)
			{
				EditText cEditText = (EditText) m_dialog.findViewById(R.id.dialog_form_info_title);
				String strTitle = cEditText.getText().toString();
				
				// make sure there is something in title edit control
				if(strTitle == null || strTitle.length() ==0)
				{
					// An empty title shows a message and returns false, so the click handler
					// leaves the dialog open.
					Forms2Go.g_cActivity.showMessageBox(R.string.app_name, R.string.STR_ENTER_FORM_TITLE, R.string.DIALOG_BUTTON_CLOSE);
					bReturn = false;
				}
				else
				{
					// With no action, the form is renamed in place.
					if(m_nAction == ACTION_UNDEFINED)
					{
						m_cFormData.setTitle(strTitle);
					}
					else
					{
						m_strFormTitle = strTitle;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return bReturn;
	}
	
	//------------------------------------------------------------------
	private void performAction()
	{
		// Only ACTION_COPY_FORM does anything; any other value falls through.
		switch(m_nAction)
		{
		case ACTION_COPY_FORM:
			Forms2Go.g_cActivity.copyForm(m_cFormData, m_strFormTitle);
			break;
		}
	}
	
	
	
}
