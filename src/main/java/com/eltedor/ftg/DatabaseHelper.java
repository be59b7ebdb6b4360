/*
 * Stores and retrieves form templates, filled-in client forms and per-template auto counters in
 * one on-device SQLite database through SQLiteOpenHelper. Each public method passes the shared
 * m_database handle to a private process method. That method builds a SQL string, escapes every
 * text value with escapeSql, and runs it with execSQL or rawQuery. openDatabase must run first: it
 * opens the handle and brings an older schema up to the version stored in the info table. Failures
 * never propagate: callers get false, null, an empty Vector or 0. closeDatabase releases the
 * handle.
 */
package com.eltedor.ftg;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Vector;

public class DatabaseHelper extends SQLiteOpenHelper
{
	
//Database Information
private static final String DATABASE_NAME = "forms-to-go_db";
/**
 * Schema version written to the info table's db_version row and compared by verifyDatabaseVersion.
 * It is tracked separately from the integer version passed to SQLiteOpenHelper.
 */
private static final String DATABASE_VERSION = "1.2";
/**
 * Shared handle that openDatabase sets and closeDatabase nulls. Once it is null, every data
 * method's call on it throws inside that method's try block, so the method returns its failure
 * value.
 */
private SQLiteDatabase m_database;

public DatabaseHelper(Context context )
{
	// The helper version stays at 1, so the framework never calls onUpgrade for schema changes.
	// Those are handled instead by the db_version row and verifyDatabaseVersion.
	super(context, DATABASE_NAME, null, 1);
}

@Override
public void onCreate(SQLiteDatabase db )
{
	//Create tables
	this.createTables(db);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion )
{
}

//*********************************************************************************************
//public functions
//*********************************************************************************************

public boolean openDatabase()
{
	boolean	bReturn;
	try
	{
		// getWritableDatabase creates the file on first use, which runs onCreate, or opens the
		// existing one.
		m_database = this.getWritableDatabase();
		if( m_database != null)
		{
			bReturn = true;
		}
		else
		{
			bReturn = false;
		}
		// Runs the schema migration on every open. Its own result is not folded into bReturn, so
		// true means only that a handle was obtained.
		verifyDatabaseVersion(m_database);
	}
	catch( Exception cEx )
	{	
		bReturn = false;
	}
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
public void closeDatabase()
{
	// The null check lets closeDatabase be called repeatedly or before openDatabase without error.
	if( m_database != null)
	{
		m_database.close();
		m_database = null;
	}
}

//-------------------------------------------------------------------------------------------
public boolean insertClientFormData( FormData cFormData )
{
	// Like every public data method below, this hands the shared handle to its private
	// counterpart, so openDatabase must have succeeded beforehand.
	return processInsertClientFormData( m_database, cFormData );
}

//-------------------------------------------------------------------------------------------
public boolean updateClientFormData( FormData cFormData )
{
	return processUpdateClientFormData( m_database, cFormData );
}

//-------------------------------------------------------------------------------------------
public FormData readClientFormData( String strFormUUID )
{
	return processReadClientFormData( m_database, strFormUUID );
}

//-------------------------------------------------------------------------------------------
public boolean findClientFormData( String strFormUUID )
{
	return processFindFormData( m_database, strFormUUID );
}

//-------------------------------------------------------------------------------------------
public boolean deleteClientFormData( String strFormUUID )
{
	return processDeleteClientFormData( m_database, strFormUUID );
}

//-------------------------------------------------------------------------------------------
public Vector<FormData> readClientFormDataListByTitle( boolean bSortDescending )
{
	return processReadClientFormDataListByTitle( m_database, bSortDescending );
}

//-------------------------------------------------------------------------------------------
public Vector<FormData> readClientFormDataListByDate( boolean bSortDescending )
{
	return processReadClientFormDataListByDate( m_database, bSortDescending );
}

//-------------------------------------------------------------------------------------------
public Vector<FormData> readClientFormDataListByCategory( ArrayList<String> alCategories, boolean bSortDescending )
{
	// alCategories is an output parameter: it is emptied and refilled so that each index matches
	// the same index in the returned list.
	return processReadClientFormDataListByCategory( m_database, alCategories, bSortDescending );
}

//-------------------------------------------------------------------------------------------
public FormTemplateInfo readFormTemplateInfo( String strTemplateUUID )
{
	return processReadFormTemplateInfo( m_database, strTemplateUUID );
}

//-------------------------------------------------------------------------------------------
public boolean insertFormTemplateInfo( FormTemplateInfo formTemplateInfo )
{
	return processInsertFormTemplateInfo( m_database, formTemplateInfo );
}

//-------------------------------------------------------------------------------------------
public boolean updateFormTemplateInfo( FormTemplateInfo formTemplateInfo )
{
	return processUpdateFormTemplateInfo( m_database, formTemplateInfo );
}

//-------------------------------------------------------------------------------------------
public boolean deleteFormTemplateInfo( FormTemplateInfo formTemplateInfo )
{
	return processDeleteFormTemplateInfo( m_database, formTemplateInfo );
}

//-------------------------------------------------------------------------------------------
public Vector<FormTemplateInfo>	readFormTemplateInfoList( boolean bOnlyVisible )
{
	return processReadFormTemplateInfoList( m_database, bOnlyVisible );
}

public int findClientFormsQuantForTemplate( String strTemplateUUID )
{
	return processFindClientFormsQuantForTemplate( m_database, strTemplateUUID );
}

public String readAutoCounterValue( String strTemplateUUID, String counterId )
{
	return processReadAutoCounterValue( m_database, strTemplateUUID, counterId );
}

public boolean	insertAutoCounterValue( String strTemplateUUID, String strFormUUID, String counterId, String counterValue )
{
	return processInsertAutoCounterValue( m_database, strTemplateUUID, strFormUUID, counterId, counterValue );
}

public boolean	updateAutoCounterValue( String strTemplateUUID, String strFormUUID, String counterId, String counterValue )
{
	return processUpdateAutoCounterValue( m_database, strTemplateUUID, strFormUUID, counterId, counterValue );
}

//*********************************************************************************************
//Private functions
//*********************************************************************************************

// Makes a value safe to place inside a single-quoted SQL string literal
private static String escapeSql( Object value )
{
	// Doubles each single quote so the value cannot end the surrounding literal, e.g. O'Neil
	// becomes O''Neil. String.valueOf turns a null reference into the four-character text null, so
	// null values are stored as that text.
	return String.valueOf( value ).replace( "'", "''" );
}

//-------------------------------------------------------------------------------------------
private boolean createTables( SQLiteDatabase db )
{
	// The statements run one at a time with no transaction. If one throws, the tables created
	// before it remain, the later ones are skipped, and only this false return, which onCreate
	// ignores, reports it.
	boolean bReturn = true;
	try
	{
		// 1 - info
		//-----------------------------------------------------
		String	strQuery = "CREATE TABLE info ('id' INTEGER PRIMARY KEY, " +
				"'key' TEXT, " +
				"'value' TEXT" +
				");";
		db.execSQL(strQuery);			
		
		// 2 - form_templates
		//-----------------------------------------------------
		strQuery = "CREATE TABLE form_templates ('id' INTEGER PRIMARY KEY, " +
				"'template_uuid' TEXT, " +
				"'form_display_name' TEXT, " +
				"'form_filename' TEXT, " +
				"'form_rules' TEXT, " +
				"'form_notes' TEXT, " +
				"'form_version' TEXT, " +
				"'originated_from' INTEGER, " +
				"'visible' INTEGER, " +
				"'created_date' INTEGER, " +
				"'created_on_device' TEXT, " +
				"'created_by_user' TEXT " +
				", 'form_category' TEXT " +
				");";
		db.execSQL(strQuery);			

		// 3 - clients_forms
		//-----------------------------------------------------
		strQuery = "CREATE TABLE clients_forms ('id' INTEGER PRIMARY KEY, " +
				"'form_uuid' TEXT, " +
				"'client_uuid' TEXT, " +
				"'template_uuid' TEXT, " +
				"'form_title' TEXT, " +
				"'form_data' TEXT, " +
				"'form_notes' TEXT, " +
				"'created_date' INTEGER, " +
				"'last_modified_date' INTEGER, " +
				"'created_on_device' TEXT, " +
				"'last_mofified_on_device' TEXT, " +
				"'created_by_user' TEXT, " +
				"'last_mofified_by_user' TEXT " +
				", 'device_latitude' TEXT, " +
				"'device_longitude' TEXT " +
				");";
		db.execSQL(strQuery);			
		
		// 4 - auto_counters
		//-----------------------------------------------------
		strQuery = "CREATE TABLE auto_counters ('id' INTEGER PRIMARY KEY, " +
				"'template_uuid' TEXT, " +
				"'form_uuid' TEXT, " +
				"'counter_id' TEXT, " +
				"'counter_value' TEXT " +
				");";
		db.execSQL(strQuery);			

		// Seeds the version row so that a newly created database is already at the current version
		// and verifyDatabaseVersion leaves it alone.
		strQuery = "INSERT INTO info (key , value) VALUES ('db_version', '" + DATABASE_VERSION + "');";
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean dropTables( SQLiteDatabase db )
{
	boolean bReturn = true;
	try
	{
		// 1 - info
		//-----------------------------------------------------
		String	strQuery = "DROP TABLE IF EXISTS info;";
		// Removes the info, form_templates and clients_forms tables; IF EXISTS keeps a missing
		// table from raising an error. Only SQLException is caught here.
		db.execSQL(strQuery);			

		// 2 - form_templates
		//-----------------------------------------------------
		strQuery = "DROP TABLE IF EXISTS form_templates;";
		db.execSQL(strQuery);			
		
		// 3 - clients_forms
		//-----------------------------------------------------
		strQuery = "DROP TABLE IF EXISTS clients_forms;";
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean verifyDatabaseVersion( SQLiteDatabase db )
{
	boolean		bReturn = true;
	try
	{
		// Returns an empty string when the info row or table is missing. Neither branch below
		// matches that case, so such a database is left unchanged.
		String	strDbVersion = getDatabaseVersion( db );
		// Migrations chain in order. A 1.0 database gets both steps, a 1.1 database only the
		// second, and 1.2 or any other value gets none. The converters' boolean results are not
		// read, and the version row is rewritten after them either way.
		if( strDbVersion.compareToIgnoreCase("1.0") == 0 )
		{
			convertDatabaseFrom1_0to1_1( db );
			convertDatabaseFrom1_1to1_2( db );
			setDatabaseVersion( db, DATABASE_VERSION);
		}
		else if( strDbVersion.compareToIgnoreCase("1.1") == 0 )
		{	
			convertDatabaseFrom1_1to1_2( db );
			setDatabaseVersion( db, DATABASE_VERSION);
		}
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}	
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean	processInsertClientFormData( SQLiteDatabase db, FormData cFormData )
{
	boolean bReturn = true;
	
	// Both dates go in as quoted text; the column's INTEGER affinity stores numeric text as an
	// integer, and the readers fetch it with getLong. last_modified_date is left out, so a new row
	// has it NULL until its first update. The device id, user id and coordinates come from the
	// Forms2Go globals at the time of the call.
	try
	{
		// Insert a new record into the clients_forms table.
		String	strQuery = "INSERT INTO clients_forms (form_uuid, client_uuid, template_uuid, " +
				"form_title, form_data, form_notes, " +
				"created_date, created_on_device, created_by_user " +
				", device_latitude, device_longitude ) " +
				"VALUES ('" + escapeSql( cFormData.getFormUUID() ) + "', '" +
				escapeSql( cFormData.getClientUUID() ) + "', '" +
				escapeSql( cFormData.getTemplateUUID() ) + "', '" +
				escapeSql( cFormData.getTitle() ) + "', '" +
				escapeSql( cFormData.getData() ) + "', '" +
				escapeSql( cFormData.getNotes() ) + "', '" +
				TimeUtil.getCurrentTimeAsString() + "', '" +
				escapeSql( Forms2Go.g_strDeviceId ) + "', '" +
				escapeSql( Forms2Go.g_strUserId ) + "', '" +
				escapeSql( Forms2Go.g_cGeoLocationUtil.getDeviceLatitude() ) + "', '" +
				escapeSql( Forms2Go.g_cGeoLocationUtil.getDeviceLongitude() ) +
				"' );";
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private FormData processReadClientFormData( SQLiteDatabase db, String strFormUUID )
{
	FormData cFormData = null;

	try
	{
		// Column order in this SELECT must match the nColumnIndex sequence below; adding or
		// reordering a column means changing both together.
		String	strQuery = "SELECT form_uuid, client_uuid, template_uuid, " +
				"form_title, form_data, form_notes, " +
				"created_date, last_modified_date " +
				", device_latitude, device_longitude " +
				"FROM clients_forms WHERE form_uuid='" + escapeSql( strFormUUID ) + "'";
		// The cursor is closed however the reading ends.
		try (Cursor result = db.rawQuery(strQuery, null))
		{
			result.moveToFirst();
			// On an empty result moveToFirst leaves the cursor after the last row, so no object is
			// built and the method returns null. Null is also returned after any exception. If
			// several rows share a form_uuid, only the first is read.
			if( !result.isAfterLast() )
			{
				int nColumnIndex = 0;
				cFormData = new FormData();
				cFormData.setFormUUID( result.getString(nColumnIndex++) );
				cFormData.setClientUUID( result.getString(nColumnIndex++) );
				cFormData.setTemplateUUID( result.getString(nColumnIndex++) );
				cFormData.setTitle( result.getString(nColumnIndex++) );
				cFormData.setData( result.getString(nColumnIndex++) );
				cFormData.setNotes( result.getString(nColumnIndex++) );
				cFormData.setDateCreated( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
				cFormData.setDateModified( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
				cFormData.setLatitude( result.getString(nColumnIndex++) );
				cFormData.setLongitude( result.getString(nColumnIndex++) );
			}
		}
	}
	catch( SQLException cSQLEx )
	{
	}
	catch( Exception cEx )
	{
	}	
	
	return cFormData;
}

//-------------------------------------------------------------------------------------------
private boolean	processUpdateClientFormData( SQLiteDatabase db, FormData cFormData )
{
	// Only title, data, notes, the modified date and the coordinates change; the client, template
	// and creation fields keep their stored values.
	boolean bReturn = true;
	try
	{
		// Update a record in the clients_forms table.
		String	strQuery = "UPDATE clients_forms SET " +
				"form_title='" + escapeSql( cFormData.getTitle() ) + "', " +
				"form_data='" + escapeSql( cFormData.getData() ) + "', " +
				"form_notes='" + escapeSql( cFormData.getNotes() ) + "', " +
				"last_modified_date='" + TimeUtil.getCurrentTimeAsString() + "' ," +
						" device_latitude='" + escapeSql( Forms2Go.g_cGeoLocationUtil.getDeviceLatitude() ) + "'," +
						" device_longitude='" + escapeSql( Forms2Go.g_cGeoLocationUtil.getDeviceLongitude() ) + "'" +
				" WHERE " +
				"form_uuid='" + escapeSql( cFormData.getFormUUID() ) + "' ;";
		// execSQL reports no row count, so a form_uuid that matches nothing still returns true.
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean processDeleteClientFormData( SQLiteDatabase db, String strFormUUID )
{
	boolean bReturn = true;
	try
	{
		// Delete a record from the clients_forms table.
		String	strQuery = "DELETE FROM clients_forms WHERE " +
				"form_uuid='" + escapeSql( strFormUUID ) + "' ;";
		// As with the update, deleting a form_uuid that matches no row still returns true.
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean processFindFormData( SQLiteDatabase db, String strFormUUID )
{
	boolean bReturn = false;
	try
	{
		// Only existence is tested, so the single UUID column is enough.
		String	strQuery = "SELECT form_uuid FROM clients_forms WHERE form_uuid='" + escapeSql( strFormUUID ) + "'";
		Cursor result = db.rawQuery(strQuery, null);

		result.moveToFirst();
		// Returns true when at least one row matches. A failed query is reported the same as not
		// found.
		if( !result.isAfterLast() )
		{
			bReturn = true;
		}
		result.close();
	}

	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private Vector<FormData> processReadClientFormDataListByTitle( SQLiteDatabase db, boolean bSortDescending )
{
	Vector<FormData> formsList = new Vector<FormData>();

	try
	{
		StringBuilder sb = new StringBuilder(); 
		sb.append( "SELECT form_uuid, template_uuid, form_title, created_date, last_modified_date " );
		sb.append( "FROM clients_forms " );
		sb.append( "ORDER BY form_title " );
		// Only the sort direction varies. The five columns selected fill a summary FormData;
		// client UUID, data, notes and coordinates are not set on these list entries.
		sb.append( (bSortDescending == false) ? "ASC " : "DESC " );
		sb.append( ";" );
		String	strQuery = sb.toString();			
		
		Cursor result = db.rawQuery(strQuery, null);

		result.moveToFirst();
		while( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			FormData cFormData = new FormData();
			cFormData.setFormUUID( result.getString(nColumnIndex++) );
			cFormData.setTemplateUUID( result.getString(nColumnIndex++) );
			cFormData.setTitle( result.getString(nColumnIndex++) );
			cFormData.setDateCreated( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
			cFormData.setDateModified( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
			formsList.add( cFormData );
			result.moveToNext();
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
	}
	catch( Exception cEx )
	{
	}	
	
	return formsList;
}

//-------------------------------------------------------------------------------------------
private Vector<FormData> processReadClientFormDataListByDate( SQLiteDatabase db, boolean bSortDescending )
{
	Vector<FormData> formsList = new Vector<FormData>();

	try
	{
		StringBuilder sb = new StringBuilder(); 
		sb.append( "SELECT form_uuid, template_uuid, form_title, created_date, last_modified_date " );
		sb.append( "FROM clients_forms " );
		sb.append( "ORDER BY " );
		sb.append( "CASE " );
		// Sorts by the modification date, falling back to the creation date for rows never
		// updated. Example: form A created at 100 and never modified sorts on 100, form B created
		// at 50 and modified at 200 sorts on 200, so ascending gives A then B.
		sb.append( "WHEN last_modified_date NOT NULL THEN last_modified_date " );
		sb.append( "ELSE created_date " );
		sb.append( "END " );
		sb.append( (bSortDescending == false) ? "ASC " : "DESC " );
		sb.append( ";" );
		String	strQuery = sb.toString();			
		
		Cursor result = db.rawQuery(strQuery, null);

		result.moveToFirst();
		while( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			FormData cFormData = new FormData();
			cFormData.setFormUUID( result.getString(nColumnIndex++) );
			cFormData.setTemplateUUID( result.getString(nColumnIndex++) );
			cFormData.setTitle( result.getString(nColumnIndex++) );
			cFormData.setDateCreated( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
			cFormData.setDateModified( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
			formsList.add( cFormData );
			result.moveToNext();
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
		String strErr = cSQLEx.getMessage();
	}
	catch( Exception cEx )
	{
	}	
	
	return formsList;
}

//-------------------------------------------------------------------------------------------
private Vector<FormData> processReadClientFormDataListByCategory( SQLiteDatabase db, ArrayList<String>alCategories, boolean bSortDescending )
{
	Vector<FormData> formsList = new Vector<FormData>();

	try
	{
		// Cleared before the query runs, so on failure the caller gets an empty list and an empty
		// category list, not stale entries.
		alCategories.clear();
		StringBuilder sb = new StringBuilder(); 
		sb.append( "SELECT a.form_category, b.form_uuid, b.template_uuid, b.form_title, b.created_date, b.last_modified_date " );
		sb.append( "FROM form_templates a, clients_forms b " );
		// Inner join: a form whose template_uuid has no row in form_templates is left out of both
		// lists.
		sb.append( "WHERE a.template_uuid = b.template_uuid " );
		if( bSortDescending == false )
		{
			// Within each category titles are always ascending; the flag reverses only the
			// category order.
			sb.append( "ORDER BY a.form_category ASC, b.form_title ASC" );
		}
		else
		{
			sb.append( "ORDER BY a.form_category DESC, b.form_title ASC" );
		}
		sb.append( ";" );

		String	strQuery = sb.toString();			
		
		Cursor result = db.rawQuery(strQuery, null);

		result.moveToFirst();
		while( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			FormData cFormData = new FormData();
			String	strCategory = result.getString(nColumnIndex++);
			cFormData.setFormUUID( result.getString(nColumnIndex++) );
			cFormData.setTemplateUUID( result.getString(nColumnIndex++) );
			cFormData.setTitle( result.getString(nColumnIndex++) );
			cFormData.setDateCreated( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
			cFormData.setDateModified( TimeUtil.longToDate(result.getLong(nColumnIndex++)) );
			formsList.add( cFormData );
			// Appended in the same iteration as the form, keeping the two lists index-aligned.
			alCategories.add( strCategory );
			result.moveToNext();
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
		String strErr = cSQLEx.getMessage();
	}
	catch( Exception cEx )
	{
	}	
	
	return formsList;
}

//-------------------------------------------------------------------------------------------
private FormTemplateInfo processReadFormTemplateInfo( SQLiteDatabase db, String strTemplateUUID )
{
	FormTemplateInfo cFormTemplateInfo = null;

	try
	{
		String	strQuery = "SELECT template_uuid, form_display_name, form_filename, " +
				"form_rules, form_notes, form_version, " +
				"originated_from, visible " +
				", form_category " +
				"FROM form_templates " +
				"WHERE template_uuid='" + escapeSql( strTemplateUUID ) + "'";
		// Unlike processReadClientFormData, this cursor is closed only on the normal path.
		Cursor result = db.rawQuery(strQuery, null);

		result.moveToFirst();
		// Returns null when no template has this UUID, or after any exception. The first matching
		// row wins if there are duplicates.
		if( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			cFormTemplateInfo = new FormTemplateInfo();
			cFormTemplateInfo.setUUID( result.getString(nColumnIndex++) );
			cFormTemplateInfo.setDisplayName( result.getString(nColumnIndex++) );
			cFormTemplateInfo.setFileName( result.getString(nColumnIndex++) );
			cFormTemplateInfo.setRules( result.getString(nColumnIndex++), false );
			cFormTemplateInfo.setNotes( result.getString(nColumnIndex++) );
			cFormTemplateInfo.setVersion( result.getString(nColumnIndex++) );
			cFormTemplateInfo.setOriginatedType( result.getInt(nColumnIndex++) );
			// Only a stored 1 counts as visible; 0, NULL or any other number reads as not visible.
			cFormTemplateInfo.setVisible( (result.getInt(nColumnIndex++) == 1) ? true : false );
			cFormTemplateInfo.setCategory( result.getString(nColumnIndex++) );
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
	}
	catch( Exception cEx )
	{
	}	
	
	return cFormTemplateInfo;
}

//-------------------------------------------------------------------------------------------
private boolean	processInsertFormTemplateInfo( SQLiteDatabase db, FormTemplateInfo formTemplateInfo )
{
	boolean bReturn = true;

	try
	{
		// Insert a new record into the form_templates table.
		StringBuilder sb = new StringBuilder(); 
		sb.append( "INSERT INTO form_templates " );
		sb.append( "(template_uuid, form_display_name, form_filename, " );
		sb.append( "form_rules, form_notes, form_version, " );
		sb.append( "originated_from, visible, " );
		sb.append( "created_date, created_on_device, created_by_user " );
		sb.append( ", form_category)" );
		sb.append( "VALUES (" );
		
		sb.append( "'" );
		sb.append( escapeSql( formTemplateInfo.getUUID() ) );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( escapeSql( formTemplateInfo.getDisplayName() ) );
		sb.append( "', " );		

		sb.append( "'" );
		sb.append( escapeSql( formTemplateInfo.getFileName() ) );
		sb.append( "', " );		
		
		sb.append( "'" );
		sb.append( escapeSql( formTemplateInfo.getRules() ) );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( escapeSql( formTemplateInfo.getNotes() ) );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( escapeSql( formTemplateInfo.getVersion() ) );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( formTemplateInfo.getOriginatedType() );
		sb.append( "', " );
		
		sb.append( "'" );
		// Visibility is stored as the text 1 or 0, which INTEGER affinity turns into a number, so
		// the readers' getInt comparison with 1 and the visible=1 filter both match it.
		sb.append( (formTemplateInfo.getVisible() == true) ? "1" : "0" );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( TimeUtil.getCurrentTimeAsString() );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( escapeSql( Forms2Go.g_strDeviceId ) );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( escapeSql( Forms2Go.g_strUserId ) );
		sb.append( "', " );
		
		sb.append( "'" );
		sb.append( escapeSql( formTemplateInfo.getCategory() ) );
		sb.append( "'" );
		
		// Twelve columns and twelve values. Keeping both lists in the same order is what maps each
		// value to its column.
		sb.append( ");" );
		String	strQuery = sb.toString();			
		
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean	processUpdateFormTemplateInfo( SQLiteDatabase db, FormTemplateInfo formTemplateInfo )
{
	boolean bReturn = true;

	try
	{
		//	Update FormTemplateInfo record
		StringBuilder sb = new StringBuilder(); 
		sb.append( "UPDATE form_templates " );
		sb.append( "SET " );
		
		sb.append( "form_display_name='" );
		sb.append( escapeSql( formTemplateInfo.getDisplayName() ) );
		sb.append( "', " );		

		sb.append( "form_filename='" );
		sb.append( escapeSql( formTemplateInfo.getFileName() ) );
		sb.append( "', " );		
		
		sb.append( "form_rules='" );
		sb.append( escapeSql( formTemplateInfo.getRules() ) );
		sb.append( "', " );
		
		sb.append( "form_notes='" );
		sb.append( escapeSql( formTemplateInfo.getNotes() ) );
		sb.append( "', " );
		
		sb.append( "form_version='" );
		sb.append( escapeSql( formTemplateInfo.getVersion() ) );
		sb.append( "', " );
		
		sb.append( "originated_from='" );
		sb.append( formTemplateInfo.getOriginatedType() );
		sb.append( "', " );
		
		sb.append( "visible='" );
		sb.append( (formTemplateInfo.getVisible() == true) ? "1" : "0" );
		sb.append( "', " );
		
		// The creation date, device and user columns are overwritten with the current time and the
		// current globals on every update, not kept from the insert.
		sb.append( "created_date='" );
		sb.append( TimeUtil.getCurrentTimeAsString() );
		sb.append( "', " );
		
		sb.append( "created_on_device='" );
		sb.append( escapeSql( Forms2Go.g_strDeviceId ) );
		sb.append( "', " );
		
		sb.append( "created_by_user='" );
		sb.append( escapeSql( Forms2Go.g_strUserId ) );
		sb.append( "', " );

		sb.append( "form_category='" );
		sb.append( escapeSql( formTemplateInfo.getCategory() ) );
		sb.append( "' " );
		
		sb.append( "WHERE " );
		sb.append( "template_uuid='" );
		sb.append( escapeSql( formTemplateInfo.getUUID() ) );
		sb.append( "' ;" );
		
		String	strQuery = sb.toString();			
		
		// A UUID that matches no template still returns true, since execSQL gives no affected-row
		// count.
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean processDeleteFormTemplateInfo( SQLiteDatabase db, FormTemplateInfo formTemplateInfo )
{
	boolean bReturn = true;
	try
	{
		// Delete a record from the form_templates table.
		String	strQuery = "DELETE FROM form_templates WHERE " +
				"template_uuid='" + escapeSql( formTemplateInfo.getUUID() ) + "' ;";
		// Only the template row is removed; nothing here touches the clients_forms or
		// auto_counters rows that carry the same template_uuid.
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private Vector<FormTemplateInfo> processReadFormTemplateInfoList( SQLiteDatabase db, boolean bOnlyVisible )
{
	Vector<FormTemplateInfo> templatesList = new Vector<FormTemplateInfo>();
	try
	{
		StringBuilder sb = new StringBuilder(); 
		sb.append( "SELECT template_uuid, form_display_name, form_filename, " );
		sb.append( "form_rules, form_notes, form_version, " );
		sb.append( "originated_from, visible " );
		sb.append( ", form_category " );
		sb.append( "FROM form_templates " );
		// When false, hidden templates are listed too. Either way the order is by category and
		// then by display name, both ascending.
		if( bOnlyVisible == true )
		{
			sb.append( "WHERE visible=1 " );
		}
		sb.append( "ORDER BY " );
		sb.append( "form_category ASC, " );
		sb.append( "form_display_name ASC " );
		sb.append( ";" );
		
		String	strQuery = sb.toString();			
		
		Cursor result = db.rawQuery(strQuery, null);
		
		result.moveToFirst();
		while( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			FormTemplateInfo formTemplateInfo = new FormTemplateInfo();
			formTemplateInfo.setUUID( result.getString(nColumnIndex++) );
			formTemplateInfo.setDisplayName( result.getString(nColumnIndex++) );
			formTemplateInfo.setFileName( result.getString(nColumnIndex++) );
			formTemplateInfo.setRules( result.getString(nColumnIndex++), false );
			formTemplateInfo.setNotes( result.getString(nColumnIndex++) );
			formTemplateInfo.setVersion( result.getString(nColumnIndex++) );
			formTemplateInfo.setOriginatedType( result.getInt(nColumnIndex++) );
			formTemplateInfo.setVisible( (result.getInt(nColumnIndex++) == 1) ? true : false );
			formTemplateInfo.setCategory( result.getString(nColumnIndex++) );
			templatesList.add( formTemplateInfo );
			result.moveToNext();
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
	}
	catch( Exception cEx )
	{
	}	
	
	return templatesList;
}

//-------------------------------------------------------------------------------------------
private int processFindClientFormsQuantForTemplate( SQLiteDatabase db, String strTemplateUUID )
{
	int nQuant = 0;
	try
	{
		// count(*) always yields exactly one row, so for an unused template the value read below
		// is 0. The same 0 is returned if the query fails.
		String	strQuery = "SELECT count(*) FROM clients_forms WHERE " +
				"template_uuid='" + escapeSql( strTemplateUUID ) + "' ;";
		Cursor result = db.rawQuery(strQuery, null);
		
		result.moveToFirst();
		if( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			nQuant = result.getInt(nColumnIndex++);
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
	}
	catch( Exception cEx )
	{
	}	
	
	return nQuant;
}

//-------------------------------------------------------------------------------------------
private String getDatabaseVersion( SQLiteDatabase db )
{
	String	strVersion = "";
	
	try
	{
		StringBuilder sb = new StringBuilder(); 
		// Reads the single key/value row seeded by createTables and rewritten by
		// setDatabaseVersion.
		sb.append( "SELECT value " );
		sb.append( "FROM info " );
		sb.append( "WHERE key='db_version' " );
		sb.append( ";" );
		
		String	strQuery = sb.toString();			
		
		Cursor result = db.rawQuery(strQuery, null);
		
		result.moveToFirst();
		if( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			strVersion = result.getString(nColumnIndex++);
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
		strVersion = "";
	}
	catch( Exception cEx )
	{
		strVersion = "";
	}	
	
	return strVersion;
}

//-------------------------------------------------------------------------------------------
private boolean setDatabaseVersion( SQLiteDatabase db, String	strVersion )
{
	boolean bReturn = true;
	
	try
	{
		// Updates the existing row and never inserts one, so it has an effect only where the
		// db_version row already exists.
		String	strQuery = "UPDATE info SET value='" + escapeSql( strVersion ) + "' WHERE key='db_version' ;";
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean convertDatabaseFrom1_0to1_1( SQLiteDatabase db )
{
	boolean	bReturn = true;
	
	try
	{
		StringBuilder sb = new StringBuilder(); 
		// ALTER TABLE ADD cannot be repeated: a second run fails on the existing column, throws,
		// and skips the remaining steps. Existing template rows get NULL in the new form_category
		// column.
		sb.append( "ALTER TABLE form_templates " );
		sb.append( "ADD " );
		sb.append( "'form_category' TEXT " );
		sb.append( ";" );
		
		String	strQuery = sb.toString();			
		
		db.execSQL(strQuery);
		
		sb.setLength( 0 );
		sb.append( "ALTER TABLE clients_forms " );
		sb.append( "ADD " );
		// The empty-string default fills the new coordinate columns for rows that existed before
		// the change, so old forms read back '' and not NULL.
		sb.append( "'device_latitude' TEXT DEFAULT ''" );
		sb.append( ";" );
		
		strQuery = sb.toString();			
		
		db.execSQL(strQuery);
		
		sb.setLength( 0 );
		sb.append( "ALTER TABLE clients_forms " );
		sb.append( "ADD " );
		sb.append( "'device_longitude' TEXT DEFAULT ''" );
		sb.append( ";" );
		
		strQuery = sb.toString();			
		
		db.execSQL(strQuery);
	}
	catch( SQLException cSQLEx )
	{
		String strErr = cSQLEx.getMessage();
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean convertDatabaseFrom1_1to1_2( SQLiteDatabase db )
{
	boolean	bReturn = true;
	
	try
	{
		// Same definition as in createTables, so upgraded and newly created databases end up with
		// identical auto_counters tables. If the table already exists the statement throws and
		// false is returned.
		String strQuery = "CREATE TABLE auto_counters ('id' INTEGER PRIMARY KEY, " +
				"'template_uuid' TEXT, " +
				"'form_uuid' TEXT, " +
				"'counter_id' TEXT, " +
				"'counter_value' TEXT " +
				");";
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		String strErr = cSQLEx.getMessage();
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private String processReadAutoCounterValue( SQLiteDatabase db, String strTemplateUUID, String counterId )
{
	String	strValue = null;

	try
	{
		// Counters are looked up by template and counter id; form_uuid only records which form
		// last set the value and is not part of the key.
		String	strQuery = "SELECT counter_value FROM auto_counters WHERE " +
				"template_uuid='" + escapeSql( strTemplateUUID ) + "' AND " +
				"counter_id='" + escapeSql( counterId ) + "' ;";
				
		Cursor result = db.rawQuery(strQuery, null);
		
		result.moveToFirst();
		// Returns null when no counter exists yet or the query fails. If duplicate rows exist,
		// whichever the cursor delivers first is returned.
		if( !result.isAfterLast() )
		{
			int nColumnIndex = 0;
			strValue = result.getString(nColumnIndex++);
		}
		
		result.close();
	}
	catch( SQLException cSQLEx )
	{
		strValue = null;
	}
	catch( Exception cEx )
	{
		strValue = null;
	}	
	
	return strValue;
}

//-------------------------------------------------------------------------------------------
private boolean	processInsertAutoCounterValue( SQLiteDatabase db, String strTemplateUUID, String strFormUUID, String counterId, String counterValue )
{
	boolean bReturn = true;

	try
	{
		// The schema has no uniqueness constraint on template_uuid and counter_id, so inserting a
		// pair that already exists adds a second row. Insert only when processReadAutoCounterValue
		// returns null, otherwise update.
		String	strQuery = "INSERT INTO auto_counters (template_uuid, form_uuid, counter_id, counter_value) VALUES ('" +
				escapeSql( strTemplateUUID ) + "', '" +
				escapeSql( strFormUUID ) + "', '" +
				escapeSql( counterId ) + "', '" +
				escapeSql( counterValue ) +
				"' );";
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

//-------------------------------------------------------------------------------------------
private boolean	processUpdateAutoCounterValue( SQLiteDatabase db, String strTemplateUUID, String strFormUUID, String counterId, String counterValue )
{
	boolean bReturn = true;

	try
	{
		// Rewrites every row with this template and counter id, setting both the value and the
		// form that produced it. If no row matches, nothing changes and the method still returns
		// true.
		String	strQuery = "UPDATE auto_counters SET " +
				"form_uuid='" + escapeSql( strFormUUID ) + "', " +
				"counter_value='" + escapeSql( counterValue ) + "' " +
				"WHERE " +
				"template_uuid='" + escapeSql( strTemplateUUID ) + "' AND " +
				"counter_id='" + escapeSql( counterId ) + "' ;";
		db.execSQL(strQuery);			
	}
	catch( SQLException cSQLEx )
	{
		bReturn = false;
	}
	catch( Exception cEx )
	{
		bReturn = false;
	}	
	
	return bReturn;
}

}
