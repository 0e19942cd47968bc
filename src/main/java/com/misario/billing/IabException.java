/*
 * Wraps an IabResult in a checked exception that carries the result's message, so billing failures
 * can be thrown and inspected later through getResult.
 */
package com.misario.billing;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    /**
     * Builds the IabResult from the raw response, the masked code and the message, then delegates.
     */
    public IabException(int response, int masked, String message) {
        this(new IabResult(response, masked, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, int masked, String message, Exception cause) {
        this(new IabResult(response, masked, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
