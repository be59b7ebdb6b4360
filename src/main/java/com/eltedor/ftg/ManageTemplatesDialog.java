/*
 * Shows a full-screen dialog listing the form templates stored in the app database, in one of two
 * modes chosen per call to show. In manage mode each row has a visibility checkbox that is written
 * straight back to the database and a delete button, and templates can be imported. In edit mode
 * only editable templates are listed, and tapping one closes the dialog and opens the template
 * editor. setData builds two parallel lists, template records with category header rows inserted
 * and their display strings, which the adapter reads by position; it reruns after an import or a
 * successful delete.
 */
package com.eltedor.ftg;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ManageTemplatesDialog
{
	/**
	 * Built once in the constructor and reused across every show call, so each call must reset any
	 * controls the previous mode changed.
	 */
	public Dialog m_dialog;
	private FormSelectionAdapter m_adapter;
	/**
	 * Holds real templates plus inserted category header entries, in display order; each adapter
	 * position indexes this vector directly.
	 */
	private Vector<FormTemplateInfo> m_vListItems;
	/**
	 * Display strings parallel to m_vListItems, one per position; the adapter counts rows from
	 * this list.
	 */
	private List<String> m_items;
	private ListView m_ListView;
	/**
	 * Read by the adapter, the item click handler and changeControls, so it must be set before
	 * setData runs.
	 */
	private int m_nAction = MTVC_ACTION_MANAGE_TEMPLATES;
	
	public static final int MTVC_ACTION_MANAGE_TEMPLATES	= 0;
	public static final int MTVC_ACTION_EDIT_TEMPLATES	= 1;
	
	public ManageTemplatesDialog()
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
	 * Show dialog box.
	 * @param 
	 *  nAction: Specifies whether to "manage" (MTVC_ACTION_MANAGE_TEMPLATES) or "edit" (MTVC_ACTION_EDIT_TEMPLATES) templates
	 */
	public void show(int nAction)
	{
		// The mode is stored first because setData filters on it and the adapter constructor picks
		// its row layout from it.
		m_nAction 	= nAction;
		
		setData();
		
		changeControls();
		
		// Asks the hosting activity to display its managed dialog with id 4; the list and controls
		// are filled in before this call.
		Forms2Go.g_cActivity.showDialog(4);
	}
	
	/**
	 * Runs from the constructor and needs Forms2Go.g_cActivity to exist already; any exception is
	 * swallowed, leaving later fields such as m_ListView unset.
	 */
	private void createDialog()
	{
		try
		{
			Context context;
			
			context = Forms2Go.g_cActivity;  
			m_dialog = new Dialog(context,	android.R.style.Theme);
			
	        m_dialog.setContentView(R.layout.manage_templates_dialog);
	        m_dialog.setTitle(Forms2Go.g_cActivity.getAppTitle());

			m_ListView 	= (ListView) 	m_dialog.findViewById(R.id.TemplatesListView);
			m_ListView.setScrollbarFadingEnabled(false);
			
	        Button buttonImport	= (Button) m_dialog.findViewById(R.id.dialog_import_button);		
	        buttonImport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performFormsImport();
				}			
			});
	        
	        Button buttonDone	= (Button) m_dialog.findViewById(R.id.dialog_done_button);		
	        buttonDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_dialog.dismiss();
				}			
			});
	        
	        // Row taps do nothing in manage mode, where rows act only through their checkbox and
	        // delete button.
	        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (m_nAction == MTVC_ACTION_EDIT_TEMPLATES) 
					{
						performEditTemplate(position);
					}
				}
			});
		}
		catch(Exception e)
		{ }
	}

	/**
	 * Rebuilds both lists and attaches a fresh adapter, so the whole list refreshes on each call;
	 * failures are swallowed and leave the previous adapter in place.
	 */
	private void setData()
	{
		try
		{
			m_vListItems = Forms2Go.g_db.readFormTemplateInfoList(false);
			
			if (m_nAction == MTVC_ACTION_EDIT_TEMPLATES)
				removeNonEditableTemplates(m_vListItems);
			
			m_items = new ArrayList<String>();
			
			String strCategory = "";
			// size() is read on every pass because insertions grow the vector. Example: templates
			// A(X), B(X), C(Y) become [X bar, A, B, Y bar, C], giving five strings. Once a bar is
			// inserted at i, the template moves to i+1 and the next pass finds its category equal
			// to strCategory. The match ignores case, and only consecutive templates share a bar,
			// so a category that reappears later gets a second bar.
			for (int i = 0; i < m_vListItems.size(); ++i)
			{
				if (!m_vListItems.get(i).getCategory().equalsIgnoreCase(strCategory))
				{
					// we add (artificially) one entry to the list to mark through a "section bar" a new category item
					// in this "section bar" entry (FormTemplateInfo object) we keep: category name and UUID filed as empty string 
					FormTemplateInfo 	categoryInfo = new FormTemplateInfo();
					categoryInfo.setCategory(m_vListItems.get(i).getCategory());
					categoryInfo.setUUID("");
					m_vListItems.add(i, categoryInfo);

					// Set from the inserted bar itself, which carries the same category as the
					// template just pushed down.
					strCategory = m_vListItems.get(i).getCategory();
				}
				
				// For a bar entry this adds the bar's own display name, so m_items stays the same
				// length as m_vListItems.
				m_items.add(m_vListItems.get(i).getDisplayName());
			}
			
			m_adapter = new FormSelectionAdapter();

			m_ListView.setAdapter(m_adapter);
		}
		catch(Exception e)
		{ }
	}

	private void performFormsImport()
	{
		//	Import forms and setData

		Forms2Go.g_cActivity.showNotification(R.string.MSG_IMPORTING_FORMS);
		// The list is rebuilt only when the import reports success; otherwise a no-forms message
		// is shown and the list is left as it was.
		if (Forms2Go.g_cFormsManager.importForms())
		{
			setData();
			
			Forms2Go.g_cActivity.showNotification(R.string.MSG_FORMS_IMPORT_COMPLETED); 
		}
		else
		{
			Forms2Go.g_cActivity.showNotification(R.string.MSG_NO_FORMS_TO_IMPORT);
		}
	}	
	
	/**
	 * Maps an adapter position back to its record; a negative index returns null.
	 */
	private FormTemplateInfo findFormTemplateInfo(int index)
	{
		if (index >= 0 && index <= m_vListItems.size()) return m_vListItems.get(index);
		else return null;
	}
	
	private void processDeleteFormTemplate(FormTemplateInfo cFormTemplateInfo)
	{
		// Templates the forms manager refuses to delete get an information box and no confirmation
		// question.
		if (Forms2Go.g_cFormsManager.canDeleteThisFormTemplate(cFormTemplateInfo))
		{
			// The list is rebuilt only when the delete succeeds.
			Forms2Go.g_cActivity.askQuestion(
				R.string.app_name, 
				R.string.STR_QUESTION_DELETE_TEMPLATE, 
				R.string.DIALOG_BUTTON_YES, 
				R.string.DIALOG_BUTTON_NO, 
				new Forms2Go.AskQuestionHandler() {
					public void processPositiveResponse() {
						if (Forms2Go.g_cFormsManager.deleteFormTemplate(cFormTemplateInfo))
						{
							setData();
						}
					};
					
					public void processNegativeResponse() {
					};
				}
			);		
		}
		else
		{
			Forms2Go.g_cActivity.showMessageBox(
				R.string.app_name,
				R.string.MSG_CANNOT_DELETE_FORM_TEMPLATE,
				R.string.DIALOG_BUTTON_CLOSE);
		}
	}
	
	private void changeControls()
	{
		try
		{
			String 	strText;

			TextView txtTitle = (TextView) m_dialog.findViewById(R.id.dialog_manage_templates_text);
			// The title and instructions text are set on every show because the same dialog
			// instance alternates between modes.
			strText = (m_nAction == MTVC_ACTION_MANAGE_TEMPLATES) 
				? Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_MANAGE_TEMPLATES_TITLE) : Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_EDIT_TEMPLATES_TITLE);
				
			if (txtTitle != null)
			{
				txtTitle.setText(strText);
			}
			
			TextView txtInstructions = (TextView) m_dialog.findViewById(R.id.dialog_manage_templates_instructions);
			strText = (m_nAction == MTVC_ACTION_MANAGE_TEMPLATES) 
				? Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_MANAGE_TEMPLATES_INSTRUCTIONS) : Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_EDIT_TEMPLATES_INSTRUCTIONS);
				
			if (txtInstructions != null)
			{
				txtInstructions.setText(strText);
			}
			
			// Edit mode has no import action, and the done button reads as Close. The dialog is
			// reused, so manage mode brings both back.
			if (m_nAction == MTVC_ACTION_EDIT_TEMPLATES)
			{			
				Button buttonImport = (Button) m_dialog.findViewById(R.id.dialog_import_button);
				if (buttonImport != null)
				{
					buttonImport.setVisibility(View.GONE);
				}
				
				Button buttonDone	= (Button) m_dialog.findViewById(R.id.dialog_done_button);
				if (buttonDone != null)
				{
					buttonDone.setText(Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_BUTTON_CLOSE));
				}
			}
			else
			{
				m_dialog.findViewById(R.id.dialog_import_button).setVisibility(View.VISIBLE);
				((Button) m_dialog.findViewById(R.id.dialog_done_button)).setText(Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_BUTTON_DONE));
			}
		}
		catch(Exception e)
		{ }
	}
	
	/**
	 * Sets the list height in dp, converted to pixels: 800 portrait or 600 landscape on large
	 * screens, and 300 or 150 otherwise. Small landscape screens also hide the instructions to
	 * leave room for the list.
	 */
	private void resizeDialog() 
	{
		try
		{
			boolean bLandscape = MiscUtil.isLandscape();
			boolean bLargeScreen = MiscUtil.isLargeScreenDevice();
			
			m_ListView = (ListView) 	m_dialog.findViewById(R.id.TemplatesListView);

			int nHeight;
			
			if (bLargeScreen)
			{
				nHeight = (bLandscape) ? 600 : 800;
			}
			else
			{
				nHeight = (bLandscape) ? 150 : 300;
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, MiscUtil.convertDpToPixel(nHeight, Forms2Go.g_cActivity)); 
			m_ListView.setLayoutParams(params); 
			
			if (!bLargeScreen)
			{
		        if (bLandscape)
		        {
		        	TextView txtInstructions = (TextView) m_dialog.findViewById(R.id.dialog_manage_templates_instructions);
					if (txtInstructions != null) txtInstructions.setVisibility(View.GONE);
		        }
			}
		}
		catch(Exception e)
		{ }
	}
		
  	/**
  	 * Each row gets its own instance, with rowIndex fixed to the position it was built for, so a
  	 * toggle updates that template's visible flag and saves it at once.
  	 */
  	class ListCheckedChangeListener implements CompoundButton.OnCheckedChangeListener 
  	{
  	   public int rowIndex;

	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	   {
			FormTemplateInfo cFormTemplateInfo = findFormTemplateInfo(rowIndex);
			
	        if (cFormTemplateInfo != null) 
	        {
	        	cFormTemplateInfo.setVisible(isChecked);
				
	        	Forms2Go.g_db.updateFormTemplateInfo(cFormTemplateInfo);
			}
		}
	}
		
  	/**
  	 * Holds the row position at build time and hands that row's record to the confirm-and-delete
  	 * flow.
  	 */
  	class DeleteClickListener implements View.OnClickListener
  	{
  		public int rowIndex;

  		public void onClick(View v) 
  		{
  			FormTemplateInfo cFormTemplateInfo = findFormTemplateInfo(rowIndex);
  				
  			if (cFormTemplateInfo != null) 
  			{
  				processDeleteFormTemplate(cFormTemplateInfo);
  			}
  		}
  	}
  	
	class FormSelectionAdapter extends ArrayAdapter<String> 
	{
		FormSelectionAdapter() 
		{
			// Chooses the row layout by mode when the adapter is built, so a new adapter is needed
			// whenever the mode changes, which setData does.
			super(Forms2Go.g_cActivity, (m_nAction == MTVC_ACTION_MANAGE_TEMPLATES) ? R.layout.manage_templates_list_row : R.layout.edit_templates_list_row, m_items);
		}

		/**
		 * Inflates a new row on every call rather than reusing convertView. Because the listeners
		 * belong to the new row, each listener's index always matches the position shown.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			
			try
			{
				FormTemplateInfo cFormTemplateInfo = m_vListItems.get(position);
				// A non-empty UUID marks a real template; header entries from setData have an
				// empty UUID and take the else branch.
				if (cFormTemplateInfo.getUUID().length() > 0)
				{
				    LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
				    row = inflater.inflate((m_nAction == MTVC_ACTION_MANAGE_TEMPLATES) ? R.layout.manage_templates_list_row : R.layout.edit_templates_list_row, parent, false);
	
				    TextView label = (TextView) row.findViewById(R.id.form_display_name);
					label.setText(cFormTemplateInfo.getDisplayName()); 
	
					label = (TextView) row.findViewById(R.id.form_version);
					label.setText(Forms2Go.g_cActivity.getResourceString(R.string.STR_VERSION) + " " + cFormTemplateInfo.getVersion()); 
	
					if (m_nAction == MTVC_ACTION_MANAGE_TEMPLATES)
					{
						CheckBox checkBox = (CheckBox) row.findViewById(R.id.form_template_check);
						// Checked before the listener is attached, so setting the initial state
						// does not write back to the database.
						checkBox.setChecked(cFormTemplateInfo.getVisible());
			
						ListCheckedChangeListener cListCheckedChangeListener	= new ListCheckedChangeListener();
						
						cListCheckedChangeListener.rowIndex	= position;
						
						checkBox.setOnCheckedChangeListener(cListCheckedChangeListener);
					}
					
					if (m_nAction == MTVC_ACTION_MANAGE_TEMPLATES)
					{
						Button buttonDelete = (Button) row.findViewById(R.id.dialog_delete_button);
						
						// Built-in templates hide the delete button; all other origins show it.
						buttonDelete.setVisibility(cFormTemplateInfo.getOriginatedType() == FormTemplateInfo.FORM_TEMPLATE_BUILDIN ? View.GONE : View.VISIBLE);
	
						DeleteClickListener 	cDeleteClickListener	= new DeleteClickListener();
						
						cDeleteClickListener.rowIndex	= position;
						
						buttonDelete.setOnClickListener(cDeleteClickListener);
					}
					
				}
				else
				{
				    LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
				    row = inflater.inflate(R.layout.manage_templates_category_row, parent, false);
				    
				    // Disables the header row so it looks inert; taps on it are also ignored by
				    // performEditTemplate.
				    row.setEnabled(false);
				    
				    TextView label = (TextView) row.findViewById(R.id.form_display_name);
					label.setText(cFormTemplateInfo.getCategory()); 
				}
			}
			catch(Exception e)
			{ }
			
			return row;
		}
	}

	/**
	 * Runs before the category bars are inserted, so it only sees real templates. Entries that are
	 * null or have no rules are kept; the rest are kept only if the rules utility finds an
	 * editable rule for their UUID.
	 */
	private void removeNonEditableTemplates(Vector<FormTemplateInfo> listItems)
	{
		try
		{
			FormTemplateInfo 		cFormTemplateInfo;
			FormRulesUtil			rulesUtil	= new FormRulesUtil();
			
			for (int i=0; i<listItems.size(); ++i)
			{
				cFormTemplateInfo = listItems.get(i);
				
				if (cFormTemplateInfo == null || cFormTemplateInfo.getRules() == null)
					continue;
				
				if (!rulesUtil.findEditableTemplateRule(cFormTemplateInfo.getUUID()))
				{
					listItems.remove(i);
					// Steps back after a removal so the element that shifted into slot i is
					// checked next rather than skipped.
					--i;
				}
			}
		}
		catch(Exception e)
		{ }
	}

	private void performEditTemplate(int position) 
	{
		try
		{
			FormTemplateInfo 		cFormTemplateInfo	= m_vListItems.get(position);
			
			// Header entries have an empty UUID and do nothing when tapped.
			if (cFormTemplateInfo.getUUID().length() <= 0)
				return;
			
			// Dismissed before the editor opens, so returning to this list needs a new show call,
			// which also rereads the data.
			m_dialog.dismiss();
			Forms2Go.g_cActivity.showEditTemplateView(cFormTemplateInfo.getUUID());
		}
		catch(Exception e)
		{ }
	}

}
