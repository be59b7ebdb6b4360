/*
 * Opens an email chooser prefilled with the subject, body and recipients from the shared app
 * options, plus an optional file attachment. Failures are shown to the user as a message box
 * instead of being thrown.
 */
package com.eltedor.ftg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class EmailUtil 
{
	public void sendEmail(File fileAttachment)
	{
		try 
		{
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, Forms2Go.g_cAppOptionsInfo.getEmailSubject()); 
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_TEXT, 
					Forms2Go.g_cAppOptionsInfo.getEmailMessageText());

			String [] emailRecipients = getEmailRecipients();
			
			// With no recipients option, no EXTRA_EMAIL is added and the address field is left to
			// the user.
			if ((emailRecipients != null) && (emailRecipients.length > 0))
			{
				emailIntent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
			}
			
			if (fileAttachment != null)
			{
				Uri uri = Uri.fromFile(fileAttachment);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			
			final Intent intent = Intent.createChooser(emailIntent,
					Forms2Go.g_cActivity.getResourceString(R.string.STR_EMAIL_CHOOSER));
			Forms2Go.g_cActivity.startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			// Raised when no app handles the chooser intent. This catch must stay before the
			// generic one because the exception is a subclass of Exception.
			Forms2Go.g_cActivity.showMessageBox(R.string.app_name,
					R.string.MSG_NO_EMAIL_CLIENT, R.string.DIALOG_BUTTON_DONE);
		}
		catch(Exception e)
		{
			Forms2Go.g_cActivity.showMessageBox(R.string.app_name,
					R.string.MSG_FAILED_SEND_EMAIL, R.string.DIALOG_BUTTON_DONE);
		}
	}
	
	String[] getEmailRecipients()
	{
		String [] emailRecipients = null;
		
		try
		{
			if ((Forms2Go.g_cAppOptionsInfo.getEmailRecipients() != null) &&
					(Forms2Go.g_cAppOptionsInfo.getEmailRecipients().length() != 0))
			{
				String [] listItems = Forms2Go.g_cAppOptionsInfo.getEmailRecipients().split(";");
				if ((listItems != null) && (listItems.length > 0))
				{
					emailRecipients = listItems;
				}
				else
				{
					emailRecipients = new String [] {Forms2Go.g_cAppOptionsInfo.getEmailRecipients()};
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return emailRecipients;
	}
}
