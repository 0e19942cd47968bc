/*
 * Shows a bottom sheet of credit packs for purchase. The list is filled first from the billing
 * manager's cached products, then from a background loader that fetches fresh ones. Tapping a row
 * records its SKU and starts a purchase. Between attach and detach the sheet receives billing
 * validation events and acts only on those whose SKU matches the recorded one: it shows a progress
 * dialog, then closes on success or shows the error on failure. The recorded SKU is kept in saved
 * state, so a validation that ends after the sheet is recreated is still matched.
 */
package com.misario.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;
import com.misario.billing.BillingManager;
import com.misario.billing.Purchase;
import com.misario.billing.SkuDetails;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.Product;
import com.misario.view.AnimHelper;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.BaseViewHolder;
import maestro123.easyapp.recycle.SpaceItemDecoration;

public class PurchaseCreditsSheet extends BottomSheetDialogFragment implements LoaderManager.LoaderCallbacks<Object>, BillingManager.OnPurchaseValidateEventListener {

    public static final String TAG = "PurchaseCreditsSheet";
    private static final String VALIDATE_DIALOG_TAG = "validateDialog";
    /**
     * Bundle key for the tapped SKU; it is written only when a SKU is set, so restore checks for
     * the key first.
     */
    private static final String SAVED_SELECTED_SKU = "selected_sku";

    /**
     * Loader id used with initLoader; on recreation the same id lets the loader manager reuse the
     * running loader instead of creating a new one.
     */
    private static final int PRODUCT_LOADER_ID = 1000;

    private RecyclerView mList;
    private ProgressBar mProgress;

    private PurchaseCreditsAdapter mAdapter;

    /**
     * SKU of the last tapped pack; it is null until a tap and reset to null when validation ends,
     * and the validation callbacks ignore any purchase whose SKU differs from it.
     */
    private String mSelectedSku;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.Event(Analytics.STORE_PURCHASE_CREDITS_START);
        // Restores the pending SKU so validation callbacks arriving after recreation still match
        // this sheet.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_SELECTED_SKU)) {
                mSelectedSku = savedInstanceState.getString(SAVED_SELECTED_SKU);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_purchase_credits, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = view.findViewById(R.id.list);
        mProgress = view.findViewById(R.id.progress);

        mAdapter = new PurchaseCreditsAdapter(getContext());

        SpaceItemDecoration decoration = new SpaceItemDecoration(getContext());
        decoration.setStyle(getContext(), 1, R.style.PurchaseSpaceDecoration);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(decoration);
        mList.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Product>() {
            @Override
            public void onItemClick(View view, Product item, int position) {
                Analytics.Event(Analytics.STORE_PURCHASE_CREDITS_REQUESTED);
                // Recorded before starting the purchase because the validation callbacks compare
                // incoming purchases against this value.
                mSelectedSku = item.getId();
                // The current user's hash is passed along with the SKU to the purchase call.
                BillingManager.getInstance().purchase(getActivity(), item.getId(), Amr.get().getCurrentUserHash());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty SKU is saved, so a restored sheet with no pending purchase keeps
        // mSelectedSku null.
        if (!TextUtils.isEmpty(mSelectedSku)) {
            outState.putString(SAVED_SELECTED_SKU, mSelectedSku);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cached products go into the adapter before initLoader, because onCreateLoader checks
        // the adapter's item count to decide whether to show the spinner; with a non-empty cache
        // the list stays visible while fresh data loads.
        List<Product> cached = BillingManager.getInstance().getCachedProducts();
        mAdapter.update(cached);
        getLoaderManager().initLoader(PRODUCT_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BillingManager.getInstance().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BillingManager.getInstance().removeListener(this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The spinner replaces the list only when nothing is shown yet, so cached rows are not
        // hidden during a refresh.
        if (mAdapter.getItemCount() == 0) {
            AnimHelper.doAlpha(mProgress, true);
            AnimHelper.doAlpha(mList, false);
        }
        return new ProductsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The loader yields either a product list or an ApiError; any other result, including
        // null, is ignored.
        if (data instanceof ArrayList) {
            // Reverses the spinner swap made in onCreateLoader, under the same empty-adapter
            // condition.
            if (mAdapter.getItemCount() == 0) {
                AnimHelper.doAlpha(mList, true);
                AnimHelper.doAlpha(mProgress, false);
            }

            mAdapter.update((List<Product>) data);
        } else if (data instanceof ApiError) {
            ErrorKeys.showError(getContext(), (ApiError) data);
            // A load failure closes the sheet after showing the error; the state-loss variant is
            // used because the result can arrive after state was saved.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onPurchaseValidateStart(Purchase purchase) {
        // If nothing was tapped, mSelectedSku is null and equals returns false, so events for
        // purchases started elsewhere do nothing here.
        if (purchase.getSku().equals(mSelectedSku)) {
            ProgressDialogFragment.show(getChildFragmentManager(), R.string.validate_payment, VALIDATE_DIALOG_TAG);
        }
    }

    @Override
    public void onPurchaseValidateFinish(Purchase purchase) {
        if (purchase.getSku().equals(mSelectedSku)) {
            Analytics.Event(Analytics.STORE_PURCHASE_CREDITS_SUCCESS);
            ProgressDialogFragment.dismiss(getChildFragmentManager(), VALIDATE_DIALOG_TAG);
            // On success the dialog and then the sheet are closed, and the selection is cleared so
            // later events for the same SKU are ignored.
            dismissAllowingStateLoss();
            mSelectedSku = null;
        }
    }

    @Override
    public void onPurchaseValidateError(Purchase purchase, ApiError error) {
        if (purchase.getSku().equals(mSelectedSku)) {
            // On failure the sheet stays open after showing the error, so another pack can be
            // tapped.
            ProgressDialogFragment.dismiss(getChildFragmentManager(), VALIDATE_DIALOG_TAG);
            ErrorKeys.showError(getContext(), error);
            mSelectedSku = null;
        }
    }

    public static final class ProductsLoader extends AsyncTaskLoader<Object> {

        public ProductsLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a fresh load on every start, because the loader keeps no result of its own to
            // deliver.
            forceLoad();
        }

        @Override
        public Object loadInBackground() {
            // Runs on a background thread and returns the billing manager's result as-is, either a
            // product list or an ApiError.
            return BillingManager.getInstance().loadProducts();
        }
    }

    public static class PurchaseCreditsAdapter extends BaseRecyclerAdapter<Product, PurchaseCreditsAdapter.ProductViewHolder> {
        public static int[] colors = new int[] {
                Color.parseColor("#e99618"),
                Color.parseColor("#00a767"),
                Color.parseColor("#3a79d2")
        };

        /**
         * Maps a zero-based tier to a color; any tier at or beyond the array length falls back to
         * the first color, e.g. tier 3 returns colors[0].
         */
        public static int getColor(int level) {
            if (level >= colors.length) {
                return colors[0];
            } else {
                return colors[level];
            }
        }

        public PurchaseCreditsAdapter(Context context) {
            super(context);
        }

        @Override
        protected ProductViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ProductViewHolder(inflate(parent, R.layout.product_item_view));
        }

        @Override
        protected void bindItemHolder(ProductViewHolder holder, Product data, int position, int viewType) {

        }

        class ProductViewHolder extends BaseViewHolder<Product> {

            private View mPopular;
            private TextView txtTitle;
            private TextView txtPrice;
            private TextView txtCostPerCredit;

            public ProductViewHolder(View itemView) {
                super(itemView);

                mPopular = itemView.findViewById(R.id.popular_parent);
                txtTitle = itemView.findViewById(R.id.title);
                txtPrice = itemView.findViewById(R.id.price);
                txtCostPerCredit = itemView.findViewById(R.id.cost_per_credit);
            }

            @Override
            public void onDataAttach(Product product) {
                super.onDataAttach(product);
                SkuDetails details = product.getDetails();
                txtPrice.setText(details.getPrice());
                // The product's color level is one-based, so level 2 becomes index 1 and picks the
                // second color.
                txtTitle.setTextColor(PurchaseCreditsAdapter.getColor(product.getColor() - 1));
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                // Caps the per-credit cost at two decimals, using the SKU's currency rather than
                // the locale's default currency.
                format.setMaximumFractionDigits(2);
                format.setCurrency(Currency.getInstance(details.getPriceCurrencyCode()));
                // Price per credit comes from micros divided by one million, then by the credit
                // count; for example, 4990000 micros over 10 credits gives 0.499, shown rounded as
                // 0.50. The division is done in double, so a credit count of zero yields an
                // infinite value rather than an exception.
                txtCostPerCredit.setText(itemView.getContext().getString(R.string.per_credit_patter, format.format((details.getPriceAmountMicros() / 1000000d) / (double) product.getCredits())));

                String title = details.getTitle();
                String cutTitle;
                // The title is cut at the first "(", so "100 Credits (App Name)" shows as "100
                // Credits " with its trailing space kept; a title without "(" is used whole.
                int index = title.indexOf("(");
                if (index > -1) {
                    cutTitle = title.substring(0, index);
                } else {
                    cutTitle = title;
                }
                txtTitle.setText(cutTitle);
                // Uses GONE rather than INVISIBLE, so non-popular rows take no space for the
                // badge.
                mPopular.setVisibility(product.isPopular() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
