package com.meltanor.util;

/**
 * The outcome of an in-app billing operation: the store's or the helper's response code and a
 * message. Only BILLING_RESPONSE_RESULT_OK is a success.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public boolean isAlreadyOwned() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED; }
    public String toString() { return "IabResult: " + getMessage(); }
}
