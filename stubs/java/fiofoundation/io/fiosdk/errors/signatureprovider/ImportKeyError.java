// Stands in for the FIO SDK's (fiosdk_kotlin) ImportKeyError: a private key that is not a FIO (uncompressed WIF) key.
package fiofoundation.io.fiosdk.errors.signatureprovider;

import fiofoundation.io.fiosdk.errors.FIOError;

public class ImportKeyError extends FIOError {
    public ImportKeyError(String message, Throwable cause) {
        super(message, cause);
    }
}
