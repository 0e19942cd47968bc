/*
 * Runs in-app billing for the app through one shared instance: it sets up an IabHelper, launches
 * purchases and sends each completed or owned purchase to the app's server for validation before
 * reporting the outcome. configure sets isBillingAvailable and isBillingChecked, and
 * restorePurchases, purchase and loadProducts check those flags, so configure must run first. A
 * restore queries the store inventory asynchronously, queues each owned SKU in
 * mPendingRestorePurchases, validates each one with the server and ends when that queue drains.
 * Product and subscription lists come from the server and are cached only for items the store
 * returns details for. Every listener notification is posted to the main thread.
 */
package com.misario.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.misario.Log;
import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.ErrorKeys;
import com.misario.core.model.Product;
import com.misario.core.network.BaseRequest;
import com.misario.utils.NetworkTracker;
import com.misario.view.inner.InnerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.json.FastlineJson;
import maestro.fastline.data.json.JsonBuilder;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements IabBroadcastReceiver.IabBroadcastListener, NetworkTracker.OnConnectionChangeListener {

    public static final String TAG = "BillingManager";
    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult hands activity results to
     * the helper to be matched against it.
     */
    public static final int REQ_CODE_PURCHASE = 6000;
    private static volatile BillingManager instance = null;

    /**
     * Returns the one shared manager and creates it on the first call; configure must still be
     * called on it before billing can be used.
     */
    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Main-thread handler that every notify method posts through, so listeners run on the main
     * looper whichever thread the billing or network callback used.
     */
    private final Handler uiHandler;
    private Application mContext;
    /**
     * The listener lists are read inside the posted runnables, so a listener gets an event if it
     * is registered when the runnable runs, not when the event happened.
     */
    private ArrayList<OnPurchaseValidateEventListener> mListeners;
    private ArrayList<OnPurchaseRestoreListener> mPurchaseRestoreListeners;
    private ArrayList<OnSubscriptionsRequestedListener> mSubscriptionsListeners;
    /**
     * Products from the server that the store also returned details for; null until loadProducts
     * first gets a JSONObject response, then cleared and refilled on each load.
     */
    private List<Product> mCachedProducts;
    /**
     * Filled only by the subscription list listener; isSubscription reads it to choose the
     * validation path for a fresh purchase.
     */
    private List<Product> mCachedSubscriptions;
    /**
     * SKUs still waiting for a server validation reply; the restore ends when this is empty.
     * remove drops one occurrence per call, so a SKU queued twice needs two replies.
     */
    private ArrayList<String> mPendingRestorePurchases;
    private final CountDownLatch mSubscriptionsLatch = new CountDownLatch(1);
    // The helper object
    private IabHelper mHelper;
    // Provides purchase notification while this app is running
    private IabBroadcastReceiver mBroadcastReceiver;
    private Inventory mInventory;
    private boolean isBillingAvailable;
    /**
     * True once the setup callback has run, whatever its outcome; when isBillingAvailable is
     * false, this tells a failed setup apart from one still in progress.
     */
    private boolean isBillingChecked;
    /**
     * Stops restorePurchases from starting a second restore while one is still running.
     */
    private boolean isRestoringPurchases;
    private boolean isRequestingSubscriptions;

    public BillingManager() {
        uiHandler = new Handler(Looper.getMainLooper());
        mListeners = new ArrayList<>();
        mPurchaseRestoreListeners = new ArrayList<>();
        mSubscriptionsListeners = new ArrayList<>();

        mPendingRestorePurchases = new ArrayList<>();
    }

    /**
     * Must be called before any other billing call, because it creates mHelper and stores the
     * application context used to register the receiver and show errors. Setup finishes
     * asynchronously.
     */
    public void configure(Context context) {
        mContext = (Application) context.getApplicationContext();

        NetworkTracker.getInstance().attachOnConnectionChangeListener(this);
        mHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY".replaceAll(" ", ""));

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                try {
                    if (!result.isSuccess()) {
                        Log.e(TAG, "Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Return if mHelper was cleared while setup was running, so no receiver is
                    // registered.
                    if (mHelper == null) return;

                    mBroadcastReceiver = new IabBroadcastReceiver(BillingManager.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);
                    // Set before restorePurchases below, which returns early while billing is not
                    // marked available.
                    isBillingAvailable = true;

                    Log.e(TAG, "Setup successful. Querying inventory.");
                    if (Amr.get().isLoggedIn()) {
                        restorePurchases();
                    }

                } finally {
                    // In finally, so the flag is set on success, on failure and on any exception
                    // above; restorePurchases, purchase and loadProducts use it to tell a finished
                    // setup from a pending one.
                    isBillingChecked = true;
                }
            }
        });
    }

    /**
     * Starts an inventory query that validates every owned purchase; it runs after setup when the
     * user is logged in and on every network change. While setup is pending it returns silently,
     * and after a failed setup it shows the billing-unavailable error. If the helper is busy, the
     * restore ends at once with a finish notification that follows the start notification.
     */
    public void restorePurchases() {
        if (isRestoringPurchases || !isBillingAvailable) {
            if (!isBillingAvailable && isBillingChecked) {
                ErrorKeys.showError(mContext, ErrorKeys.BillingNotAvailable);
            }
            return;
        }

        isRestoringPurchases = true;
        notifyPurchaseRestoreStart();
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error querying inventory. Another async operation in progress.");
            isRestoringPurchases = false;
            notifyPurchaseRestoreFinish();
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Shared by restorePurchases, receivedBroadcast and the already-owned purchase path, so
        // each successful query sends every owned purchase to the server again.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.e(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            mInventory = inventory;

            Log.e(TAG, "Query inventory was successful.");
            List<Purchase> allPurchases = inventory.getAllPurchases();
            for (Purchase purchase : allPurchases) {
                Log.e(TAG, "start validating");
                mPendingRestorePurchases.add(purchase.getSku());
                // Here the store's item type picks the path, unlike the purchase callback, which
                // relies on the cached subscription list.
                if ("subs".equals(purchase.getItemType())) {
                    validateSubscription(purchase);
                } else {
                    validatePurchase(purchase);
                }
            }

            // With no owned purchases, nothing will call onPurchaseRestoreFinalize, so the restore
            // ends here; otherwise the last validation reply ends it. Example: two owned SKUs are
            // queued, and the restore ends after both replies arrive.
            if (FastlineUtils.isNullOrEmpty(mPendingRestorePurchases)) {
                isRestoringPurchases = false;
                notifyPurchaseRestoreFinish();
            }

            Log.e(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                // 7: item already owned
                if (result.getResponse() == 7
                        || result.getMaskedResponse() == 7) {
                    // Query again so the already-owned item is validated through the inventory
                    // listener.
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException ignore) {
                        Log.e(TAG, "Error querying inventory. Another async operation in progress.");
                    }
                    // The toast appears only for a raw response of 7; a match on the masked
                    // response alone re-queries without a toast.
                    if (result.getResponse() == 7) {
                        Toast.makeText(Amr.get().getContext(), R.string.purchase_restore_toast, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            // The payload must carry the current user's hash before the purchase is sent to the
            // server.
            if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }
            Log.e(TAG, "Purchase successful.");
            // isSubscription checks mCachedSubscriptions, so until requestSubscriptions has filled
            // it, every purchase here takes the one-off path and is consumed after the server
            // accepts it.
            if (isSubscription(purchase.getSku())) {
                validateSubscription(purchase);
            } else {
                validatePurchase(purchase);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.e(TAG, "Consumption successful. Provisioning.");
            } else {
                Log.e(TAG, "Error while consuming: " + result);
            }
            Log.e(TAG, "End consumption flow.");
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.e(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Each broadcast starts a full inventory query; if another query is already running,
            // the broadcast is only logged.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Last inventory from a successful asynchronous query; null until one completes.
     */
    public Inventory getInventory() {
        return mInventory;
    }

    /**
     * Blocking query that returns the store inventory for the given in-app SKUs, with null in the
     * subscription position; failures are thrown as IabException.
     */
    public Inventory obtainInventory(List<String> skus) throws IabException {
        return mHelper.queryInventory(true, skus, null);
    }

    /**
     * Same as obtainInventory, with the SKUs passed in the subscription position instead.
     */
    public Inventory obtainInventorySubscriptions(List<String> skus) throws IabException {
        return mHelper.queryInventory(true, null, skus);
    }

    /**
     * Counts down a restore: it removes one occurrence of the SKU and, when nothing is left
     * pending, clears the restore flag and notifies. SKUs that were never queued, such as one from
     * a fresh purchase, are ignored.
     */
    private void onPurchaseRestoreFinalize(String sku) {
        if (mPendingRestorePurchases.contains(sku)) {
            mPendingRestorePurchases.remove(sku);
            if (FastlineUtils.isNullOrEmpty(mPendingRestorePurchases)) {
                isRestoringPurchases = false;
                notifyPurchaseRestoreFinish();
            }
        }
    }

    /**
     * Accepts a purchase only when its payload is JSON whose user_hash equals the logged-in user's
     * hash, as written by purchase. An empty payload shows a generic error dialog; being logged
     * out or unparseable JSON fails silently; a hash from another user is reported to validation
     * listeners.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if (TextUtils.isEmpty(payload)) {
            InnerBuilder.OopsError(Amr.get().getContext());
            return false;
        }

        if (!Amr.get().isLoggedIn()) {
            return false;
        }

        try {
            JSONObject jsonContent = new JSONObject(payload);
            String purchasedHashId = jsonContent.optString("user_hash");
            String currentUserHash = Amr.get().getCurrentUserHash();
            if (!currentUserHash.equals(purchasedHashId)) {
                ApiError error = new ApiError("err_purchased_by_other_user", "err_purchased_by_other_user");
                error.setErrorTitle(R.string.purchased_by_other_user_title);
                error.setErrorMessage(R.string.purchased_by_other_user_message);
                notifyValidateError(p, error);
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Requires a finished, successful setup and a connected service. The user hash goes into the
     * developer payload under user_hash, so verifyDeveloperPayload can match it when the flow
     * ends. If another helper operation is running, the purchase is not started and the failure is
     * only logged.
     */
    public void purchase(Activity activity, String sku, String userHash) {
        if (!isBillingChecked || !isBillingAvailable || !mHelper.isServiceConnected()) {
            ErrorKeys.showError(mContext, ErrorKeys.BillingNotAvailable);
            return;
        }
        try {
            JsonBuilder jsonBuilder = JsonBuilder.Create();
            jsonBuilder.Value("user_hash", userHash);
            mHelper.launchPurchaseFlow(activity, sku, REQ_CODE_PURCHASE, mPurchaseFinishedListener, jsonBuilder.build());
        } catch (IabHelper.IabAsyncInProgressException ignored) {
            Log.e(TAG, "Fail purchase launch!");
            ignored.printStackTrace();
        }
    }

    /**
     * Returns the helper's answer on whether it handled the result, or false when configure has
     * not yet created a helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public List<Product> getCachedProducts() {
        return mCachedProducts;
    }

    public List<Product> getCachedSubscriptions() {
        return mCachedSubscriptions;
    }

    /**
     * Returns the cached product list on success, ErrorKeys.BillingNotAvailable when billing
     * cannot be used, an ApiError from the request, or null. It blocks the calling thread: up to
     * five one-second sleeps while setup is pending, then the server request and a blocking store
     * query.
     */
    public Object loadProducts() {
        if (!isBillingAvailable) {
            if (isBillingChecked) return ErrorKeys.BillingNotAvailable;
            else {
                // Wait up to five seconds for the billing setup to finish
                for (int i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return ErrorKeys.BillingNotAvailable;
                    }
                    // Only a finished, failed setup ends the wait early; if setup is still pending
                    // after five polls, the code goes on to the server request.
                    if (!isBillingAvailable && isBillingChecked) {
                        return ErrorKeys.BillingNotAvailable;
                    }
                }
            }
        }
        BaseRequest request = AmrApi.ListProducts("single");
        Object response = request.execute();
        if (response instanceof JSONObject) {
            JSONArray array = ((JSONObject) response).optJSONArray("items");
            // The cache is cleared only after a JSONObject response arrives, so an error response
            // leaves the previous cache in place.
            if (mCachedProducts == null) {
                mCachedProducts = new ArrayList<>();
            } else {
                mCachedProducts.clear();
            }

            if(array != null) {
                List<Product> products = FastlineJson.fromJsonArray(Product.class, array);
                ArrayList<String> skus = new ArrayList<>();
                for (Product product : products) {
                    skus.add(product.getId());
                }
                Inventory inventory = null;
                try {
                    inventory = obtainInventory(skus);
                } catch (IabException e) {
                    e.printStackTrace();
                }
                // A failed store query returns null and leaves the cache empty, because it was
                // cleared above.
                if (inventory == null) return null;
                // Keeps only products the store knows. Example: the server lists A, B and C and
                // the store returns details for A and C, so the cache and the result hold A and C
                // with their details.
                for (Product product : products) {
                    SkuDetails skuDetails = inventory.getSkuDetails(product.getId());
                    if (skuDetails != null) {
                        product.setDetails(skuDetails);
                        mCachedProducts.add(product);
                    }
                }

            }

            return mCachedProducts;
        } else if (response instanceof ApiError) {
            return response;
        } else if(request.getError() != null){
            return request.getError();
        }
        return null;
    }

    public void addListener(OnPurchaseValidateEventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnPurchaseValidateEventListener listener) {
        mListeners.remove(listener);
    }

    public void addSubscriptionsRequestListener(OnSubscriptionsRequestedListener listener) {
        mSubscriptionsListeners.add(listener);
    }

    public void removeSubscriptionsRequestListener(OnSubscriptionsRequestedListener listener) {
        mSubscriptionsListeners.remove(listener);
    }

    public void addPurchaseRestoreListener(OnPurchaseRestoreListener listener) {
        mPurchaseRestoreListeners.add(listener);
    }

    public void removePurchaseRestoreListener(OnPurchaseRestoreListener listener) {
        mPurchaseRestoreListeners.remove(listener);
    }

    /**
     * Linear search of the cached subscriptions by id; returns false when the cache is null or
     * empty.
     */
    public boolean isSubscription(String sku) {
        if (FastlineUtils.isNullOrEmpty(mCachedSubscriptions)) return false;
        for (Product subscription : mCachedSubscriptions) {
            if (subscription.getId().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the purchase's original JSON to the server with the purchase as the request tag; on
     * success the one-off item is consumed.
     */
    private void validatePurchase(Purchase purchase) {
        notifyValidateStart(purchase);
        AmrApi.Order(purchase.getOriginalJson())
                .setTag(purchase)
                .async(mPurchaseValidateRequestListener);
    }

    /**
     * Same server call as validatePurchase, but its listener never consumes the purchase, so the
     * subscription stays owned.
     */
    private void validateSubscription(Purchase purchase) {
        notifyValidateStart(purchase);
        AmrApi.Order(purchase.getOriginalJson())
                .setTag(purchase)
                .async(mSubscriptionValidateRequestListener);
    }

    /**
     * Notifications are posted, not called directly, so listeners receive them on the main thread
     * after the current callback returns.
     */
    private void notifyValidateStart(final Purchase purchase) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPurchaseValidateEventListener listener : mListeners) {
                    listener.onPurchaseValidateStart(purchase);
                }
            }
        });
    }

    private void notifyValidateFinish(final Purchase purchase) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPurchaseValidateEventListener listener : mListeners) {
                    listener.onPurchaseValidateFinish(purchase);
                }
            }
        });
    }

    private void notifyValidateError(final Purchase purchase, final ApiError apiError) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPurchaseValidateEventListener listener : mListeners) {
                    listener.onPurchaseValidateError(purchase, apiError);
                }
            }
        });
    }

    private void notifySubscriptionsRequestFinished(final List<Product> subscriptions) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnSubscriptionsRequestedListener listener : mSubscriptionsListeners) {
                    listener.onSubscriptionsRequested(subscriptions);
                }
            }
        });
    }

    private void notifySubscriptionsRequestFailed(final ApiError error) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnSubscriptionsRequestedListener listener : mSubscriptionsListeners) {
                    listener.onSubscriptionsRequestFail(error);
                }
            }
        });
    }

    private void notifyPurchaseRestoreStart() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPurchaseRestoreListener listener : mPurchaseRestoreListeners) {
                    listener.onPurchaseRestoreStart();
                }
            }
        });
    }

    private void notifyPurchaseRestoreFinish() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPurchaseRestoreListener listener : mPurchaseRestoreListeners) {
                    listener.onPurchaseRestoreFinish();
                }
            }
        });
    }

    public boolean isRestoringPurchases() {
        return isRestoringPurchases;
    }

    /**
     * Ignores calls while a request is in flight; the list listener's release clears the flag.
     */
    public void requestSubscriptions() {
        if(isRequestingSubscriptions) return;

        isRequestingSubscriptions = true;
        AmrApi.ListProducts("subscription").async(mSubscriptionListRequestListener);
    }

    public boolean isRequestingSubscriptions(){
        return isRequestingSubscriptions;
    }

    /**
     * Handles server replies for one-off purchases; the purchase travels as the request tag.
     * Consumption runs as a blocking call and a failure is only logged, so listeners are told
     * validation finished either way.
     */
    private final ApiRequest.OnRequestEventListener mPurchaseValidateRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
            super.onRequestFinishSuccessful(request, response);
            final Purchase purchase = (Purchase) request.getTag();
            Amr.get().updateProfileCurrentStats(response);
            try {
                mHelper.consume(purchase);
            } catch (IabException e) {
                e.printStackTrace();
            }
            notifyValidateFinish(purchase);
            onPurchaseRestoreFinalize(purchase.getSku());
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError e) {
            super.onRequestFail(request, e);
            final Purchase purchase = (Purchase) request.getTag();
            try {
                // The server has already credited this user, so the item is consumed and treated
                // as a success; if consuming fails, the server error is reported instead.
                if (e.isReason("err_already_used_by_you")) {
                    try {
                        mHelper.consume(purchase);
                        notifyValidateFinish(purchase);
                    } catch (IabException e2) {
                        e2.printStackTrace();
                        notifyValidateError(purchase, e);
                    }

                } else if (e.isReason("err_already_used")) {
                    try {
                        mHelper.consume(purchase);
                    } catch (IabException e2) {
                        e2.printStackTrace();
                    }
                    InnerBuilder.SimpleInfo(Amr.get().getContext(), -1, R.string.owned_by_another_user_title,
                            R.string.owned_by_another_user_message, R.drawable.ic_sadness_error);
                    notifyValidateError(purchase, e);
                } else {
                    notifyValidateError(purchase, e);
                }
            } finally {
                // In finally, so every failure reply also counts down a pending restore.
                onPurchaseRestoreFinalize(purchase.getSku());
            }
        }
    };

    /**
     * Subscriptions are not consumed here, and both outcomes count down a pending restore.
     */
    private final ApiRequest.OnRequestEventListener mSubscriptionValidateRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
            super.onRequestFinishSuccessful(request, response);
            final Purchase purchase = (Purchase) request.getTag();
            Amr.get().updateProfileCurrentStats(response);
            notifyValidateFinish(purchase);
            onPurchaseRestoreFinalize(purchase.getSku());
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError e) {
            super.onRequestFail(request, e);
            final Purchase purchase = (Purchase) request.getTag();
            notifyValidateError(purchase, e);
            onPurchaseRestoreFinalize(purchase.getSku());
        }

    };

    /**
     * Loads the server's subscription products, then asks the store for their details in a
     * blocking call; only products with details are cached and sent to listeners. A store failure
     * is reported as ApiError.Unknown and leaves the previous cache untouched, because the cache
     * is cleared only after the query succeeds.
     */
    private final ApiRequest.OnRequestEventListener mSubscriptionListRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
            super.onRequestFinishSuccessful(request, response);
            List<Product> products = FastlineJson.fromJsonArray(Product.class, response.optJSONArray("items"));
            ArrayList<String> skus = new ArrayList<>();
            for (Product product : products) {
                skus.add(product.getId());
            }

            try {
                Inventory inventory = obtainInventorySubscriptions(skus);
                if(mCachedSubscriptions == null){
                    mCachedSubscriptions = new ArrayList<>();
                } else {
                    mCachedSubscriptions.clear();
                }
                for (Product product : products) {
                    SkuDetails skuDetails = inventory.getSkuDetails(product.getId());
                    if (skuDetails != null) {
                        product.setDetails(skuDetails);
                        mCachedSubscriptions.add(product);
                    }
                }
                notifySubscriptionsRequestFinished(mCachedSubscriptions);
            } catch (IabException e) {
                e.printStackTrace();
                notifySubscriptionsRequestFailed(ApiError.Unknown);
            }
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError e) {
            super.onRequestFail(request, e);
            notifySubscriptionsRequestFailed(e);
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            // Clears the in-flight flag so requestSubscriptions can start again. The latch starts
            // at one, so only the first release changes it.
            isRequestingSubscriptions = false;
            mSubscriptionsLatch.countDown();
        }
    };

    @Override
    public void onConnectionChange(boolean isConnected) {
        // Runs on every change, whether connected or not; restorePurchases decides whether a
        // restore can start.
        restorePurchases();
    }

    /**
     * Validation events, all delivered on the main thread: start when a purchase is sent to the
     * server, then finish or error.
     */
    public interface OnPurchaseValidateEventListener {
        void onPurchaseValidateStart(Purchase purchase);
        void onPurchaseValidateFinish(Purchase purchase);
        void onPurchaseValidateError(Purchase purchase, ApiError error);
    }

    public interface OnSubscriptionsRequestedListener {
        void onSubscriptionsRequested(List<Product> subscriptions);
        void onSubscriptionsRequestFail(ApiError error);
    }

    public interface OnPurchaseRestoreListener {
        void onPurchaseRestoreStart();

        void onPurchaseRestoreFinish();
    }
}
