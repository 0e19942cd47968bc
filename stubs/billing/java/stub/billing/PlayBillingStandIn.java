// Stand-in for Google Play's billing service, for tests only: an in-process Service
// with a small store listing (SKU details) that never takes payment, unless a test switches it to
// answer paid.
package stub.billing;

import static com.misario.billing.BillingService.ITEM_TYPE_INAPP;
import static com.misario.billing.BillingService.ITEM_TYPE_SUBS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.misario.AmorettoApplication;
import com.misario.billing.BillingService;
import com.misario.billing.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements BillingService on a Binder of this process (attachInterface), which IabHelper finds
 * with queryLocalInterface. It gives the details of the SKUs in its listing (LISTING, as the
 * store's console would hold them), holds no purchases and answers every purchase
 * ITEM_UNAVAILABLE. With setAnswerPaid(true) a purchase is paid at once: getBuyIntent answers OK
 * and the item is owned until consumed. Its buy intent opens nothing; it carries the extras that
 * the purchase screen would return, so a test answers the started intent with it as the result
 * data (RESULT_OK).
 */
public class PlayBillingStandIn extends Service {

    private static volatile boolean sAnswerPaid = false;

    /** The store's listing: type, SKU, title, price in micros (USD). */
    private static final Object[][] LISTING = {
            {ITEM_TYPE_INAPP, "credits_50", "50 Credits (Misario)", 4_990_000L},
            {ITEM_TYPE_INAPP, "credits_200", "200 Credits (Misario)", 14_990_000L},
            {ITEM_TYPE_SUBS, "plus_1m", "Plus (Misario)", 9_990_000L},
            {ITEM_TYPE_SUBS, "premium_12m", "Premium (Misario)", 59_990_000L}};

    /**
     * For tests: the device has the Play Store, whose billing service binds to this stand-in; call
     * it before the app's billing set-up, as {@link Device} does.
     */
    public static void install(Application app) {
        Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.BIND_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = IabHelper.BIND_PACKAGE;
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        PlayBillingStandIn service = Robolectric.setupService(PlayBillingStandIn.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service.onBind(bind));
    }

    /** The app on a device with the Play Store: @Config(application = PlayBillingStandIn.Device.class). */
    public static class Device extends AmorettoApplication {
        @Override
        public void onCreate() {
            install(this);
            super.onCreate();
        }
    }

    /**
     * For tests only. Default false: no purchase is ever paid.
     */
    public static void setAnswerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    private static final class OwnedItem {
        final String type;
        final String sku;
        final String token;
        final String json;

        OwnedItem(String type, String sku, String token, String json) {
            this.type = type;
            this.sku = sku;
            this.token = token;
            this.json = json;
        }
    }

    private final Binder mBinder = new Binder();
    private final List<OwnedItem> mOwned = new ArrayList<>();
    private int mBuyCount;

    private final BillingService mService = new BillingService() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            List<String> asked = skusBundle.getStringArrayList(GET_SKU_DETAILS_ITEM_LIST);
            for (Object[] item : LISTING) {
                if (item[0].equals(type) && asked != null && asked.contains(item[1])) {
                    long micros = (Long) item[3];
                    try {
                        details.add(new JSONObject().put("productId", item[1]).put("type", type).put("title", item[2])
                                .put("price", String.format(Locale.US, "$%.2f", micros / 1e6))
                                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            answer.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (!sAnswerPaid) {
                answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                return answer;
            }
            synchronized (mOwned) {
                for (OwnedItem owned : mOwned) {
                    if (owned.sku.equals(sku) && owned.type.equals(type)) {
                        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                        return answer;
                    }
                }
                String token = UUID.randomUUID().toString();
                String json;
                try {
                    json = new JSONObject()
                            .put("orderId", "GPA.stand-in." + token)
                            .put("packageName", packageName)
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", developerPayload)
                            .put("purchaseToken", token)
                            .put("autoRenewing", ITEM_TYPE_SUBS.equals(type))
                            .toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mOwned.add(new OwnedItem(type, sku, token, json));

                Intent result = new Intent("stub.billing.PURCHASE");
                result.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                result.putExtra(RESPONSE_INAPP_PURCHASE_DATA, json);
                answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                // A request code of its own per purchase, so each PendingIntent keeps its extras.
                answer.putParcelable(RESPONSE_BUY_INTENT,
                        PendingIntent.getActivity(PlayBillingStandIn.this, ++mBuyCount, result, PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> purchases = new ArrayList<>();
            synchronized (mOwned) {
                for (OwnedItem owned : mOwned) {
                    if (owned.type.equals(type)) {
                        purchases.add(owned.json);
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            answer.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, purchases);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (mOwned) {
                for (Iterator<OwnedItem> it = mOwned.iterator(); it.hasNext(); ) {
                    OwnedItem owned = it.next();
                    if (owned.type.equals(ITEM_TYPE_INAPP) && owned.token.equals(purchaseToken)) {
                        it.remove();
                        return BILLING_RESPONSE_RESULT_OK;
                    }
                }
            }
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }

        @Override
        public IBinder asBinder() {
            return mBinder;
        }
    };

    public PlayBillingStandIn() {
        mBinder.attachInterface(mService, BillingService.DESCRIPTOR);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
