// Stands in for the FIO SDK's (fiosdk_kotlin) SoftKeySignatureProvider: signs FIO transactions with an imported
// private key (WIF, header 0x80, uncompressed), giving EOSIO canonical K1 signatures.
package fiofoundation.io.fiosdk.implementations;

import fiofoundation.io.fiosdk.errors.session.TransactionSignError;
import fiofoundation.io.fiosdk.errors.signatureprovider.ImportKeyError;
import fiofoundation.io.fiosdk.utilities.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;

public class SoftKeySignatureProvider {
    @Nullable
    private ECKey mKey;

    /** Imports a WIF private key in place of the one imported before; an empty key removes it. */
    public void importKey(String privateKey) throws ImportKeyError {
        if (privateKey.isEmpty()) {
            mKey = null;
            return;
        }
        try {
            byte[] data = Base58.decodeChecked(privateKey);
            if (data.length != 33 || data[0] != (byte) 0x80) {
                throw new IllegalArgumentException("Not an uncompressed WIF key with header 0x80");
            }
            mKey = ECKey.fromPrivate(Arrays.copyOfRange(data, 1, 33), true);
        } catch (IllegalArgumentException e) {
            throw new ImportKeyError("Cannot import the private key: " + e.getMessage(), e);
        }
    }

    @Nullable
    public ECKey getKey() {
        return mKey;
    }

    /**
     * SIG_K1_ + base58(recovery byte 31 + id, r, s, checksum of those 65 bytes and "K1") over a SHA-256 digest,
     * with a low s and r and s canonical as EOSIO wants them (32 bytes each, high bit clear, not zero-padded).
     */
    public String sign(byte[] digest) throws TransactionSignError {
        if (mKey == null) {
            throw new TransactionSignError("No private key imported", null);
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(mKey.getPrivKey(), ECKey.CURVE),
                new SecureRandom()));
        while (true) {
            BigInteger[] rs = signer.generateSignature(digest);
            ECKey.ECDSASignature signature = new ECKey.ECDSASignature(rs[0], rs[1]).toCanonicalised();
            byte[] r = org.bitcoinj.core.Utils.bigIntegerToBytes(signature.r, 32);
            byte[] s = org.bitcoinj.core.Utils.bigIntegerToBytes(signature.s, 32);
            if (isCanonical(r) && isCanonical(s)) {
                byte[] data = new byte[65];
                data[0] = (byte) (31 + mKey.findRecoveryId(Sha256Hash.wrap(digest), signature));
                System.arraycopy(r, 0, data, 1, 32);
                System.arraycopy(s, 0, data, 33, 32);
                byte[] checksum = Utils.Static.checksum(
                        org.bouncycastle.util.Arrays.concatenate(data, "K1".getBytes(StandardCharsets.US_ASCII)));
                return "SIG_K1_" + Base58.encode(org.bouncycastle.util.Arrays.concatenate(data, checksum));
            }
        }
    }

    private static boolean isCanonical(byte[] value) {
        return (value[0] & 0x80) == 0 && !(value[0] == 0 && (value[1] & 0x80) == 0);
    }
}
