/*
 * Wraps the store's billing service binder. startSetup binds and asks isBillingSupported, and only
 * an OK answer sets mSetupDone, which launchPurchaseFlow, queryInventoryAsync and consumeAsync
 * check first. A purchase takes two steps: launchPurchaseFlow remembers the request code and
 * listener, and the activity must pass its onActivityResult into handleActivityResult, which
 * parses and verifies the returned data. Queries and consumes each run on a new thread and post
 * their listener call to the main looper through answer. Owned purchases whose signature fails are
 * left out of the Inventory.
 */
package com.meltanor.util;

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
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over the store's billing service, version 3 of its protocol. Calls that query or
 * consume run off the UI thread and answer their listeners on it. Every purchase's signature is
 * verified with the public key handed in, and a purchase that fails the check is not handed on as
 * a success. Operations before setup or after dispose throw IllegalStateException.
 */
public class IabHelper {
    /**
     * Codes 0 to 7 are the store's own response codes; the negative -100x codes are set only by
     * this helper, for failures on its side of the service call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    /**
     * The only item type used; every service call passes it.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed to every service call; setup reports the service's answer if it does not support this
     * version for inapp items.
     */
    static final int API_VERSION = 3;
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so the binding is not tied to the activity handed to the
     * constructor.
     */
    Context mContext;
    /**
     * Base64 of the X.509-encoded RSA public key, decoded again on each verify call.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * True only between an OK isBillingSupported answer and a disconnect or dispose;
     * checkSetupDone throws while it is false.
     */
    boolean mSetupDone = false;
    /**
     * Once set it is never cleared, so a disposed helper cannot be set up again.
     */
    boolean mDisposed = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so listener calls posted from the worker threads run on the UI
     * thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow that waits for its result in handleActivityResult.
    int mRequestCode;
    /**
     * Cleared before the listener runs, so a second result with the same request code returns
     * false.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds to the store's billing service; no service, or a null binder, is billing unavailable. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup may be retried after a failed bind, but not after dispose.
        checkNotDisposed();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the connection drops back to not set up, so later calls throw until
                // onServiceConnected runs again, which also calls the setup listener again.
                mService = null;
                mSetupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored and the listener is not
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null interface from asInterface reports code 3
                // without calling the service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-OK answer, including -1001 from a RemoteException, leaves setup undone,
                // and the listener receives that code.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
            }
        };
        // setPackage makes the intent explicit to the store app, since recent Android versions
        // reject implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no service matches, the listener is called before startSetup returns, unlike the
        // connected path, which answers later on the main thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // A second dispose skips unbinding because mDisposed is already true; after a failed bind
        // mServiceConn is null and nothing is unbound.
        if (mServiceConn != null && !mDisposed) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the store's buy screen for sku; its result reaches handleActivityResult. An item that
     * is already owned is handed on at once with that result, if its purchase passes verification.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // Already owned: the purchase is looked up in a fresh query, so the listener gets code
            // 7 with the verified purchase, or null if it is missing or fails verification.
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                Inventory inv = new Inventory();
                queryPurchases(inv);
                listener.onIabPurchaseFinished(new IabResult(response, "Item already owned."), inv.getPurchase(sku));
                return;
            }
            // Any other non-OK code ends here with no purchase, and no flow is left waiting.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored just before launching so handleActivityResult can match the code; a second
            // launch before the first result replaces both.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException | JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to launch purchase flow."), null);
        }
    }

    /** Returns false for a request code that is not the waiting purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives when no flow waits, is left for
        // the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // A missing RESPONSE_CODE extra counts as OK, but a missing Intent counts as a bad
        // response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // The store said OK but the activity did not end with RESULT_OK, as when the player backs
        // out, so it is reported as a cancel, code 1.
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Both the purchase JSON and its signature must be present before anything is parsed.
        if (response == BILLING_RESPONSE_RESULT_OK && (purchaseData == null || signature == null))
            response = IABHELPER_BAD_RESPONSE;
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }

        Purchase purchase;
        try {
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // On failed verification the parsed purchase is still passed on, but with -1003, so
        // isSuccess is false.
        if (verify(purchaseData, signature))
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        else
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
        return true;
    }

    /** Queries the owned purchases and, if asked, the catalogue items of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // The service calls are synchronous binder calls, so each query runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // Details are fetched only when the purchases came back OK; otherwise the
                    // first failing code is reported.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(inv, moreSkus);
                } catch (RemoteException | JSONException | RuntimeException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                // The inventory is passed on even on failure; if only the details query failed, it
                // still holds the purchases found before it.
                answer(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // Consumes by the token read from the purchase's JSON; an empty token is
                    // passed as it is.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException | RuntimeException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                answer(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // A null continuation token asks for the first page, and no further page is requested, so
        // only that page's items are read.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel: signature i belongs to purchase data i.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            // Parsed before verifying so the log can name the SKU; only verified purchases enter
            // the map, keyed by SKU, so a later entry with the same SKU replaces an earlier one.
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i));
            if (verify(purchaseDataList.get(i), signatureList.get(i)))
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            else
                logDebug("Signature verification failed for sku " + purchase.getSku());
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied into an ArrayList because Bundle stores string lists only as that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        // Each JSON entry becomes a SkuDetails keyed by its productId.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(json);
            inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** SHA1withRSA over the purchase data, with the public key handed in; any failure is false. */
    boolean verify(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    void answer(Runnable r) {
        // Results posted after dispose are dropped; one that was already posted still runs.
        if (!mDisposed) mHandler.post(r);
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
