/*
 * Wraps the IabHelper in-app billing flow for the products in SKU_PRODUCTS. The constructor starts
 * asynchronous setup, and on success that queries the inventory; mGotInventoryListener then builds
 * productList and applies any purchases already owned. Purchases started by onPurchaseProduct
 * complete in mPurchaseFinishedListener, and onPurchased then routes them by SKU index. The first
 * three SKUs are consumed and credited as hint counts through PurchasedCallback once consumption
 * finishes. The fourth reports -100 to the callback, and the fifth calls Ads to remove ads. The
 * host activity must forward its results through onActivityResult for the purchase flow to finish.
 */
package com.meltanor.quartz;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.meltanor.util.IabHelper;
import com.meltanor.util.IabResult;
import com.meltanor.util.Inventory;
import com.meltanor.util.Purchase;
import com.meltanor.util.SkuDetails;

import java.util.Arrays;

public class Shop {
    private static final boolean TEST_FAKE_PURCHASE = false;

    /**
     * Set by the most recent constructor call and null before any Shop is built.
     */
    static Shop mShop = null;
    public static Shop instance() { return mShop; }

    // Debug tag, for logging
    static final String TAG = "Quartz Shop";

    /**
     * Order matters: onPurchased and onConsume choose behaviour by array index, so reordering
     * changes what each product grants.
     */
    static final String[] SKU_PRODUCTS = {
            "hints_1_1", "hints_2", "hints_3", "hints_4", "rid_of_ads"
    };

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper = null;

    Activity mActivity = null;

    /**
     * Set only when an inventory query fails; together with an empty productList it makes onResume
     * retry the query.
     */
    boolean inventoryFailure = false;
    /**
     * One line per SKU the store returned details for, as "sku|title|price" ended by a newline;
     * stays empty until a query succeeds.
     */
    String productList = "";

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                inventoryFailure = true;
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Cleared first so a repeated query from restorePurchases does not append duplicate
            // lines.
            productList = "";
            for (String sId: SKU_PRODUCTS) {
                SkuDetails skuDetails = inventory.getSkuDetails(sId);
                if (skuDetails != null) {
                    String title = skuDetails.getTitle();
                    // Drops the parenthesised part and the character just before it, e.g. "Hints
                    // (Quartz)" becomes "Hints".
                    int start = title.indexOf("(");
                    int end = title.indexOf(")");
                    if (start >= 0 && end >= 0)
                        title = title.substring(0, start-1) + title.substring(end+1);
                    String sPrice = skuDetails.getPrice();
                    // Keeps only digits, dots and commas, so "$1.99" becomes "1.99".
                    sPrice = sPrice.replaceAll("[^\\d.,]", "");
                    productList += sId + "|" + title + "|" + sPrice + "\n";
                }
            }

            // Apply everything that is already owned.
            for (String sku: inventory.getAllOwnedSkus()) {
                // Owned items are applied again on every successful query, so an unconsumed hint
                // pack gets consumed now and the ad removal is reapplied.
                Purchase purchase = inventory.getPurchase(sku);
                if (verifyDeveloperPayload(purchase))
                    onPurchased(purchase);
            }

            setWaitScreen(false);
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null || result == null || purchase == null) {
                statEvent("disposed", purchase == null ? "unknown" : purchase.getSku());
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // An already-owned item is applied again, which consumes a hint pack left unconsumed
            // by an earlier run.
            if (result.isAlreadyOwned()){
                onPurchased(purchase);
                Log.d(TAG, "Already purchased. Someting wrong.");
                statEvent("already owned", purchase.getSku());
                setWaitScreen(false);
            }
            else if (result.isFailure()) {
                statEvent("failure", purchase.getSku() + " : " + result.getMessage());
                complain("Error purchasing: " + result);
                setWaitScreen(false);
            }
            else if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
            }
            else {
                onPurchased(purchase);
                Log.d(TAG, "Purchase successful.");
                statEvent("successful", purchase.getSku());
                setWaitScreen(false);
            }
        }
    };

    /**
     * amount is the hint count from onConsume, or -100 from onPurchased for SKU_PRODUCTS[3].
     */
    public interface PurchasedCallback {
        public void onPurchased(int amount);
    }
    PurchasedCallback mPurchasedCallback = null;

    /**
     * Hints are credited only after consumption succeeds; on failure the purchase stays owned, so
     * the next inventory query runs it through onPurchased again.
     */
    IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null || result == null || purchase == null) {
                statEvent("consume disposed", purchase == null ? "unknown" : purchase.getSku());
                return;
            }

            Log.d(TAG, "Consume finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                statEvent("Consume failure", purchase.getSku() + " : " + result.getMessage());
                complain("Error cosuming: " + result);
            }
            else {
                onConsume(purchase);
            }
        }
    };

    public Shop(Activity activity, boolean debug) {
        mShop = this;
        mActivity = activity;

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY" );

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(debug);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        try {
            Log.d(TAG, "Starting setup.");
            // Setup is asynchronous and the constructor returns before it finishes; startSetup may
            // throw IllegalStateException, which is only logged.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    // A setup failure leaves inventoryFailure false and productList empty, so
                    // onResume does not retry.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // Passing true with the SKU list requests SkuDetails, which productList is
                    // built from.
                    mHelper.queryInventoryAsync(true, Arrays.asList(SKU_PRODUCTS), mGotInventoryListener);
                }
            });
        }
        catch(IllegalStateException ex) {
            Log.d(TAG, "Failed to start setup.");
        }
    }

    /**
     * Retries the inventory query only after a failed query that left no product list.
     */
    public void onResume() {
        if (inventoryFailure && productList.isEmpty())
            restorePurchases();
    }

    /**
     * Returns true only when the helper recognised and handled the result; always false after
     * release.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }

        return false;
    }

    /**
     * After this, every listener and onPurchaseProduct return early because mHelper is null.
     */
    public void release() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public String getProductList() { return productList; }

    public void onPurchaseProduct(String skuInAppId) {
        if (mHelper == null) return;

        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        Log.d(TAG, "Launching purchase flow.");
        // Every branch of mPurchaseFinishedListener clears the wait screen again, as does a failed
        // launch below.
        setWaitScreen(true);
        try {
            // An empty developer payload is sent, which verifyDeveloperPayload never inspects.
            mHelper.launchPurchaseFlow(mActivity, skuInAppId, RC_REQUEST, mPurchaseFinishedListener, "");
            statEvent("request", skuInAppId);
        } catch (IllegalStateException ex) {
            Log.d(TAG, "Failed to launch purchase flow.");
            setWaitScreen(false);
        }
    }

    /** Verifies the developer payload of a purchase; every payload is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    void complain(String message) {
        Log.e(TAG, "**** Quartz Error: " + message);
    }

    public void restorePurchases() {
        if (mHelper != null && mActivity != null) {
            try {
                // The query is posted to the UI thread, so this may be called from another thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHelper.queryInventoryAsync(true, Arrays.asList(SKU_PRODUCTS), mGotInventoryListener);
                    }
                });
            }
            catch (IllegalStateException ex) {
                Log.d(TAG, "Failed to restore purchase.");
            }
        }
    }

    /**
     * Only one callback is kept; a later registration replaces it, and null clears it.
     */
    void registerPurchasedCallback(PurchasedCallback cb) {
        if (mPurchasedCallback != cb)
            mPurchasedCallback = cb;
    }

    void onConsume(Purchase purchase) {
        // Index 0 grants 20 hints, 1 grants 50 and 2 grants 100; any other SKU leaves 0 and the
        // callback is not called.
        int nHints = 0;
        if (purchase.getSku().equals(SKU_PRODUCTS[0]))
            nHints = 20;
        else if (purchase.getSku().equals(SKU_PRODUCTS[1]))
            nHints = 50;
        else if (purchase.getSku().equals(SKU_PRODUCTS[2]))
            nHints = 100;

        if (nHints != 0 && mPurchasedCallback != null)
            mPurchasedCallback.onPurchased(nHints);
    }

    void onPurchased(Purchase purchase) {
        boolean ridOfAds = false;
        if (purchase.getSku().equals(SKU_PRODUCTS[0]) || purchase.getSku().equals(SKU_PRODUCTS[1]) || purchase.getSku().equals(SKU_PRODUCTS[2])) {
            // Crediting waits for mOnConsumeFinishedListener, so nothing is reported here for hint
            // packs.
            mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
        }
        else if (purchase.getSku().equals(SKU_PRODUCTS[3])) {
            // Not consumed, so this -100 is reported again on every successful inventory query
            // while the item is owned.
            if (mPurchasedCallback != null) mPurchasedCallback.onPurchased(-100);
        }
        else if (purchase.getSku().equals(SKU_PRODUCTS[4])) {
            ridOfAds = true;
        }
        // Relies on the Ads singleton already existing when a purchase of SKU_PRODUCTS[4] is
        // applied.
        if (ridOfAds) Ads.instance().ridOfAds();
    }

    void setWaitScreen(boolean set) {};
    void statEvent(String event, String details) {};
}
