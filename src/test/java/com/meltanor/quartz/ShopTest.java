package com.meltanor.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.Store;
import com.google.android.gms.ads.AdView;
import com.meltanor.util.Purchase;

import libgame.ShadowGameSurfaceView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The shop over the store stand-in, and the banner. */
public class ShopTest extends GameTestBase {
    /**
     * The exact text the product list must equal once the store answers: one sku|title|price line
     * per item, in this order, with every line ending in a newline, including the last.
     */
    static final String PRODUCTS = "hints_1_1|20 Hints|0.99\nhints_2|50 Hints|1.99\nhints_3|100 Hints|2.99\n"
            + "hints_4|Unlimited Hints|4.99\nrid_of_ads|No Ads|1.49\n";

    void startShop() throws Exception {
        start();
        // The list fills only after the store answers, so the test polls until it is non-empty
        // rather than reading it straight after start.
        until(() -> !view.getProductList().isEmpty());
    }

    AdView banner() {
        return activity.findViewById(R.id.adView);
    }

    /**
     * Asks the store itself, not the shop, whether sku is still owned, using API version 3, type
     * inapp and no continuation token; a consumed item drops out of this list.
     */
    boolean storeOwns(String sku) {
        return store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
    }

    /**
     * Checks that the purchase launched an intent sender under Shop.RC_REQUEST, then hands
     * resultCode and storeAnswer back as the buy screen's result.
     */
    void buy(String sku, int resultCode, Intent storeAnswer) {
        view.purchase(sku);
        assertEquals(Shop.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onActivityResult(Shop.RC_REQUEST, resultCode, storeAnswer);
    }

    @Test
    public void productListComesFromStoreCatalogue() throws Exception {
        store = installStore();
        startShop();
        assertEquals(PRODUCTS, view.getProductList());
    }

    @Test
    public void purchaseRunsStoreFlowWhichAnswersUnpaid() throws Exception {
        store = installStore();
        startShop();
        // First attempt: the buy screen answers cancelled, so nothing is bought.
        buy("hints_2", Activity.RESULT_CANCELED, store.buyScreenResult());
        // a purchase whose signature does not verify against Shop's key is refused
        buy("hints_2", Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", store.own("hints_2"))
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        // Sleep, then idle the main looper, so that any work the refused result started has run
        // before the asserts.
        Thread.sleep(50);
        idle();
        // store.own left hints_2 owned, and the refused purchase was neither consumed nor applied,
        // so the hint count stays 0.
        assertTrue(storeOwns("hints_2"));
        assertEquals(0, ShadowGameSurfaceView.hints);
    }

    @Test
    public void ownedItemsAreApplied() throws Exception {
        store = installStore();
        startShop();
        size(1080, 1920);
        for (String sku : new String[] {"hints_1_1", "hints_2", "hints_3"})
            Shop.instance().onPurchased(new Purchase("inapp", store.own(sku), ""));
        // 20 + 50 + 100 = 170 from the three packs; applying hints_2 also consumes it, so the
        // store no longer owns it.
        until(() -> ShadowGameSurfaceView.hints == 170);
        assertFalse(storeOwns("hints_2"));
        Shop.instance().onPurchased(new Purchase("inapp", store.own("hints_4"), ""));
        until(() -> ShadowGameSurfaceView.hints == 70);
        view.surfaceDestroyed(view.getHolder());

        Shop.instance().onPurchased(new Purchase("inapp", store.own("rid_of_ads"), ""));
        assertEquals(View.GONE, banner().getVisibility());
        controller.pause().resume();
        // After ads are removed, resume no longer resumes the banner, so it stays paused.
        assertTrue(banner().paused);
        controller.pause().stop().destroy();
        // A fresh activity still knows about the ad purchase: its banner starts hidden and no ad
        // is loaded.
        start();
        assertEquals(View.GONE, banner().getVisibility());
        assertFalse(banner().loaded);
    }

    @Test
    public void restorePurchasesQueriesStoreAgain() throws Exception {
        store = installStore();
        startShop();
        // Clearing the cached list makes the wait below prove that restorePurchases asked the
        // store again.
        Shop.instance().productList = "";
        view.restorePurchases();
        until(() -> PRODUCTS.equals(view.getProductList()));
    }

    @Test
    public void bannerFollowsActivity() {
        start();
        assertTrue(banner().loaded && !banner().paused);
        controller.pause();
        assertTrue(banner().paused);
        controller.resume();
        assertFalse(banner().paused);
        // Keeps this activity's banner, because banner() after destroy would not reach it.
        AdView banner = banner();
        controller.pause().stop().destroy();
        assertTrue(banner.destroyed);
    }

    @Test
    public void billingErrorPaths() throws Exception {
        // no store: setup fails as billing unavailable, the list stays empty and purchase is a no-op
        start();
        view.purchase("hints_2");
        assertEquals("", view.getProductList());
        // With billing unavailable, no intent sender was launched for the purchase.
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
        controller.pause().stop().destroy();

        // a store error code fails the query; onResume queries again
        store = installStore(new Store(RuntimeEnvironment.getApplication(), CATALOGUE) {
            // Counts getSkuDetails calls, so that only the first one is answered with error code 6
            // and later ones keep the store's OK answer.
            int queries;

            @Override
            public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle answer = super.getSkuDetails(apiVersion, packageName, type, skus);
                if (queries++ == 0) answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        });
        start();
        until(() -> Shop.instance().inventoryFailure);
        assertEquals("", view.getProductList());
        // The resume runs the query again, and this time the store answers OK.
        controller.pause().resume();
        until(() -> PRODUCTS.equals(view.getProductList()));

        // a request code that is not the purchase flow's is not claimed; the store's error ends the flow
        view.purchase("hints_3");
        assertFalse(Shop.instance().onActivityResult(4242, Activity.RESULT_OK, null));
        assertTrue(Shop.instance().onActivityResult(Shop.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6)));
    }
}
