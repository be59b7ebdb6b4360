package com.eltedor.ftg;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * STAND-IN for the app store's in-app billing service, which cannot be had here. It answers as a
 * store that sells nothing to this device: it knows no prices, every purchase fails with the
 * store's message, and restoring finds no earlier purchase. Billing counts as supported unless a
 * test switches it off to reach the app's "not supported" path.
 */
public class AppStore
{
	public static boolean s_bBillingSupported = true;
	
	public boolean isBillingSupported()
	{
		return s_bBillingSupported;
	}
	
	// Prices by product id, as the store formats them
	public HashMap<String, String> queryPrices(String[] arrayProductIds)
	{
		return new HashMap<String, String>();
	}
	
	// Null when the product was bought, else the store's message
	public String purchase(String strProductId)
	{
		return "The store cannot sell on this device.";
	}
	
	// Ids of the products bought earlier by this store account
	public ArrayList<String> restorePurchases()
	{
		return new ArrayList<String>();
	}
}
