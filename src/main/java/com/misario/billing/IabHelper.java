/*
 * Keeps one bound billing service and wraps its Bundle-based calls. startSetup binds through a
 * ServiceConnection and stores the service in mService only once in-app billing is confirmed.
 * Later calls get the service through connectedService, which throws SERVICE_UNAVAILABLE while
 * mService is null. queryInventory pages through owned purchases and fetches SKU details,
 * recording the subscription SKUs that launchPurchaseFlow then buys as subscriptions. A purchase
 * spans two calls: launchPurchaseFlow stores the request code, item type and listener, and
 * handleActivityResult takes them back, while flagStartAsync and flagEndAsync guard the shared
 * in-progress flag under mAsyncLock.
 */
package com.misario.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import static com.misario.billing.BillingService.API_VERSION;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_ERROR;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_OK;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
import static com.misario.billing.BillingService.BILLING_RESPONSE_RESULT_USER_CANCELED;
import static com.misario.billing.BillingService.GET_SKU_DETAILS_ITEM_LIST;
import static com.misario.billing.BillingService.INAPP_CONTINUATION_TOKEN;
import static com.misario.billing.BillingService.ITEM_TYPE_INAPP;
import static com.misario.billing.BillingService.ITEM_TYPE_SUBS;
import static com.misario.billing.BillingService.RESPONSE_BUY_INTENT;
import static com.misario.billing.BillingService.RESPONSE_CODE;
import static com.misario.billing.BillingService.RESPONSE_GET_SKU_DETAILS_LIST;
import static com.misario.billing.BillingService.RESPONSE_INAPP_PURCHASE_DATA;
import static com.misario.billing.BillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST;

/**
 * Talks to the store's billing service, bound by the Play Store's intent (action BIND_ACTION in
 * package BIND_PACKAGE), through BillingService. One asynchronous operation, an inventory query or
 * a purchase flow, runs at a time; a second one throws IabAsyncInProgressException.
 */
public class IabHelper {

    /**
     * The intent that startSetup binds with; setPackage limits it to that package's service.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BIND_PACKAGE = "com.android.vending";

    // The helper's own result codes, apart from the service's response codes (0 and up)
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1005;

    /**
     * Stored as the application context; its package name goes with every service call.
     */
    private final Context mContext;
    /**
     * Main-thread handler that queryInventoryAsync uses to post its listener call back from the
     * worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    /**
     * Set once setup has succeeded, cleared when the service disconnects.
     */
    private volatile BillingService mService;
    /**
     * Set during setup from the second isBillingSupported call; queryInventory skips subscriptions
     * while it is false.
     */
    private boolean isSubscriptionsSupported;
    /**
     * SKUs that a details query returned as subscriptions; launchPurchaseFlow buys these as
     * subscriptions.
     */
    private final Set<String> mSubscriptionSkus = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Guards isAsyncInProgress and mAsyncOperation, which both the caller's thread and the worker
     * thread of queryInventoryAsync change.
     */
    private final Object mAsyncLock = new Object();
    private boolean isAsyncInProgress;
    private String mAsyncOperation;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * The type handleActivityResult parses the purchase JSON as; it matches the type getBuyIntent
     * was asked for.
     */
    private String mPurchasingItemType;
    /**
     * Set just before the purchase screen is started, and cleared when its result is handled or
     * starting the screen fails; handleActivityResult treats null as meaning no flow is waiting.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey is the app's licensing key from the store. Purchase signatures are not
     * checked with it here: BillingManager has the server validate every purchase.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept.
        mContext = context.getApplicationContext();
    }

    /**
     * Binds the billing service and checks that it sells in-app items to this app. The listener is
     * told once. Setup fails when nothing answers the bind intent, or when the bound binder offers
     * no in-process BillingService, as Google Play's own service (in another process) does not.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection finishes setup and later clears mService on disconnect, so
        // isServiceConnected turns false without another setup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // queryLocalInterface returns an object only when the binder lives in this process
                // and had an interface attached under DESCRIPTOR; a remote proxy yields null,
                // which fails the instanceof check.
                IInterface local = binder != null ? binder.queryLocalInterface(BillingService.DESCRIPTOR) : null;
                if (!(local instanceof BillingService)) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The bound service offers no BillingService."));
                    return;
                }
                BillingService service = (BillingService) local;
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: a non-OK code is reported with the service's own
                    // code, and mService stays null.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, response, "Error checking for billing support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves the flag
                    // false, and setup still succeeds.
                    isSubscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while setting up in-app billing."));
                    return;
                }
                // Assigned only after both checks pass, so connectedService cannot hand out a
                // service that failed setup.
                mService = service;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(BIND_PACKAGE);
        // queryIntentServices first checks that anything answers the intent; if nothing does, or
        // bindService returns false, the listener gets BILLING_UNAVAILABLE at once.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    /**
     * Synchronous. Lists the owned items and, with querySkuDetails, the details of the given SKUs;
     * either SKU list may be null. Subscriptions are queried only where the service sells them.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // Throws SERVICE_UNAVAILABLE before any query when setup has not succeeded or the service
        // has disconnected.
        BillingService service = connectedService();
        Inventory inventory = new Inventory();
        try {
            // Purchases of each type are added before that type's details; if any step fails, the
            // exception replaces the result and the half-filled inventory is not returned.
            queryPurchases(service, inventory, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(service, inventory, ITEM_TYPE_INAPP, moreItemSkus);
            }
            // Subscriptions are queried only when setup found them supported; otherwise
            // moreSubsSkus is ignored.
            if (isSubscriptionsSupported) {
                queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(service, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Lists the owned items, without SKU details, on a worker thread; the listener is called on the
     * main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claims the single async slot on the caller's thread, so a second start throws here
        // before any thread is created.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    // No details are fetched on this path, so mSubscriptionSkus is not updated by
                    // it.
                    inventory = queryInventory(false, null, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The slot is freed on the worker before the listener is posted, so the listener
                // itself may start the next async operation.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the store's purchase screen for the SKU; the Activity must pass its results to
     * handleActivityResult, which ends the flow and tells the listener. A refusal before the
     * screen opens is told at once. The SKU is bought as a subscription when a details query
     * returned it as one, else as an in-app item. extraData comes back as the developer payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // After the screen opens, the slot stays taken until handleActivityResult frees it.
        flagStartAsync("launchPurchaseFlow");
        // A SKU not yet returned by a subscription details query is bought as in-app, so
        // subscription details have to be queried before buying a subscription.
        String itemType = mSubscriptionSkus.contains(sku) ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
        try {
            // connectedService may throw IabException; the catch below frees the slot and reports
            // that result to the listener.
            Bundle buyIntentBundle = connectedService().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // These are stored before the screen starts, so a result that arrives for requestCode
            // finds them in place.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IabException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(e.getResult(), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored above, so it is cleared here to keep
            // handleActivityResult from treating a later result with this code as part of the
            // failed flow.
            mPurchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        }
    }

    /**
     * Returns false unless this is the result of the purchase flow in progress. A failed result's
     * masked response is the service's RESPONSE_CODE from data, so an answer such as "item already
     * owned" is seen even where the response is the helper's own code (a cancelled screen).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or results that arrive while no flow is waiting, are
        // left for the caller to handle.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The listener and the slot are released before any outcome is reported, so every branch
        // below ends the flow.
        flagEndAsync();

        if (resultCode == Activity.RESULT_CANCELED) {
            // Example: a cancelled screen whose data carries RESPONSE_CODE 7 gives the helper's
            // USER_CANCELLED with 7 as the masked response; with no data, or data without that
            // extra, the masked response is 1.
            int response = data != null
                    ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED) : BILLING_RESPONSE_RESULT_USER_CANCELED;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, response, "User canceled."), null);
            return true;
        }
        // A result code other than OK or CANCELED, or OK without data, counts as an unknown
        // response.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
            return true;
        }
        // An OK result without a RESPONSE_CODE extra counts as OK.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, IABHELPER_BAD_RESPONSE,
                    "The purchase result has no purchase data."), null);
            return true;
        }
        try {
            // Parsed as the type recorded at launch, so a subscription purchase is built with
            // ITEM_TYPE_SUBS.
            Purchase purchase = new Purchase(mPurchasingItemType, purchaseData);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, IABHELPER_BAD_RESPONSE,
                    "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Synchronous. After it the item is no longer owned and can be bought again; the service
     * refuses subscriptions and items not owned.
     */
    public void consume(Purchase itemInfo) throws IabException {
        // Needs a connected service; the purchase's token, not its SKU, is what the service is
        // asked to consume.
        BillingService service = connectedService();
        try {
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A refusal such as ITEM_NOT_OWNED (8) is thrown as an IabException that carries
                // that code.
                throw new IabException(response, response, "Error consuming sku " + itemInfo.getSku() + ".");
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + itemInfo + ".", e);
        }
    }

    /**
     * Covers the service codes 0 to 8 and the helper's negative codes; any other code, for example
     * 42, gives "Unknown response: 42".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "User canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "Developer error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION:
                return "Remote exception";
            case IABHELPER_BAD_RESPONSE:
                return "Bad response received";
            case IABHELPER_SEND_INTENT_FAILED:
                return "Failed to send intent";
            case IABHELPER_USER_CANCELLED:
                return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "Unknown purchase response";
            default:
                return "Unknown response: " + code;
        }
    }

    private BillingService connectedService() throws IabException {
        // Read once into a local, because a disconnect can clear the volatile mService between the
        // check and the use.
        BillingService service = mService;
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
                    "Billing service is not connected.");
        }
        return service;
    }

    private void queryPurchases(BillingService service, Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        String continuationToken = null;
        // Pages by continuation token: the first call sends null, and the loop stops when the
        // service returns no token or an empty one. Example: a first page with a token and a
        // second page without one make two calls.
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
            // A non-OK page aborts the whole query, even when earlier pages have already been
            // added.
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, response, "Error refreshing inventory (querying owned items).");
            }
            for (String purchaseData : ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
                inventory.addPurchase(new Purchase(itemType, purchaseData));
            }
            continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    private void querySkuDetails(BillingService service, Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException, IabException {
        // A null or empty list skips the call, so the service is never sent an empty ITEM_ID_LIST.
        if (skus == null || skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes only that type.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, response, "Error refreshing inventory (querying SKU details).");
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            SkuDetails details = new SkuDetails(itemType, json);
            inventory.addSkuDetails(details);
            // Only SKUs that the service returned are recorded; asking about a subscription SKU
            // the service does not know adds nothing.
            if (ITEM_TYPE_SUBS.equals(itemType)) {
                mSubscriptionSkus.add(details.getSku());
            }
        }
    }

    /**
     * The check and the set happen under one lock, so two threads cannot both claim the slot.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncLock) {
            if (isAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            isAsyncInProgress = true;
        }
    }

    private void flagEndAsync() {
        synchronized (mAsyncLock) {
            mAsyncOperation = null;
            isAsyncInProgress = false;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * inventory is null when the result is a failure.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * purchase is null when the result is a failure.
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown when an asynchronous operation is started while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
