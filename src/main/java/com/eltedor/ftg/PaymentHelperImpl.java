/*
 * Sells two in-app products through AppStore and keeps a record of what was bought. Prices are
 * fetched once into a map that getProductPrice reads. A successful purchase or restore is appended
 * as a PurchaseInfo record at the index given by the stored product count, and that count is then
 * raised by one. wasProductAlreadyPurchased reads the same numbered records back. The registered
 * callback, if one is set, hears of prices, successful purchases and failures, so
 * setPurchaseCallback has to come before the other calls for anything to be reported.
 */
package com.eltedor.ftg;

import java.util.HashMap;

/**
 * In-app purchases: asks the store (AppStore) for prices, purchases and restores, keeps the
 * products bought as PurchaseInfo records and tells the registered callback what happened.
 */
public class PaymentHelperImpl
{
	public interface F2GPurchaseCallback
	{
		public void purchaseCompletedSuccessfully(String productId, int nQuantity, long nPurchaseTime);
		public void purchaseWasCanceled(String productId);
		public void purchaseWasRefunded(String productId);
		public void purchaseFailed(String productId, String errorMessage);
		public void productPricesAvailable();
	}
	
	// store product ids
	private static final String F2G_FORMS_CUSTOMIZATION	= "f2g_forms_customization";
	private static final String F2G_FORMS_DATA_FORMATS	= "f2g_forms_data_formats";
	
	private AppStore m_cStore = new AppStore();
	private F2GPurchaseCallback m_cCallback = null;
	private HashMap<String, String> m_mapPrices = new HashMap<String, String>();
	
	public String getF2G_FORMS_CUSTOMIZARTION()
	{
		return F2G_FORMS_CUSTOMIZATION;
	}
	
	public String getF2G_FORMS_DATA_FORMATS()
	{
		return F2G_FORMS_DATA_FORMATS;
	}
	
	public void setPurchaseCallback(F2GPurchaseCallback cCallback)
	{
		m_cCallback = cCallback;
	}
	
	public boolean isSupported()
	{
		return m_cStore.isBillingSupported();
	}
	
	public boolean knowsProductPrices()
	{
		return !m_mapPrices.isEmpty();
	}
	
	public void retrieveProductPrices()
	{
		// The whole map is replaced, so prices from an earlier query are dropped; the callback
		// fires only when at least one price came back.
		m_mapPrices = m_cStore.queryPrices(new String[] { F2G_FORMS_CUSTOMIZATION, F2G_FORMS_DATA_FORMATS });
		if (knowsProductPrices() && m_cCallback != null)
		{
			m_cCallback.productPricesAvailable();
		}
	}
	
	// The store's price text, or "" while it is not known
	public String getProductPrice(String strProductId)
	{
		String strPrice = m_mapPrices.get(strProductId);
		return (strPrice != null) ? strPrice : "";
	}
	
	public void buyProduct(String strProductId)
	{
		// A null result from the store means the purchase went through; any other value is the
		// error text handed to purchaseFailed.
		String strError = m_cStore.purchase(strProductId);
		if (strError == null)
		{
			recordPurchase(strProductId);
		}
		else if (m_cCallback != null)
		{
			m_cCallback.purchaseFailed(strProductId, strError);
		}
	}
	
	public void restorePurchases()
	{
		// Products already held with a positive quantity are skipped, so restoring twice adds no
		// duplicate records and reports only products that were missing.
		for (String strProductId : m_cStore.restorePurchases())
		{
			if (!wasProductAlreadyPurchased(strProductId))
			{
				recordPurchase(strProductId);
			}
		}
	}
	
	public boolean wasProductAlreadyPurchased(String strProductId)
	{
		// Records 0 to count-1 are scanned; a record that fails to load is passed over, and one
		// with quantity 0 does not count as bought.
		int nCount = PurchaseInfo.loadProductCount();
		for (int i = 0; i < nCount; i++)
		{
			PurchaseInfo cPurchaseInfo = new PurchaseInfo();
			if (cPurchaseInfo.loadWithIndex(i) && cPurchaseInfo.productID.equals(strProductId) && cPurchaseInfo.purchasedQuant > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	private void recordPurchase(String strProductId)
	{
		PurchaseInfo cPurchaseInfo = new PurchaseInfo();
		cPurchaseInfo.productID = strProductId;
		cPurchaseInfo.purchaseTime = TimeUtil.getCurrentTimeAsLong();
		cPurchaseInfo.purchasedQuant = 1;
		cPurchaseInfo.purchasedOnDevice = Forms2Go.g_strDeviceId;
		// The new record takes the next free index and the count is raised only when the save
		// succeeded: with a count of 2 the record goes to index 2 and the count becomes 3.
		int nCount = PurchaseInfo.loadProductCount();
		if (cPurchaseInfo.saveWithIndex(nCount))
		{
			PurchaseInfo.saveProductCount(nCount + 1);
		}
		if (m_cCallback != null)
		{
			m_cCallback.purchaseCompletedSuccessfully(strProductId, cPurchaseInfo.purchasedQuant, cPurchaseInfo.purchaseTime);
		}
	}
}
