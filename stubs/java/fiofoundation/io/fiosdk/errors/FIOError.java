// Stands in for the FIO SDK's (fiosdk_kotlin) fiofoundation.io.fiosdk.errors.FIOError: the base of the SDK's
// errors, checked here as the project's callers catch it.
package fiofoundation.io.fiosdk.errors;

public class FIOError extends Exception {
    public FIOError(String message, Throwable cause) {
        super(message, cause);
    }
}
