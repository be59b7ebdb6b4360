/*
 * Builds and runs a two-tab dialog listing saved forms read from Forms2Go.g_db: one tab is in
 * title order, the other is grouped under date headings. The constructor builds the dialog and
 * wires its listeners once. show(), every tab switch, every edit toggle and every deletion call
 * setData, which re-reads only the active tab's list into a FormData vector plus a parallel list
 * of titles, then installs a fresh adapter. Tapping a form row opens it through the activity and
 * dismisses the dialog. In edit mode, each row's delete button asks for confirmation through
 * askQuestion, then deletes one form or every form under a date heading and reloads the list.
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
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SavedFormsDialog {
	/**
	 * Contains items list so that the saved forms list can be displayed on the screen.
	 */
    private List<String> m_itemsByTitle;
    /**
     * Display titles for the date tab, including one entry per date heading, so positions match
     * m_vListItemsByDate.
     */
    private List<String> m_itemsByDate;
    
    /**
     * Data entity that corresponds to items lists
     */
    private Vector<FormData> m_vListItemsByTitle;
    /**
     * Forms in date order with heading rows inserted by setData; a heading is a FormData with an
     * empty UUID, which is how the click listeners, getView and deleteFormsGroup tell headings
     * from forms.
     */
    private Vector<FormData> m_vListItemsByDate;

    /**
     * Current dialog instance associated with the object.
     */
    public Dialog m_dialog;
    /**
     * True while delete buttons are shown in the lists.
     */
    public boolean m_bEditMode;

    /**
     * Forms list views. Each tab has one view.
     */
    private ListView m_ListViewByTitle;
    private ListView m_ListViewByDate;
    
    /**
     * View adapters. Each tab has an adapter
     */
    private FormSelectionAdapterByTitle m_adapterByTitle;
    private FormSelectionAdapterByDate m_adapterByDate;
    
    /**
     * Button on the dialog.
     */
    private Button m_buttonEdit;
    
    /**
     * Discriminator
     */
    private int m_nShowWhat;
    /**
     * Tab modes; m_nShowWhat holds one of these, set from the tab ids tag1 and tag2, and it picks
     * which vector setData refreshes and findFormData reads.
     */
    private final int SHOW_ALL_TITLES = 0;
    private final int SHOW_ALL_DATES = 1;
    

    /**
     * Returns current dialog instance.
     * @return the dialog
     */
    public Dialog getDialog() {
    	return m_dialog;
    }
    
    /**
     * The body of the method is empty.
     */
    public void prepareDialog() {
    }
    
    /**
     * Object constructor.
     */
    public SavedFormsDialog() {
    	// createDialog uses Forms2Go.g_cActivity as the dialog's context, so the activity must be
    	// set before construction.
    	createDialog();
    }
    
    /**
     * The method gets called to show created dialog on the screen.
     */
    public void show() {
		// Loads the list for the tab recorded in m_nShowWhat, which starts at titles and keeps the
		// last tab chosen.
		setData();
    	//Should be the last action, after setting all data
        Forms2Go.g_cActivity.showDialog(2);
    }
    
    /**
     * Creates the dialog. Is called from the class constructor.
     */
    private void createDialog() {
        try {
            // Starts on the title tab with delete buttons hidden.
            m_nShowWhat = SHOW_ALL_TITLES;
            m_bEditMode = false;
            m_buttonEdit = null;
        	//Create dialog and set it's layout
            Context context = Forms2Go.g_cActivity;
            m_dialog = new Dialog(context);
            m_dialog.setContentView(R.layout.saved_forms_dialog);
            m_dialog.setTitle(Forms2Go.g_cActivity.getAppTitle());
            //Set layout for the tabs
            TabHost tabs = (TabHost)m_dialog.findViewById(R.id.tabhost);
            // setup() is required before adding tabs when the TabHost is looked up by id rather
            // than provided by a TabActivity.
            tabs.setup();
            TabHost.OnTabChangeListener tabListener;
            //Listener attached to then tabs changes
            tabListener = new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    if (tabId != null) {
                    	// Tab ids match the tags given to newTabSpec below; each switch reloads
                    	// the newly visible list from the database.
                    	if(tabId.compareTo("tag1")==0){
                            m_nShowWhat = SHOW_ALL_TITLES;
                    		setData();
                    	}
                    	else if(tabId.compareTo("tag2")==0){
                            m_nShowWhat = SHOW_ALL_DATES;
                    		setData();
                    	}
                    }
                }
            };
            tabs.setOnTabChangedListener(tabListener);
            //Set name of the first tab
            TabHost.TabSpec spec = tabs.newTabSpec("tag1");
            spec.setContent(R.id.tab1);
            spec.setIndicator(Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SAVEDFORMS_TAB_TITLE));
            tabs.addTab(spec);
            //Set name of the second tab
            spec = tabs.newTabSpec("tag2");
            spec.setContent(R.id.tab2);
            spec.setIndicator(Forms2Go.g_cActivity.getResourceString(R.string.DIALOG_SAVEDFORMS_TAB_DATE));
            tabs.addTab(spec);
            //Set views for forms on the first tab
            m_ListViewByTitle = (ListView)m_dialog.findViewById(R.id.FormsListViewByTitle);
            m_ListViewByTitle.setScrollbarFadingEnabled(false);
            //Associate action with the forms list view
            m_ListViewByTitle.setOnItemClickListener(new ListView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				if(Forms2Go.g_cActivity != null) {
    					// Subtracts header rows so the position indexes m_vListItemsByTitle; no
    					// headers are added in this class, so this is the position itself.
    					int nSelectedListIndex = position-m_ListViewByTitle.getHeaderViewsCount();
    					FormData cFormData = m_vListItemsByTitle.get(nSelectedListIndex);
    					Forms2Go.g_cActivity.processCommand_openSavedForm(cFormData);
    					m_dialog.dismiss();    			
    				}
    			}
    	    });
            //Set views for forms on the second tab
            m_ListViewByDate = (ListView)m_dialog.findViewById(R.id.FormsListViewByDate);
            m_ListViewByDate.setScrollbarFadingEnabled(false);
            //Associate action with the forms list view
            m_ListViewByDate.setOnItemClickListener(new ListView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				if(Forms2Go.g_cActivity != null) {
    					int nSelectedListIndex = position-m_ListViewByDate.getHeaderViewsCount();
    					FormData cFormData = m_vListItemsByDate.get(nSelectedListIndex);
    					// Date heading rows carry an empty UUID, so tapping one does nothing and
    					// the dialog stays open.
    					if(cFormData.getFormUUID() != null && cFormData.getFormUUID().length() > 0) {
        					Forms2Go.g_cActivity.processCommand_openSavedForm(cFormData);
        					m_dialog.dismiss();    									
    					}
    				}
    			}
    	    });
            //Edit button on the dialog
            m_buttonEdit = (Button) m_dialog.findViewById(R.id.dialog_edit_button);
            m_buttonEdit.setOnClickListener(new View.OnClickListener() {
           		public void onClick(View v) {
           			changeEditMode(!m_bEditMode);
           		}
            });
            //Cancel button on the dialog
            Button buttonCancel = (Button) m_dialog.findViewById(R.id.dialog_cancel_button);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
           		public void onClick(View v) {
           			// Leaves edit mode so the delete buttons are hidden the next time the dialog
           			// is shown.
           			changeEditMode(false);
           			m_dialog.dismiss();
           		}
            });
        } 
        catch(Exception e) {
        }
    }
    
    /**
     * Refreshes data in the list(on the currently active tab) 
     */
    private void setData() {
        try {
        	switch(m_nShowWhat) {
        	case SHOW_ALL_TITLES:
	            m_vListItemsByTitle = Forms2Go.g_db.readClientFormDataListByTitle(false);
	            m_itemsByTitle = new ArrayList<String>();
	            // Titles are copied in order, so adapter position i maps to vector element i.
	            for(int i = 0; i < m_vListItemsByTitle.size(); i++) {
	            	m_itemsByTitle.add(m_vListItemsByTitle.get(i).getTitle());
	            }
	            m_adapterByTitle = new FormSelectionAdapterByTitle();
	            m_ListViewByTitle.setAdapter(m_adapterByTitle);        	
        		break;
        	case SHOW_ALL_DATES:
	            m_vListItemsByDate = Forms2Go.g_db.readClientFormDataListByDate(false);
	            // Date of the most recent heading; each form whose date string differs from it
	            // gets a new heading inserted before it.
	            String strDate = "";
	            m_itemsByDate = new ArrayList<String>();
	            for(int i = 0; i < m_vListItemsByDate.size(); i++) {
	            	FormData formData = m_vListItemsByDate.get(i);
	            	String strFormDate;
		            // Uses the modification date when it is set, otherwise the creation date, so
		            // an edited form is grouped under the day it was last changed.
		            if(TimeUtil.isDateSet(formData.getDateModified())) {
		    			strFormDate = TimeUtil.getDateAsShortDateString(formData.getDateModified());    			    			
		            }
		            else {
		    			strFormDate = TimeUtil.getDateAsShortDateString(formData.getDateCreated());    			    			
		            }
		            //Insert date separator if required
		            if(!strFormDate.equalsIgnoreCase(strDate)) {
		                FormData groupData = new FormData();
		                groupData.setFormUUID("");
		                groupData.setTitle(strFormDate);
		            	// Inserting at i pushes the current form to i+1, where the next pass sees
		            	// the same date and adds no heading; size() grows with each insert, so the
		            	// loop still reaches every form. For forms dated D1, D1, D2 the list
		            	// becomes [D1, f1, f2, D2, f3].
		            	m_vListItemsByDate.add(i, groupData);
		            	strDate = strFormDate;
		            }
	            	// Adds the heading title when one was just inserted, otherwise the form title,
	            	// keeping m_itemsByDate aligned with the vector.
	            	m_itemsByDate.add(m_vListItemsByDate.get(i).getTitle());
	            }
	            m_adapterByDate = new FormSelectionAdapterByDate();
	            m_ListViewByDate.setAdapter(m_adapterByDate);
        		break;
        	}
        } 
        catch(Exception e) {
        }
    }

    /**
     * Looks up a row in the active tab's vector, chosen by m_nShowWhat, and returns null for a
     * negative index or an unknown mode.
     */
    private FormData findFormData(int index) {
    	FormData formData = null;
    	switch(m_nShowWhat) {
    	case SHOW_ALL_TITLES:
    		if(index >= 0 && index <= m_vListItemsByTitle.size()) {
    			formData = m_vListItemsByTitle.get(index);
    		}
    		break;
    	case SHOW_ALL_DATES:
    		if(index >= 0 && index <= m_vListItemsByDate.size()) {
    			formData = m_vListItemsByDate.get(index);
    		}
    		break;
    	default:
    		formData = null;
    		break;		
    	}
    	return formData;
    }

    private void deleteFormData(FormData cFormData) {
        // The UUID is captured before the question is shown, because the callback runs later and
        // the lists may be rebuilt in between.
        final String f_strFormUUID = cFormData.getFormUUID();
        Forms2Go.g_cActivity.askQuestion(R.string.app_name, R.string.STR_QUESTION_DELETE_FORM, R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO, new Forms2Go.AskQuestionHandler() {
            public void processPositiveResponse() {		                
                // Runs only on the positive answer; the negative branch leaves everything as it
                // is.
                processDeleteFormData(f_strFormUUID);
            }
            public void processNegativeResponse() {		                
            }
        });             
    }

    private void processDeleteFormData(String strFormUUID) {
    	// Deletes by UUID, then reloads the active tab so the removed row disappears.
    	Forms2Go.g_db.deleteClientFormData(strFormUUID);
        setData();        
    }

    private void deleteFormsGroup(FormData cFormsGroupData) {
    	final Vector<FormData> f_vFormsToDelete = new Vector<FormData>();
    	//Find forms that should be deleted: those following the group row up to the next group row
    	boolean bGroupFound = false;
    	// Finds the heading by reference, not by title, then collects each following form until
    	// the next heading row (empty or null UUID) or the end. For [D1, f1, f2, D2, f3] and
    	// heading D1, it collects f1 and f2.
    	for(int i = 0; i < m_vListItemsByDate.size(); i++) {
    		FormData cFormData = m_vListItemsByDate.get(i);
    		if(!bGroupFound) {
    			if(cFormData == cFormsGroupData) {
    				bGroupFound = true;
    			}
    		}
    		else {
    			if(cFormData.getFormUUID() == null || cFormData.getFormUUID().length() <= 0) {
    				break;
    			}
    			else {
    				f_vFormsToDelete.add(cFormData);
    			}
    		}
    	}
        // Forms are collected before asking, so the confirmation deletes the set that was listed
        // when the button was pressed.
        Forms2Go.g_cActivity.askQuestion(R.string.app_name, R.string.STR_QUESTION_DELETE_FORMS_GROUP, R.string.DIALOG_BUTTON_YES, R.string.DIALOG_BUTTON_NO, new Forms2Go.AskQuestionHandler() {
            public void processPositiveResponse() {	                
                processDeleteFormsGroup(f_vFormsToDelete);
            }
            public void processNegativeResponse() {		                
            }
        });             
    }

    private void processDeleteFormsGroup(Vector<FormData> vFormsToDelete) {
    	if(vFormsToDelete != null) {
    		for(int i = 0; i < vFormsToDelete.size(); i++) {
    			FormData cFormData = vFormsToDelete.get(i);
    			// Each deletion reloads the list through setData, but the collected FormData
    			// objects stay in this vector, so their UUIDs are still available after the
    			// reload.
    			processDeleteFormData(cFormData.getFormUUID());
    		}
    	}
    }
    /**
     * Switch display mode
     */
    private void changeEditMode(boolean bEditMode) {
    	// Stores the flag that both adapters' getView read when they set delete-button visibility.
    	m_bEditMode = bEditMode;
    	if(m_buttonEdit != null) {
            // The label shows Edit while not editing and Done while editing.
            m_buttonEdit.setText(Forms2Go.g_cActivity.getResourceString(!m_bEditMode? R.string.DIALOG_BUTTON_EDIT : R.string.DIALOG_BUTTON_DONE));
    	}
        // Rebuilding the adapter redraws the rows so the delete buttons appear or disappear.
        setData();
    }

    /**
    *
    * Implements adapter for the list of forms. Part of Forms selection dialog implementation
    *
    */
    class FormSelectionAdapterByTitle extends ArrayAdapter<String> {
    	
       FormSelectionAdapterByTitle() {
          // Backed by m_itemsByTitle, which sets the row count; getView reads the matching
          // FormData from m_vListItemsByTitle at the same position.
          super(Forms2Go.g_cActivity, R.layout.saved_forms_list_row, m_itemsByTitle);
       }
       
       public View getView(int position, View convertView, ViewGroup parent) {
          // Reuses a recycled row when one is given, since every row on this tab has the same
          // layout.
          View row = convertView;
      	  try {
	          if(row == null) {
	             LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
	             row = inflater.inflate(R.layout.saved_forms_list_row, parent, false);
	          }//row == null

	          FormData cFormData = m_vListItemsByTitle.get(position);

	          //Set title of the form
	          TextView labelTitle = (TextView) row.findViewById(R.id.form_title);

	          labelTitle.setText(cFormData.getTitle());

	          //Set date of the form
	          TextView labelDate = (TextView) row.findViewById(R.id.form_date);

            labelDate.setText(cFormData.getFormDateText());

    		  //Setup DeleteForm button
			  Button buttonDelete = (Button)row.findViewById(R.id.dialog_delete_button);
			  if(buttonDelete != null) {
				  // INVISIBLE rather than GONE keeps the button's space, so the row layout does
				  // not shift when edit mode toggles.
				  buttonDelete.setVisibility(m_bEditMode? View.VISIBLE : View.INVISIBLE);
				  // A new listener per bind carries the current position, so a recycled row never
				  // deletes the form it showed before.
				  DeleteFormClickListener cDeleteFormClickListener = new DeleteFormClickListener();
				  cDeleteFormClickListener.rowIndex = position;
				  buttonDelete.setOnClickListener(cDeleteFormClickListener);
			  }

      	  } //Try
      	  catch(Exception e) {
            //Empty	  
      	  }

          return row;
       }//Get view
    }
    
    /**
     *
     * Implements adapter for the list of forms. Part of Forms selection dialog implementation
     *
     */
     class FormSelectionAdapterByDate extends ArrayAdapter<String> {
     	
        FormSelectionAdapterByDate() {
           super(Forms2Go.g_cActivity, R.layout.saved_forms_list_row, m_itemsByDate);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
           View row = convertView;
       	  try {
	          // A non-empty UUID marks a form row; an empty or null one marks a date heading.
	          FormData cFormData = m_vListItemsByDate.get(position);
	          if(cFormData.getFormUUID() != null && cFormData.getFormUUID().length() > 0) {
		          // Inflates a new row on every call and ignores convertView; with two layouts in
		          // one list, a recycled view might come from the other layout.
		          LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
		          row = inflater.inflate(R.layout.saved_forms_list_row, parent, false);
		          //Set title of the form
		          TextView labelTitle = (TextView) row.findViewById(R.id.form_title);
		
		          labelTitle.setText(cFormData.getTitle());
		
		          //Set date of the form
		          TextView labelDate = (TextView) row.findViewById(R.id.form_date);
	
	              labelDate.setText(cFormData.getFormDateText());
	
	    		  //Setup DeleteForm button
				  Button buttonDelete = (Button)row.findViewById(R.id.dialog_delete_button);
				  if(buttonDelete != null) {
					  buttonDelete.setVisibility(m_bEditMode? View.VISIBLE : View.INVISIBLE);
					  DeleteFormClickListener cDeleteFormClickListener = new DeleteFormClickListener();
					  cDeleteFormClickListener.rowIndex = position;
					  buttonDelete.setOnClickListener(cDeleteFormClickListener);
				  }
	          }
	          else {
		          LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
		          row = inflater.inflate(R.layout.saved_forms_group_row, parent, false);
		          // Disabled so the heading row acts as a separator; the item click listener also
		          // ignores it by its empty UUID.
		          row.setEnabled(false);
		          //Set title of the group
		          TextView labelTitle = (TextView) row.findViewById(R.id.form_display_name);
		
		          labelTitle.setText(cFormData.getTitle());
		
	    		  //Setup DeleteForm button
				  Button buttonDelete = (Button)row.findViewById(R.id.dialog_delete_button);
				  if(buttonDelete != null) {
					  buttonDelete.setVisibility(m_bEditMode? View.VISIBLE : View.INVISIBLE);
					  DeleteGroupClickListener cDeleteGroupClickListener = new DeleteGroupClickListener();
					  cDeleteGroupClickListener.rowIndex = position;
					  // Heading rows get a group listener, which deletes every form listed under
					  // this date.
					  buttonDelete.setOnClickListener(cDeleteGroupClickListener);
				  }
	          }
       	  } //Try
       	  catch(Exception e) {
             //Empty	  
       	  }

           return row;
        }//Get view
     }

     class DeleteFormClickListener implements View.OnClickListener {
		/**
		 * Adapter position of the row; findFormData resolves it against the active tab's vector at
		 * click time.
		 */
		public int rowIndex;
		
        public void onClick(View v) {
        	FormData cFormData = findFormData(rowIndex);
        	// Only rows with a non-empty UUID are forms, so a heading at this index is ignored.
        	if(cFormData != null && cFormData.getFormUUID() != null && cFormData.getFormUUID().length() > 0) {
        		deleteFormData(cFormData);
        	}
        }
     }

     class DeleteGroupClickListener implements View.OnClickListener {
		public int rowIndex;
		
        public void onClick(View v) {
        	FormData cFormsGroupData = findFormData(rowIndex);
        	// Acts only on heading rows, the reverse of DeleteFormClickListener's check.
        	if(cFormsGroupData != null && (cFormsGroupData.getFormUUID() == null || cFormsGroupData.getFormUUID().length() <= 0)) {
        		deleteFormsGroup(cFormsGroupData);
        	}
        }
     }
}
