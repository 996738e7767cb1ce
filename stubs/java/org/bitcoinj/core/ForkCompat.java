// Stands in for two calls of the bitcoinj fork that released bitcoinj 0.15.10 lacks:
// Transaction.addOutput(Coin, AddressScript) (here: the scriptPubKey paying to an AddressScript) and
// ECKey.signMessage(NetworkParameters, String, KeyParameter) (a signed message with the coin's own header), with
// its inverse (the signer's key from a message and its signature).
package org.bitcoinj.core;

import com.evrevia.core.coins.CoinTypeBase;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nullable;

import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bouncycastle.crypto.params.KeyParameter;

public final class ForkCompat {
    private ForkCompat() {
    }

    /** The scriptPubKey paying to address: P2PKH, P2SH, P2WPKH or P2WSH by its script type. */
    public static Script outputScript(AddressScript address) {
        byte[] value = address.getValue();
        switch (address.getScriptType()) {
            case P2PKH:
                return ScriptBuilder.createP2PKHOutputScript(value);
            case P2SH:
                return ScriptBuilder.createP2SHOutputScript(value);
            case P2WPKH:
                return ScriptBuilder.createP2WPKHOutputScript(value);
            case P2WSH:
                return ScriptBuilder.createP2WSHOutputScript(value);
            default:
                throw new IllegalArgumentException("No output script for " + address.getScriptType());
        }
    }

    /**
     * The base64 compact signature (recovery header byte, r, s) of message prefixed with the coin's
     * signed-message header, as ECKey.signMessage makes it for Bitcoin.
     */
    public static String signMessage(ECKey key, NetworkParameters params, String message, @Nullable KeyParameter aesKey) {
        Sha256Hash hash = messageHash(params, message);
        ECKey.ECDSASignature sig = key.sign(hash, aesKey);
        byte[] signature = new byte[65];
        signature[0] = (byte) (27 + key.findRecoveryId(hash, sig) + (key.isCompressed() ? 4 : 0));
        System.arraycopy(Utils.bigIntegerToBytes(sig.r, 32), 0, signature, 1, 32);
        System.arraycopy(Utils.bigIntegerToBytes(sig.s, 32), 0, signature, 33, 32);
        return Base64.getEncoder().encodeToString(signature);
    }

    /** The public key that made a signMessage signature of message (params' signed-message header). */
    public static ECKey signedMessageToKey(NetworkParameters params, String message, String signatureBase64)
            throws SignatureException {
        byte[] signature;
        try {
            signature = Base64.getDecoder().decode(signatureBase64);
        } catch (IllegalArgumentException e) {
            throw new SignatureException("Signature is not base64: " + e.getMessage());
        }
        if (signature.length != 65 || (signature[0] & 0xff) < 27 || (signature[0] & 0xff) > 34) {
            throw new SignatureException("Not a compact signature");
        }
        int header = (signature[0] & 0xff) - 27;
        boolean compressed = header >= 4;
        ECKey.ECDSASignature sig = new ECKey.ECDSASignature(
                new BigInteger(1, Arrays.copyOfRange(signature, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(signature, 33, 65)));
        ECKey key = ECKey.recoverFromSignature(header & 3, sig, messageHash(params, message), compressed);
        if (key == null) {
            throw new SignatureException("Could not recover the public key from the signature");
        }
        return key;
    }

    /** Double SHA-256 of the length-prefixed header and the length-prefixed UTF-8 message. */
    private static Sha256Hash messageHash(NetworkParameters params, String message) {
        String header = params instanceof CoinTypeBase ? ((CoinTypeBase) params).getSignedMessageHeader()
                : "Bitcoin Signed Message:\n";
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(headerBytes.length);
        data.write(headerBytes, 0, headerBytes.length);
        byte[] length = new VarInt(messageBytes.length).encode();
        data.write(length, 0, length.length);
        data.write(messageBytes, 0, messageBytes.length);
        return Sha256Hash.twiceOf(data.toByteArray());
    }
}
