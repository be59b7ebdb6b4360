/*
 * Keeps purchase records in the app's private SharedPreferences file: a product count plus, for
 * each index, five fields stored under keys that carry that index. Example: index 3 stores its
 * transaction ID under f2g_pi_ti_3. The static methods read and write the count, and the instance
 * methods load or save one record's fields by index. The count and the records are written by
 * separate calls, and nothing here keeps them consistent. Each method reaches the preferences
 * through Forms2Go.g_cActivity, which must be set before any call.
 */
package com.eltedor.ftg;

import android.app.Activity;
import android.content.SharedPreferences;

public class PurchaseInfo 
{
   private static final String PURCHASE_INFO_PREFS_NAME = "f2g_pi";
   private static final String PURCHASE_INFO_PRODUCT_COUNT = "f2g_pp_count";
   private static final String PURCHASE_INFO_PRODUCT_ID = "f2g_pi_pi_%d";
   private static final String PURCHASE_INFO_TRANSACTION_ID = "f2g_pi_ti_%d";
   private static final String PURCHASE_INFO_PURCHASE_TIME = "f2g_pi_pt_%d";
   private static final String PURCHASE_INFO_PURCHASED_QUANT = "f2g_pi_pq_%d";
   private static final String PURCHASE_INFO_PURCHASED_ON_DEVICE = "f2g_pi_pod_%d";

   String productID;
   String transactionID;
   long purchaseTime;
   int purchasedQuant;
   String purchasedOnDevice;
   
   // CONSTRUCTION ******************************************************************************
   public PurchaseInfo()
   {
	   productID = "";
	   transactionID = "";
	   purchaseTime = 0;
	   purchasedQuant = 0;
	   purchasedOnDevice = "";
   }

   // METHODS ***********************************************************************************
   
   public static int loadProductCount()
   {		
	   return(performLoadProductCount());
   }
   
   public static void saveProductCount(int nProductsCount)
   {
	   performSaveProductCount(nProductsCount);
   }
   
   public boolean loadWithIndex(int index)
   {
	   return(performLoadWithIndex(index));
   }
   
   public boolean saveWithIndex(int index)
   {
	   return(performSaveWithIndex(index));
   }

   // PRIVATE METHODS ****************************************************************************************
   private static int performLoadProductCount()
   {
	   int nProductsCount = 0;
	   try
	   {
		   SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(PURCHASE_INFO_PREFS_NAME, Activity.MODE_PRIVATE);
		   // Returns 0 when no count has been saved, and also when any exception is caught.
		   nProductsCount = prefs.getInt(PURCHASE_INFO_PRODUCT_COUNT, 0);
		}
	   catch (Exception e)
	   {	   
	   }
	   return(nProductsCount);
   }
   
   private static void performSaveProductCount(int nProductsCount)
   {
	   try
	   {
		   SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(PURCHASE_INFO_PREFS_NAME, Activity.MODE_PRIVATE);
		   SharedPreferences.Editor editorPrefs = prefs.edit();
		   editorPrefs.putInt(PURCHASE_INFO_PRODUCT_COUNT, nProductsCount);
		   editorPrefs.commit();
	   }
	   catch (Exception e)
	   {	   
	   }
   }

   private boolean performLoadWithIndex(int index)
   {
	   // Missing keys load their defaults, so an index that was never saved still returns true
	   // with empty fields; false comes only from an exception.
	   boolean bReturn = true;
	   
	   try
	   {
		   SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(PURCHASE_INFO_PREFS_NAME, Activity.MODE_PRIVATE);
		 
		   // load the purchased information values
		   productID = prefs.getString(String.format(PURCHASE_INFO_PRODUCT_ID, index), "");
		   transactionID = prefs.getString(String.format(PURCHASE_INFO_TRANSACTION_ID, index), "");
		   purchaseTime = prefs.getLong(String.format(PURCHASE_INFO_PURCHASE_TIME, index), 0);
		   purchasedQuant = prefs.getInt(String.format(PURCHASE_INFO_PURCHASED_QUANT, index), 0);
		   purchasedOnDevice = prefs.getString(String.format(PURCHASE_INFO_PURCHASED_ON_DEVICE, index), "");
	   }
	   catch(Exception ex)
	   {
		   bReturn = false;	   
	   }
	   
	   return(bReturn);	   
   }
   
   private boolean performSaveWithIndex(int index)
   {
	   boolean bReturn = true;
	   
	   try
	   {
		   SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(PURCHASE_INFO_PREFS_NAME, Activity.MODE_PRIVATE);

		   // open the preferences editor
		   SharedPreferences.Editor editorPrefs = prefs.edit();
		   
	       // save the purchased information values
	       editorPrefs.putString(String.format(PURCHASE_INFO_PRODUCT_ID, index), productID);
	       editorPrefs.putString(String.format(PURCHASE_INFO_TRANSACTION_ID, index), transactionID);
	       editorPrefs.putLong(String.format(PURCHASE_INFO_PURCHASE_TIME, index), purchaseTime);
	       editorPrefs.putInt(String.format(PURCHASE_INFO_PURCHASED_QUANT, index), purchasedQuant);
	       editorPrefs.putString(String.format(PURCHASE_INFO_PURCHASED_ON_DEVICE, index), purchasedOnDevice);
	       // commit writes synchronously; its boolean result is not checked, so true here means
	       // only that no exception was thrown.
	       editorPrefs.commit();
	   }
	   catch(Exception ex)
	   {
		   bReturn = false;	   
	   }
	   
	   return(bReturn);
   }
}
