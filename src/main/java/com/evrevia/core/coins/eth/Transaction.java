package com.evrevia.core.coins.eth;

import com.evrevia.core.coins.eth.crypto.ECKey;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.eth.util.ByteUtil;
import com.evrevia.core.coins.eth.util.RLP;

import java.math.BigInteger;
import java.util.stream.Stream;

/**
 * A legacy Ethereum transaction, signed for one chain (EIP-155) or, without a chain id, for any.
 */
public class Transaction {
    private final BigInteger mNonce;
    private final BigInteger mGasPrice;
    private final BigInteger mGasLimit;
    private final byte[] mReceiveAddress;
    private final BigInteger mValue;
    private final byte[] mData;
    private final Long mChainId;
    private ECKey.ECDSASignature mSignature;

    /**
     * @param to      the receiver in hex, with or without "0x"; null or "" to create a contract
     * @param data    the call data, or null
     * @param chainId the EIP-155 chain id, or null for a transaction valid on every chain
     */
    public Transaction(BigInteger nonce, BigInteger gasPrice, BigInteger gasLimit, String to,
                       BigInteger value, byte[] data, Long chainId) {
        mNonce = nonce;
        mGasPrice = gasPrice;
        mGasLimit = gasLimit;
        // A null or "" receiver gives an empty array, which RLP encodes as 0x80, the contract
        // creation form.
        mReceiveAddress = ByteUtil.fromHexString(to);
        mValue = value;
        mData = data == null ? ByteUtil.EMPTY_BYTE_ARRAY : data;
        mChainId = chainId;
    }

    public byte[] getData() {
        return mData;
    }

    public void sign(byte[] privKey) {
        // This signs the raw hash, which under EIP-155 includes the chain id.
        mSignature = ECKey.fromPrivate(privKey).sign(getRawHash());
    }

    /** The hash that is signed. */
    public byte[] getRawHash() {
        return HashUtil.sha3(getEncodedRaw());
    }

    /** The transaction id: the hash of the signed encoding. */
    public byte[] getHash() {
        return HashUtil.sha3(getEncoded());
    }

    /** The signed encoding, or the encoding to sign while the transaction is unsigned. */
    public byte[] getEncoded() {
        if (mSignature == null) {
            return getEncodedRaw();
        }
        int recId = mSignature.v - 27;
        // Under EIP-155, v = 35 + 2 × chainId + recovery id. Chain 1 with recovery id 0 gives 37.
        long v = mChainId == null ? mSignature.v : 35 + 2 * mChainId + recId;
        return encode(RLP.encodeLong(v), RLP.encodeBigInteger(mSignature.r), RLP.encodeBigInteger(mSignature.s));
    }

    private byte[] getEncodedRaw() {
        if (mChainId == null) {
            return encode();
        }
        // Unsigned EIP-155 transactions append chainId, 0 and 0, with each zero as an empty
        // string.
        return encode(RLP.encodeLong(mChainId), RLP.encodeElement(null), RLP.encodeElement(null));
    }

    private byte[] encode(byte[]... signatureFields) {
        byte[][] fields = {RLP.encodeBigInteger(mNonce), RLP.encodeBigInteger(mGasPrice),
                RLP.encodeBigInteger(mGasLimit), RLP.encodeElement(mReceiveAddress),
                RLP.encodeBigInteger(mValue), RLP.encodeElement(mData)};
        // The six transaction fields always come first, and any signature or chain fields follow
        // them.
        return RLP.encodeList(Stream.concat(Stream.of(fields), Stream.of(signatureFields)).toArray(byte[][]::new));
    }
}
