package com.eltedor.ftg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

// Implementation for form title dialog
//
public class FormTitleDialog
{
	// The Dialog 
	public Dialog m_dialog;		

	// caller regains control callback
	private CallbackInterface m_callbackSuccess;
	
	/**
	 * The form whose title is edited. When null, Done only dismisses the dialog and the callback
	 * still runs.
	 */
	private FormData m_cFormData;
	
	
	// Initialize
	//
	public FormTitleDialog()
	{
		createDialog();
	}
	
	// Always call this get dialog object to show it
	//
	public Dialog getDialog()
	{
		return m_dialog;
	}
	
	// 
	//
	public void prepareDialog()
	{
		//
	}
	
	// Always call this to assign the form data whose title we want to edit
	//
	public void setFormData(FormData cFormData)
	{
		m_cFormData = cFormData;
	}
	
	// Assign the callback called when the title was accepted
	//
	public void setSuccessCallback(CallbackInterface callbackSuccess)
	{
		m_callbackSuccess = callbackSuccess;
	}	
	
	// Show
	//
	public void show()
	{
		// setData runs before the dialog is shown, so the field shows the form's current title.
		setData();		
		Forms2Go.g_cActivity.showDialog(7); // form title dialog id
	}
	
	// Create Dialog object
	//
	private void createDialog()
	{
		try
		{
			// assign default data
			m_cFormData = null;
			m_callbackSuccess = null;
			
			// create dialog
			final Context context = Forms2Go.g_cActivity;
			// Built once in the constructor, so Forms2Go.g_cActivity must already be set when this
			// is created.
			m_dialog = new Dialog(context);
			m_dialog.setContentView(R.layout.form_title_dialog);
			m_dialog.setTitle(Forms2Go.g_cActivity.getAppTitle());
			
			// Setup cancel button
			Button buttonCancel = (Button) m_dialog.findViewById(R.id.dialog_cancel_button);
			buttonCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_dialog.dismiss();
				}
			});
			
			// Setup done button
			Button buttonDone = (Button) m_dialog.findViewById(R.id.dialog_done_button);
			buttonDone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The callback runs and the dialog closes only when getData accepts the title.
					// An empty title keeps the dialog open.
					if(getData()) // <-- this performs title data validation
					{
						if(m_callbackSuccess != null)
						{
							m_callbackSuccess.continueExecution();
						}
						m_dialog.dismiss();
					}
				}
			});
		}
		catch (Exception e)
		{
			//
		}
	}
	
	private void setData()
	{
		try
		{
			if(m_cFormData != null)
			{
				EditText cEditText = (EditText) m_dialog.findViewById(R.id.dialog_form_info_title);
				cEditText.setText(m_cFormData.getTitle());
			}
		}
		catch (Exception e)
		{
			//
		}
	}
	
	/**
	 * An empty title shows a message and returns false. A whitespace-only title is accepted. No
	 * form data, or an exception, returns true.
	 */
	private boolean getData()
	{
		//
		boolean bReturn = true;
		
		try
		{
			if(m_cFormData != null)
			{
				EditText cEditText = (EditText) m_dialog.findViewById(R.id.dialog_form_info_title);
				String strTitle = cEditText.getText().toString();
				if(strTitle != null && strTitle.length() != 0)
				{
					m_cFormData.setTitle(strTitle);
				}
				else
				{
					Forms2Go.g_cActivity.showMessageBox(
							R.string.app_name, 
							R.string.STR_ENTER_FORM_TITLE, 
							R.string.DIALOG_BUTTON_CLOSE);
					return false;
				}
			}
		}
		catch (Exception e)
		{
			//
		}
		
		return bReturn;
	}
}
