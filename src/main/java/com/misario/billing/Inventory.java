package com.misario.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the details of the SKUs asked about and the items owned.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Null when the SKU was not asked about or the service has no details for it.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Owned in-app items first, then subscriptions, each in the service's order. The list is a
     * copy.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }
}
