/*
 * A checked exception carrying an optional error code, which toString puts in front of the usual
 * text; for example, code E1 and message boom give "E1:com.evrevia.app.AppException: boom".
 */
package com.evrevia.app;

public class AppException extends Exception {

    private String mErrorCode;

    public AppException(String message, String errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public AppException(Exception exception, String errorCode) {
        super(exception);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return mErrorCode != null ? mErrorCode + ":" + super.toString() : super.toString();
    }
}
