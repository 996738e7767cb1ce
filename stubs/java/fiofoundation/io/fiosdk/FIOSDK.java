// Stands in for the FIO SDK's (fiosdk_kotlin) FIOSDK: look-ups of FIO addresses, names and fees, and recordObtData
// (fio.reqobt::recordobt), whose content is encrypted for the payee's FIO public key: ECDH secp256k1 shared x,
// SHA-512 into an AES-256-CBC key and an HMAC-SHA256 key, base64(IV, ciphertext, HMAC of IV and ciphertext).
package fiofoundation.io.fiosdk;

import fiofoundation.io.fiosdk.errors.FIOError;
import fiofoundation.io.fiosdk.errors.signatureprovider.ImportKeyError;
import fiofoundation.io.fiosdk.implementations.ABIProvider;
import fiofoundation.io.fiosdk.implementations.FIONetworkProvider;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.interfaces.ISerializationProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.Action;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.IAction;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFIONamesRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFeeRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetPublicAddressRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.PushTransactionRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFIONamesResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFeeResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetPublicAddressResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.PushTransactionResponse;
import fiofoundation.io.fiosdk.session.processors.TransactionProcessor;
import fiofoundation.io.fiosdk.utilities.Utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bitcoinj.core.ECKey;
import org.bouncycastle.util.Arrays;
import org.json.JSONObject;

public class FIOSDK {
    private final String mTechnologyPartnerId;
    private final ISerializationProvider mSerializationProvider;
    private final SoftKeySignatureProvider mSignatureProvider;
    private final FIONetworkProvider mNetworkProvider;
    private String mPublicKey;

    public FIOSDK(String privateKey, String publicKey, String technologyPartnerId,
                  ISerializationProvider serializationProvider, SoftKeySignatureProvider signatureProvider,
                  String networkBaseUrl) {
        mTechnologyPartnerId = technologyPartnerId;
        mSerializationProvider = serializationProvider;
        mSignatureProvider = signatureProvider;
        mNetworkProvider = new FIONetworkProvider(networkBaseUrl);
        mPublicKey = publicKey;
        try {
            signatureProvider.importKey(privateKey);
        } catch (ImportKeyError e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The WIF key that signs this SDK's transactions; "" removes it. */
    public void setPrivateKey(String privateKey) throws FIOError {
        mSignatureProvider.importKey(privateKey);
    }

    /** The FIO public key whose account acts in this SDK's transactions. */
    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }

    public GetPublicAddressResponse getPublicAddress(String fioAddress, String chainCode, String tokenCode)
            throws FIOError {
        return mNetworkProvider.getPublicAddress(new GetPublicAddressRequest(fioAddress, chainCode, tokenCode));
    }

    /** The FIO public key of a FIO address. */
    public GetPublicAddressResponse getFioPublicAddress(String fioAddress) throws FIOError {
        return getPublicAddress(fioAddress, "FIO", "FIO");
    }

    public GetFIONamesResponse getFioNames(String fioPublicKey) throws FIOError {
        return mNetworkProvider.getFIONames(new GetFIONamesRequest(fioPublicKey));
    }

    public GetFeeResponse getFeeForRecordObtData(String payerFioAddress) throws FIOError {
        return mNetworkProvider.getFee(new GetFeeRequest("record_obt_data", payerFioAddress));
    }

    /**
     * Records that the payer sent the payee funds (a zero fioRequestId answers no funds request). Like the SDK
     * (Kotlin) it declares no exception, and its FIOError still reaches the caller.
     */
    public PushTransactionResponse recordObtData(BigInteger fioRequestId, String payerFioAddress,
                                                 String payeeFioAddress, String payerTokenPublicAddress,
                                                 String payeeTokenPublicAddress, double amount, String chainCode,
                                                 String tokenCode, String status, String obtId, BigInteger maxFee,
                                                 String technologyPartnerId, String memo, String hash,
                                                 String offlineUrl) {
        try {
            JSONObject content = new JSONObject().put("payer_public_address", payerTokenPublicAddress)
                    .put("payee_public_address", payeeTokenPublicAddress)
                    .put("amount", BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString())
                    .put("chain_code", chainCode).put("token_code", tokenCode).put("status", status)
                    .put("obt_id", obtId).put("memo", memo).put("hash", hash).put("offline_url", offlineUrl);
            String payeeKey = getFioPublicAddress(payeeFioAddress).getPublicAddress();
            JSONObject data = new JSONObject()
                    .put("fio_request_id", BigInteger.ZERO.equals(fioRequestId) ? "" : fioRequestId.toString())
                    .put("payer_fio_address", payerFioAddress).put("payee_fio_address", payeeFioAddress)
                    .put("content", encrypt(payeeKey,
                            mSerializationProvider.serialize("", "record_obt_data_content", content.toString())))
                    .put("max_fee", maxFee)
                    .put("tpid", technologyPartnerId.isEmpty() ? mTechnologyPartnerId : technologyPartnerId);
            return pushTransaction(new Action("fio.reqobt", "recordobt", mPublicKey, data));
        } catch (FIOError e) {
            throw FIOSDK.<RuntimeException>throwUndeclared(e);
        }
    }

    private PushTransactionResponse pushTransaction(IAction action) throws FIOError {
        TransactionProcessor processor = new TransactionProcessor(mSerializationProvider, mNetworkProvider,
                new ABIProvider(mNetworkProvider, mSerializationProvider), mSignatureProvider);
        processor.prepare(new ArrayList<>(Collections.singletonList(action)));
        processor.sign();
        return mNetworkProvider.pushTransaction(new PushTransactionRequest(processor.getSignatures(), 0, "",
                processor.getSerializedTransaction()));
    }

    private String encrypt(String publicKey, byte[] message) throws FIOError {
        ECKey key = mSignatureProvider.getKey();
        if (key == null) {
            throw new FIOError("No private key to encrypt with", null);
        }
        try {
            byte[] sharedX = ECKey.CURVE.getCurve().decodePoint(Utils.Static.publicKeyBytes(publicKey))
                    .multiply(key.getPrivKey()).normalize().getAffineXCoord().getEncoded();
            byte[] keys = MessageDigest.getInstance("SHA-512").digest(sharedX);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(iv));
            byte[] ivAndCiphertext = Arrays.concatenate(iv, aes.doFinal(message));
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(keys, 32, 32, "HmacSHA256"));
            byte[] mac = hmac.doFinal(ivAndCiphertext);
            return Base64.getEncoder().encodeToString(Arrays.concatenate(ivAndCiphertext, mac));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new FIOError("Cannot encrypt for " + publicKey, e);
        }
    }

    /** Kotlin checks no exceptions: the SDK's methods without a declared one throw FIOError all the same. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E throwUndeclared(Throwable e) throws E {
        throw (E) e;
    }
}
