// Stands in for the FIO SDK's (fiosdk_kotlin) TransactionSignError: TransactionProcessor could not sign (no prepared
// transaction, or no imported key).
package fiofoundation.io.fiosdk.errors.session;

import fiofoundation.io.fiosdk.errors.FIOError;

public class TransactionSignError extends FIOError {
    public TransactionSignError(String message, Throwable cause) {
        super(message, cause);
    }
}
