/*
 * Shows a dialog listing the stored form templates, with a header row inserted before each new
 * category; a tap on a template starts a client form from it. show() first rebuilds the list and
 * adapter through setData, then asks the shared activity to show dialog 1. m_vListItems and
 * m_items are kept index-aligned, so the adapter and the click handler can both look rows up by
 * position.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FormTemplatesDialog
{

	// define inner members
	public Dialog					m_dialog;
	/**
	 * Display strings handed to the ArrayAdapter, matching m_vListItems index for index; header
	 * rows hold an empty display name.
	 */
	private List<String>				m_items;
	/**
	 * Templates plus inserted header entries; the empty UUID of a header is how both the click
	 * handler and getView recognise it.
	 */
	private Vector<FormTemplateInfo>	m_vListItems;
	private ListView				m_ListView;
	private FormSelectionAdapter	m_adapter;

	// class constructor
	public FormTemplatesDialog()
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

	public void show()
	{
		// Rebuilt on every show, so changes to the stored templates appear the next time the
		// dialog opens.
		setData();
		Forms2Go.g_cActivity.showDialog( 1 );
	}

	// initializing and displaying the dialog
	private void createDialog()
	{
		try
		{
			Context context = Forms2Go.g_cActivity;
	        m_dialog = new Dialog( context );

	        // set dialog content view
	        m_dialog.setContentView( R.layout.form_templates_dialog );

	        // set the custom dialog appTitle
	        m_dialog.setTitle( Forms2Go.g_cActivity.getAppTitle() );

		    m_ListView = (ListView) m_dialog.findViewById( R.id.FormsListView );
		    m_ListView.setScrollbarFadingEnabled( false );
		    
		    // set list adapter listener
		    m_ListView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
		    	
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position,
						long id )
				{
					if ( Forms2Go.g_cActivity != null )
		    		{
		    			// returned is the index of the selected form's list
		    			int nSelectedListIndex = position - m_ListView.getHeaderViewsCount();

				        FormTemplateInfo cFormTemplateInfo = m_vListItems.get( nSelectedListIndex );
				        // category header rows have an empty UUID
				        if ( cFormTemplateInfo.getUUID().length() > 0 )
				        {
				        	// Only real templates start a form and close the dialog; a tap on a
				        	// category row does nothing.
				        	Forms2Go.g_cActivity.processCommand_createClientForm( cFormTemplateInfo );

				            // hide the dialog
				            m_dialog.dismiss();
				        }
		    		}
				}
		    });

	        // set up the cancel button
	        Button buttonCancel = (Button) m_dialog.findViewById( R.id.dialog_cancel_button );
	        buttonCancel.setOnClickListener( new View.OnClickListener()
	        {
	            @Override
	            public void onClick( View v )
	            {
	                // hide the dialog
	                m_dialog.dismiss();
	            }
	        } );
		}
		catch ( Exception e )
		{
		}
	}

	private void setData()
	{
		try
		{
			m_vListItems = Forms2Go.g_db.readFormTemplateInfoList( true );
			m_items = new ArrayList<String>();
			String strCategory = "";
			FormTemplateInfo categoryInfo;
			int nCounter = 0;
			// When a template's category differs from the previous one, ignoring case, a header
			// entry is inserted at its index, and the next pass reaches the template again under
			// the same category. Example: categories A, A, B give A-header, A1, A2, B-header, B1,
			// with "" in m_items for each header. Leading templates with an empty category get no
			// header, and a category that reappears later gets another.
			for ( nCounter = 0; nCounter < m_vListItems.size(); nCounter++ )
			{
				if ( !m_vListItems.get( nCounter ).getCategory().equalsIgnoreCase( strCategory ) )
				{
					categoryInfo = new FormTemplateInfo();
					categoryInfo.setCategory( m_vListItems.get( nCounter ).getCategory() );
					categoryInfo.setUUID( "" );
					m_vListItems.add( nCounter, categoryInfo );
					strCategory = m_vListItems.get( nCounter ).getCategory();
				}
				m_items.add( m_vListItems.get( nCounter ).getDisplayName() );
			}
			
			m_adapter = new FormSelectionAdapter();
			m_ListView.setAdapter( m_adapter );
		}
		catch ( Exception e )
		{
		}
	}
	
	class FormSelectionAdapter extends ArrayAdapter<String>
	{
		FormSelectionAdapter()
		{
			super(
					Forms2Go.g_cActivity,
					R.layout.form_templates_list_row,
					m_items );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// convertView is not reused: each row is inflated fresh, because headers and templates
			// use different layouts; if anything throws, the incoming convertView is returned as
			// is.
			View row = convertView;

			try
			{
				FormTemplateInfo cFormInfo = m_vListItems.get( position );
				if ( cFormInfo.getUUID().length() > 0 )
				{
					LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
			        row = inflater.inflate( R.layout.form_templates_list_row, parent, false );
			        TextView labelTitle = (TextView) row.findViewById( R.id.form_display_name );
			        labelTitle.setText( cFormInfo.getDisplayName() );
				}
				else
				{
					LayoutInflater inflater = Forms2Go.g_cActivity.getLayoutInflater();
			        row = inflater.inflate( R.layout.manage_templates_category_row, parent, false );
			        TextView labelTitle = (TextView) row.findViewById( R.id.form_display_name );
			        labelTitle.setText( cFormInfo.getCategory() );
				}
			}
			catch ( Exception e )
			{
			}
	        return row;
		}
	}
}
