// Stands in for the FIO SDK's (fiosdk_kotlin) TokenPublicAddress: a public address of a chain's token, as a FIO
// address maps it (fio.address::addaddress).
package fiofoundation.io.fiosdk.models;

public class TokenPublicAddress {
    private final String mPublicAddress;
    private final String mChainCode;
    private final String mTokenCode;

    public TokenPublicAddress(String publicAddress, String chainCode, String tokenCode) {
        mPublicAddress = publicAddress;
        mChainCode = chainCode;
        mTokenCode = tokenCode;
    }

    public String getPublicAddress() {
        return mPublicAddress;
    }

    public String getChainCode() {
        return mChainCode;
    }

    public String getTokenCode() {
        return mTokenCode;
    }
}
