/*
 * Mutable holder for a call's outcome: it starts as success with an empty message, error code 1
 * and an empty result, and constructors or setters overwrite those fields.
 */
package com.akamai.android.sdk;

/**
 * Class to report the result of API call in Voc Interface
 */
@Deprecated
public class VocServiceResult {
    
    /**
     * These defaults apply whenever a constructor or setter leaves a field untouched.
     */
    private boolean mSuccess    = true; 
    private String  mErrorMessage = "";
    private int     mErrorCode = 1;
    private String  mResult = "";

    public VocServiceResult() {
    }

    public VocServiceResult(final VocServiceResult res) {
        // A null source throws NullPointerException inside copyFrom.
        copyFrom(res);
    }

    /**
     * Leaves mErrorCode at 1 and mResult empty.
     */
    public VocServiceResult(boolean success, final String message) {
        mSuccess = success;
        mErrorMessage = message;
    }
    
    public VocServiceResult(boolean success, final String message, int errorCode) {
        mSuccess = success;
        mErrorMessage = message;
        mErrorCode = errorCode;
    }

    /**
     * Copies all four fields; the strings are shared, which is harmless because Java strings are
     * immutable.
     */
    public void copyFrom(final VocServiceResult res) {
        mSuccess = res.mSuccess;
        mErrorMessage = res.mErrorMessage;
        mErrorCode = res.mErrorCode;
        mResult = res.mResult;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
    public void setSuccess(boolean success) {
        mSuccess = success;
    }
    public String  getErrorMessage() {
        return mErrorMessage;
    }
    public void    setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }
    public int getErrorCode() {
        return mErrorCode;
    }
    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public void setResult(String result) {
        this.mResult = result;
    }
    public String getResult() {
        return mResult;
    }

    @Override
    public String toString() {
        // Example output: "isSuccess: true, result: , errorCode: 1, errorMsg: ".
        return "isSuccess: " + isSuccess() + ", result: " + getResult() + ", errorCode: " + getErrorCode() + ", errorMsg: " + getErrorMessage();
    }

}
