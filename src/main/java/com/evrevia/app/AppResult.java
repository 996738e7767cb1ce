/*
 * Wraps an operation's outcome: a success flag, an optional result value and an optional
 * exception, with helpers that read the exception as an AppException with an error code.
 */
package com.evrevia.app;

public class AppResult<T> {

    public interface AppResultListener {
        void onAppResult(AppResult result);
    }

    private boolean mIsSuccess = false;
    private T mResult;
    private Exception mException;

    /**
     * Leaves success false and the result null.
     */
    public AppResult(Exception exception) {
        mException = exception;
    }

    public AppResult(T result) {
        mResult = result;
        mIsSuccess = true;
    }

    /**
     * Carries no result, only a plain success or failure flag.
     */
    public AppResult(boolean isSuccess) {
        mIsSuccess = isSuccess;
        mResult = null;
    }

    public T getResult() {
        return mResult;
    }

    public boolean isException() {
        return mException != null;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Any other exception is wrapped with code ERR_GENERIC, in a new wrapper on each call.
     */
    public AppException getAppException() {
        if (mException instanceof AppException) {
            return (AppException) mException;
        } else if (mException != null) {
            return new AppException(mException, "ERR_GENERIC");
        } else {
            return null;
        }
    }

    public String getErrorMessage() {
        return (mException != null) ? mException.getMessage() : null;
    }

    /**
     * Returns null for exceptions that are not AppException.
     */
    public String getErrorCode() {
        return (mException != null && mException instanceof AppException) ? ((AppException) mException).getErrorCode() : null;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public boolean isFailure() {
        return !mIsSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        mIsSuccess = isSuccess;
    }

    public void setException(Exception exception) {
        mException = exception;
    }

    @Override
    public String toString() {
        try {
            // Shows the exception message first, otherwise the result's text, otherwise " - "; if
            // either call throws, it falls back to Object's form.
            return (isException() ? mException.getMessage() : (mResult != null) ? mResult.toString() : " - ");
        } catch (Exception e) {
            return super.toString();
        }
    }
}
