package com.misario.billing;

/** Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int mResponse;
    int mMaskedResponse;
    String mMessage;

    public IabResult(int response, int maskedResponse, String message) {
        mResponse = response;
        mMaskedResponse = maskedResponse;
        // A null or blank message becomes the code's description; otherwise the description is
        // appended in parentheses after the message.
        if (message == null || message.trim().length() == 0) mMessage = IabHelper.getResponseDesc(response);
        else mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }
    public int getResponse() { return mResponse; }
    public int getMaskedResponse() { return mMaskedResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Success depends only on the raw response being 0; the masked response is never consulted.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
