package com.misario.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of the store's billing service, Bundle-based like Google Play's in-app billing API
 * version 3. IabHelper binds the service and takes this interface from its IBinder with
 * queryLocalInterface(DESCRIPTOR), so the service must attach it to its Binder in-process.
 */
public interface BillingService extends IInterface {

    String DESCRIPTOR = "com.misario.billing.BillingService";

    int API_VERSION = 3;

    // Item types
    String ITEM_TYPE_INAPP = "inapp";
    String ITEM_TYPE_SUBS = "subs";

    // Response codes of the service
    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    int BILLING_RESPONSE_RESULT_ERROR = 6;
    int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Bundle keys. Every returned Bundle, and the purchase screen's result Intent, carry
    // RESPONSE_CODE as an int.
    String RESPONSE_CODE = "RESPONSE_CODE";
    /** getSkuDetails' query: the SKUs asked about. */
    String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /** getSkuDetails' answer: one SKU details JSON (as SkuDetails reads it) per known SKU. */
    String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    /** getBuyIntent's answer: the PendingIntent of the purchase screen. */
    String RESPONSE_BUY_INTENT = "BUY_INTENT";
    /** The purchase screen's result: the purchase JSON, as Purchase reads it. */
    String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /** getPurchases' answer: one purchase JSON per owned item. */
    String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /** getPurchases' answer when more items remain: pass it back to get the next page. */
    String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /** Returns a response code: OK when the service sells items of this type to this package. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds GET_SKU_DETAILS_ITEM_LIST; the answer holds RESPONSE_GET_SKU_DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * The answer holds RESPONSE_BUY_INTENT when RESPONSE_CODE is OK. The developer payload comes
     * back unchanged in the purchase JSON.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** continuationToken is null for the first page. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Returns a response code; a consumed item is no longer owned and can be bought again. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
