// Stands in for the FIO SDK's (fiosdk_kotlin) fiofoundation.io.fiosdk.errors.FIOError: the base of the SDK's
// errors, checked here as the project's callers catch it.
package fiofoundation.io.fiosdk.errors;

import org.json.JSONObject;

public class FIOError extends Exception {
    public FIOError(String message, Throwable cause) {
        super(message, cause);
    }

    /** This error as JSON: its message and its cause (the cause's JSON; {} when there is none). */
    public String toJson() {
        return toJsonObject().toString();
    }

    protected JSONObject toJsonObject() {
        Throwable cause = getCause();
        JSONObject causeJson = cause instanceof FIOError ? ((FIOError) cause).toJsonObject()
                : new JSONObject().put("message", cause != null ? cause.getMessage() : null);
        return new JSONObject().put("message", getMessage()).put("cause", causeJson);
    }
}
