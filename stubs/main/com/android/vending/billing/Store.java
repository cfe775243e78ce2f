/*
 * Stand-in for the store app's billing service (the real one is the store's and is not rebuilt).
 * It answers from the catalogue that whoever installs it gives ("sku|title|price" lines), owns
 * nothing and answers unpaid: its buy screen always comes back cancelled. Only a test's own call to
 * own() marks an item owned; the store cannot sign, so such purchases carry no valid signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Store extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
    /** Owned items: sku to purchase data. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public Store(Context context, String... catalogueLines) {
        this.context = context;
        for (String line : catalogueLines) {
            String[] item = line.split("\\|");
            catalogue.put(item[0], item);
        }
    }

    /** A test's own call: the store now owns sku for this app; returns its purchase data. */
    public synchronized String own(String sku) {
        try {
            String data = new JSONObject().put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseState", 0).put("developerPayload", "").put("purchaseToken", "token:" + sku).toString();
            owned.put(sku, data);
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the buy screen hands back: the player did not pay. */
    public Intent buyScreenResult() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] item = catalogue.get(sku);
                if (item != null)
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("title", item[1]).put("price", item[2]).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(OK);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < owned.size(); i++) signatures.add("");
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String sku : owned.keySet())
            if (purchaseToken.equals("token:" + sku)) {
                owned.remove(sku);
                return OK;
            }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
