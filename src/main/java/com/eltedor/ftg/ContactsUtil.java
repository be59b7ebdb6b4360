/*
 * Fills a set of contact fields from a contact the user picked, reading the Android contacts
 * provider. extractContactInfo() takes the contact ID from the picked URI. It then runs separate
 * queries for name, organization, phones, emails, website and postal address, preferring work
 * entries where a type is recorded. The private helpers read cursor columns as strings or ints
 * with fallbacks. parseFormattedAddress() splits a one-line address when the structured parts are
 * blank. Results sit in the package-private fields for the caller to read afterwards.
 */
package com.eltedor.ftg;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;

public class ContactsUtil 
{
	/**
	 * Every field starts empty and is reset just before its own query, so old values survive only
	 * when the picked URI yields no row.
	 */
	String firstName = "";
	String lastName = "";
	String companyName = "";
	String phoneNumber = "";
	String faxNumber = "";
	String emailAddress = "";
	String websiteAddress = "";
	
	String streetName = "";
	String cityName = "";
	String stateName = "";
	String zipCode = "";
	String countryName = "";
	
	/**
	 * Expects the Intent returned by a contact pick, whose getData() is the contact URI. Any
	 * exception is swallowed, so fields set before it keep their new values and the rest keep old
	 * ones.
	 */
	public void extractContactInfo(Intent data)
	{	
		try
		{
			Uri result = data.getData();
			
			ContentResolver cr = Forms2Go.g_cActivity.getContentResolver();
			
			String strContactID = "";
			
			// Not a managed query: the activity would query a managed cursor again after a restart,
			// and this one is closed below.
			Cursor curMain = cr.query(result, null, null, null, null);
				
			if (curMain.getCount() > 0) 
			{
				if (curMain.moveToFirst()) 
				{
					// The first row's _ID is the contact ID passed as the parameter to every later
					// query.
					strContactID = curMain.getString(curMain.getColumnIndex(PhoneLookup._ID));
					
					firstName = "";
					lastName = "";

					// Data-table rows are matched by contact ID and MIME type; only the first
					// structured-name row is read.
					String namesWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
											ContactsContract.Data.MIMETYPE + " = ?";
						
					String[] namesWhereParams = new String[]{strContactID,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
											
					Cursor namesCur = cr.query(ContactsContract.Data.CONTENT_URI, null, namesWhere, namesWhereParams, null);

					if (namesCur.moveToFirst()) 
					{
						firstName = getColumnStringValue(namesCur, StructuredName.GIVEN_NAME);
						lastName = getColumnStringValue(namesCur, StructuredName.FAMILY_NAME);
					}
					
					namesCur.close();

					companyName = "";

					String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
										ContactsContract.Data.MIMETYPE + " = ?";
					
					String[] orgWhereParams = new String[]{strContactID,
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
					
					Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);

					if (orgCur.moveToFirst()) 
					{
						companyName = getColumnStringValue(orgCur, ContactsContract.CommonDataKinds.Organization.DATA);
					}
					
					orgCur.close();

					phoneNumber = "";
					faxNumber = "";
					
					// A missing or non-numeric flag yields -1 from getColumnIntValue(), which
					// skips the phone query.
					if (getColumnIntValue(curMain, PhoneLookup.HAS_PHONE_NUMBER) > 0) 
					{
						boolean bPhoneFound = false;
						boolean bFaxFound = false;
						
				    	Cursor phoneCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?" , new String[]{strContactID}, null);
				    	
				    	// The first number is kept as a fallback, and a work or work-mobile number
				    	// replaces it and stops further phone changes. A home or work fax fills
				    	// the fax slot, and a work fax locks it. Example: home 555-0100, work
				    	// 555-0200, work fax 555-0300 give phone 555-0200 and fax 555-0300, then
				    	// the loop breaks.
				    	while (phoneCur.moveToNext()) 
				    	{
				    		String phone = getColumnStringValue(phoneCur, ContactsContract.CommonDataKinds.Phone.NUMBER);
				    		int nPhoneType = getColumnIntValue(phoneCur, ContactsContract.CommonDataKinds.Phone.TYPE);
				    		
				    		if (!bPhoneFound)
				    		{
								if (phoneNumber.length() == 0)
								{
									phoneNumber = phone;
								}
								
								if ((nPhoneType == Phone.TYPE_WORK) || (nPhoneType == Phone.TYPE_WORK_MOBILE))
								{
									phoneNumber = phone;
									bPhoneFound = true;
								}
				    		}
							
				    		if (!bFaxFound)
				    		{
								if ((faxNumber.length() == 0) && ((nPhoneType == Phone.TYPE_FAX_WORK)
																		|| (nPhoneType == Phone.TYPE_FAX_HOME)))
								{
									faxNumber = phone;
								}
								
								if (nPhoneType == Phone.TYPE_FAX_WORK)
								{
									faxNumber = phone;
									bFaxFound = true;
								}
				    		}
				    		
				    		if (bPhoneFound && bFaxFound)
				    		{
				    			break;
				    		}
						}
						
						phoneCur.close();
				    }
					
					emailAddress = "";
					
					Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
			                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{strContactID}, null);
		    	
					// Same rule as phones: the first address is the fallback, replaced by the
					// first work address, which ends the loop.
					while (emailCur.moveToNext()) 
					{
						String email = getColumnStringValue(emailCur, ContactsContract.CommonDataKinds.Email.DATA);
						int nEmailType = getColumnIntValue(emailCur, ContactsContract.CommonDataKinds.Email.TYPE);
						
						if (emailAddress.length() == 0)
						{
							emailAddress = email;
						}
						
						if (nEmailType == Email.TYPE_WORK)
						{
							emailAddress = email;
							break;
						}
					}
					
					emailCur.close();
						
					websiteAddress = "";

					String webWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
							ContactsContract.Data.MIMETYPE + " = ?";
			
					String[] webWhereParams = new String[]{strContactID, 
						ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
			
					Cursor webCur = cr.query(ContactsContract.Data.CONTENT_URI, null, webWhere, webWhereParams, null);

					// Only the first website row is used.
					if (webCur.moveToFirst()) 
					{
						websiteAddress = getColumnStringValue(webCur, ContactsContract.CommonDataKinds.Website.DATA);
					}
						
					webCur.close();
						
					streetName = "";
					cityName = "";
					stateName = "";
					zipCode = "";
					countryName = "";
					
				    String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				    							ContactsContract.Data.MIMETYPE + " = ?";

					String[] addrWhereParams = new String[]{strContactID, 
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
				
				    Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, 
				    		null, addrWhere, addrWhereParams, null);
				    
				    // Each row overwrites all address fields, so the result is the first work
				    // address or, if there is none, the last row read.
				    while (addrCur.moveToNext()) 
				    {
				    	int nAddressType = getColumnIntValue(addrCur, 
				    					ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
				    	
				    	streetName = getColumnStringValue(addrCur,
				    				ContactsContract.CommonDataKinds.StructuredPostal.STREET);
				    	
				    	// Falls back to the PO box when the street is empty.
				    	if (streetName.length() == 0)
				    	{
				    		streetName = getColumnStringValue(addrCur,
				    				ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
				    	}
				    	
				    	cityName = getColumnStringValue(addrCur,
			    				ContactsContract.CommonDataKinds.StructuredPostal.CITY);
				    	
				    	stateName = getColumnStringValue(addrCur,
			    				ContactsContract.CommonDataKinds.StructuredPostal.REGION);

				    	zipCode = getColumnStringValue(addrCur,
			    				ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
				    	
				    	countryName = getColumnStringValue(addrCur,
			    				ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
				    	
				    	// Only when city, state and postcode are all blank is the formatted
				    	// address split instead.
				    	if ((cityName.length() == 0)
				    			&& (stateName.length() == 0)
				    			&& (zipCode.length() == 0))
				    	{
				    		parseFormattedAddress(getColumnStringValue(addrCur,
				    				ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
				    	}
				    	
				    	if (nAddressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
				    	{
				    		break;
				    	}
				    }
					
				    addrCur.close();
				}
			}
			
			curMain.close();
		}
		catch(Exception e)
		{
			e.getMessage();
		}
	}
	
	/**
	 * Returns the column as text, turning a null value, an unknown column or any read error into
	 * an empty string.
	 */
	private String getColumnStringValue(Cursor cursor, String strColumnName)
	{
		String strValue;
		
		try
		{
			strValue = cursor.getString(cursor.getColumnIndexOrThrow(strColumnName));
			if (strValue == null)
			{
				strValue = "";
			}
		}
		catch (Exception e)
		{
			strValue = "";
			e.getMessage();
		}
		
		return strValue;
	}
	
	/**
	 * Parses the column text as an int; empty, non-numeric or missing values give -1.
	 */
	private int getColumnIntValue(Cursor cursor, String strColumnName)
	{
		int nValue;
		try
		{
			String strValue = getColumnStringValue(cursor, strColumnName);
			nValue = Integer.parseInt(strValue);
		}
		catch (Exception e)
		{
			nValue = -1;
			e.getMessage();
		}
		
		return nValue;
	}
	
	/**
	 * Splits on commas by position: street, city, "state zip", then zip or country, then country.
	 * Example: "12 Main St, Springfield, IL 62704, USA" gives street "12 Main St", city
	 * "Springfield", state "IL", zip "62704", and "USA" as country because the zip is already set.
	 * Fields past the fifth are ignored, and an error leaves whatever was already set.
	 */
	private void parseFormattedAddress(String strFullAddress) 
	{
		try
		{
			String [] fields = strFullAddress.split(",");
			if (fields.length != 0)
			{
				for (int i = 0; i < fields.length; i++)
				{
					switch (i)
					{
					case 0:
						streetName = fields[i].trim();
						break;
					case 1:
						cityName = fields[i].trim();
						break;
					case 2:
						String strField = fields[i].trim();
						
						int nPos = strField.lastIndexOf(" ");
						
						if (nPos == -1)
						{
							stateName = fields[i];
						}
						else
						{
							// The last word counts as a zip only if it is five digits with an
							// optional four-digit extension, like 62704 or 62704-1234; otherwise
							// the whole field becomes the state.
							String strSuffix = strField.substring(nPos + 1);
							
							String strZipCodePattern = "\\d{5}(-\\d{4})?";
							
							if (strSuffix.matches(strZipCodePattern))
							{
								stateName = strField.substring(0, nPos).trim();
								zipCode = strSuffix;
							}
							else
							{
								stateName = fields[i];
							}
						}
						break;
					case 3:
						// With "IL" and "62704" as the third and fourth fields, the zip is still
						// empty here, so the fourth field is taken as the zip.
						if ((zipCode != null) && (zipCode.length() != 0))
						{
							countryName= fields[i].trim();
						}
						else
						{
							zipCode = fields[i].trim();
						}
						break;
					case 4:
						if ((countryName == null)
								|| (countryName.length() == 0))
						{
							countryName = fields[i].trim();
						}
						break;
					}
				}
			}
		}
		catch (Exception e) 
		{
		}
	}	
	
}
