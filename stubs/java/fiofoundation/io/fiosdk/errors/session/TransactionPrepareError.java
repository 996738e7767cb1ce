// Stands in for the FIO SDK's (fiosdk_kotlin) TransactionPrepareError: TransactionProcessor could not build the
// transaction (chain state, ABI or action data).
package fiofoundation.io.fiosdk.errors.session;

import fiofoundation.io.fiosdk.errors.FIOError;

public class TransactionPrepareError extends FIOError {
    public TransactionPrepareError(String message, Throwable cause) {
        super(message, cause);
    }
}
