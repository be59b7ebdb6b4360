/*
 * Lets the user edit a form template's title and category in a dialog built from the
 * template_info_dialog layout. Callers set the template, then optionally an action, then call
 * show(), which fills the fields before the activity displays the dialog; setTemplateInfo resets
 * the action, so it must come before setAction. On Done, getData checks both fields and either
 * writes them into the template or, when an action is set, keeps them in this object. The success
 * callback then runs, the dialog closes, and any action is posted to a handler so it runs after
 * the click has been handled.
 */
package com.eltedor.ftg;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TemplateInfoDialog
{
   /**
    * Created once in the constructor and reused every time the dialog is shown.
    */
   public Dialog m_dialog;

   private FormTemplateInfo m_cFormTemplateInfo;
   private int m_nAction;
   private CallbackInterface m_callbackSuccess;
   private Handler m_handler;

   /**
    * Edited title and category, kept here instead of in the template when an action is set.
    */
   private String m_strTemplateTitle;
   private String m_strTemplateCategory;


   static final int ACTION_UNDEFINED = 0;
   static final int ACTION_COPY_TEMPLATE = 1;


   // ---------------------------------------------------------------------------------------------
   public TemplateInfoDialog()
   {
      createDialog();
   }

   
   // ---------------------------------------------------------------------------------------------
   public Dialog getDialog()
   {
      return m_dialog;
   }
   

   // ---------------------------------------------------------------------------------------------
   public void prepareDialog()
   {
      
   }
   
   
   // ---------------------------------------------------------------------------------------------
   public void setTemplateInfo(FormTemplateInfo cFormTemplateInfo)
   {
      m_cFormTemplateInfo = cFormTemplateInfo;
      m_nAction = ACTION_UNDEFINED;
   }
   
   
   // ---------------------------------------------------------------------------------------------
   public void setAction(int nAction)
   {
      m_nAction = nAction;
      
      // CHANGE BUTTON TEXT
      try
      {
         Button buttonDone = (Button)m_dialog.findViewById(R.id.dialog_done_button);
         if (buttonDone != null)
         {
            // The button reads Done for a plain edit and Continue when an action will follow.
            buttonDone.setText(m_nAction == ACTION_UNDEFINED ? R.string.DIALOG_BUTTON_DONE : R.string.DIALOG_BUTTON_CONTINUE);
         }
      }
      catch (Exception ex)
      {
         // TODO: handle exception
      }
   }
   

   // ---------------------------------------------------------------------------------------------
   public void setSuccessCallback(CallbackInterface callbackSuccess)
   {
      m_callbackSuccess = callbackSuccess;
   }
   
   
   // ---------------------------------------------------------------------------------------------
   public void show()
   {
      // Refills the fields on every show when a template is set, replacing any text left over from
      // an earlier, cancelled showing.
      setData();
      Forms2Go.g_cActivity.showDialog(8);
   }

   
   // ---------------------------------------------------------------------------------------------
   private void createDialog()
   {
      try
      {
         // create dialog
         m_cFormTemplateInfo = null;
         m_nAction = ACTION_UNDEFINED;
         m_callbackSuccess = null;

         // Bound to the looper of the thread that constructs this object; it is used to defer
         // performAction.
         m_handler = new Handler();
         
         Context context = Forms2Go.g_cActivity;
         m_dialog = new Dialog(context);

         // use our custom XML layout for the dialog
         m_dialog.setContentView(R.layout.template_info_dialog);
 
         // title
         m_dialog.setTitle(Forms2Go.g_cActivity.getAppTitle());

         // cancel button event
         Button buttonCancel = (Button)m_dialog.findViewById(R.id.dialog_cancel_button);

         // Cancel only closes the dialog: nothing is checked or written back, and no callback
         // runs.
         buttonCancel.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               m_dialog.dismiss();
            }
         });

         // done button event
         Button buttonDone = (Button)m_dialog.findViewById(R.id.dialog_done_button);
         buttonDone.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // A false result leaves the dialog open behind the message box, so the user can
               // fill in the empty field.
               if (getData())
               {
                  // NOTIFY CALLER 
                  if (m_callbackSuccess != null)
                     m_callbackSuccess.continueExecution();

                  // dismiss dialog
                  m_dialog.dismiss();
                  
                  // START PROCESSING
                  if (m_nAction != ACTION_UNDEFINED)
                  {
                     // Posting lets the dismiss and the rest of this click handler finish before
                     // the action runs; without a handler the action runs at once.
                     if (m_handler != null)
                     {
                        m_handler.post(new Runnable(){
                           @Override
                           public void run() {
                              performAction();
                           }
                        });
                     }
                     else
                        performAction();
                  }
               }
            }
         });

      }
      catch (Exception ex)
      {
         // TODO: handle exception
      }
   }


   // ---------------------------------------------------------------------------------------------
   // P R I V A T E     M E T H O D S
   // ---------------------------------------------------------------------------------------------
   private void setData()
   {
      try
      {
         if (m_cFormTemplateInfo != null)
         {
            EditText cEditText;

            // title
            cEditText = (EditText)m_dialog.findViewById(R.id.dialog_template_info_title);
            // For a copy, the suggested title gets a " - copy" suffix, e.g. "Invoice" becomes
            // "Invoice - copy".
            if (m_nAction != ACTION_COPY_TEMPLATE)
               cEditText.setText(m_cFormTemplateInfo.getDisplayName());
            else
               cEditText.setText(m_cFormTemplateInfo.getDisplayName()+" - copy");

            // category
            cEditText = (EditText)m_dialog.findViewById(R.id.dialog_template_info_category);
            cEditText.setText(m_cFormTemplateInfo.getCategory());
           // version
            TextView cVersionText = (TextView)m_dialog.findViewById(R.id.dialog_template_info_version);
            // The version is read-only text: a label from resources, a space, then the template's
            // version.
            cVersionText.setText(Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_TEMPLATE_INFO_VERSION)+" "+ m_cFormTemplateInfo.getVersion());
         }
      }
      catch (Exception ex)
      {
         // TODO: handle exception
      }
   }

   
   // ---------------------------------------------------------------------------------------------
   private boolean getData()
   {
      // Starts true, so with no template set Done succeeds without reading the fields.
      boolean bOK = true;
      try
      {
         if (m_cFormTemplateInfo != null)
         {
            EditText cEditText;
      
            // title - user entered string
            cEditText = (EditText)m_dialog.findViewById(R.id.dialog_template_info_title);
            final String strTitle = cEditText.getText().toString();
            // The title is checked before the category, so at most one message box appears per
            // click.
            if (strTitle != null && strTitle.length() != 0)
            {
               // category - user entered string
               cEditText = (EditText)m_dialog.findViewById(R.id.dialog_template_info_category);
               final String strCategory = cEditText.getText().toString();
               if (strCategory != null && strCategory.length() != 0)
               {
               // Only a plain edit changes the template directly; when an action is set, the
               // values wait in m_strTemplateTitle and m_strTemplateCategory.
               if (m_nAction == ACTION_UNDEFINED)
               {
                  m_cFormTemplateInfo.setDisplayName(strTitle);
                  m_cFormTemplateInfo.setCategory(strCategory);
               }
               else
               {
                  m_strTemplateTitle = strTitle;
                  m_strTemplateCategory = strCategory;
               }
               }
               else
               {
                  Forms2Go.g_cActivity.showMessageBox(R.string.app_name, R.string.STR_ENTER_TEMPLATE_CATEGORY, R.string.DIALOG_BUTTON_CLOSE);
                  bOK = false;
               }
            }
            else
            {
               Forms2Go.g_cActivity.showMessageBox(R.string.app_name, R.string.STR_ENTER_TEMPLATE_TITLE, R.string.DIALOG_BUTTON_CLOSE);
               bOK = false;
            }
         }
      }
      catch (Exception ex)
      {
         // TODO: handle exception
      }
      
      return bOK;
   }
   

   // ---------------------------------------------------------------------------------------------
   private void performAction()
   {
      // Dispatches on the action chosen through setAction; it is called only after the dialog has
      // been dismissed.
      switch (m_nAction)
      {
      case ACTION_COPY_TEMPLATE:
         break;
         
      default:
         break;
      }
   }
   
}
