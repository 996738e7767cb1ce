// Stands in for the FIO SDK's (fiosdk_kotlin) FIOSDK: look-ups of FIO addresses, names, fees and funds requests,
// and the transactions recordObtData (fio.reqobt::recordobt), requestFunds (newfundsreq), rejectFundsRequest
// (rejectfndreq), addPublicAddresses (fio.address::addaddress) and removePublicAddresses (remaddress). The content
// of a record is encrypted for the payee's FIO public key, that of a funds request for the payer's: ECDH secp256k1
// shared x, SHA-512 into an AES-256-CBC key and an HMAC-SHA256 key, base64(IV, ciphertext, HMAC of IV and
// ciphertext).
package fiofoundation.io.fiosdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fiofoundation.io.fiosdk.errors.FIOError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetPendingFIORequestsError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetSentFIORequestsError;
import fiofoundation.io.fiosdk.errors.signatureprovider.ImportKeyError;
import fiofoundation.io.fiosdk.implementations.ABIProvider;
import fiofoundation.io.fiosdk.implementations.FIONetworkProvider;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.interfaces.ISerializationProvider;
import fiofoundation.io.fiosdk.models.TokenPublicAddress;
import fiofoundation.io.fiosdk.models.fionetworkprovider.FIORequestContent;
import fiofoundation.io.fiosdk.models.fionetworkprovider.FundsRequestContent;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.Action;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.IAction;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFIONamesRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFeeRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetPendingFIORequestsRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetPublicAddressRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetSentFIORequestsRequest;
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
import java.util.List;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bitcoinj.core.ECKey;
import org.bouncycastle.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;

public class FIOSDK {
    private static final ObjectMapper MAPPER = new ObjectMapper();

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

    public GetFeeResponse getFeeForNewFundsRequest(String payeeFioAddress) throws FIOError {
        return mNetworkProvider.getFee(new GetFeeRequest("new_funds_request", payeeFioAddress));
    }

    public GetFeeResponse getFeeForRejectFundsRequest(String payerFioAddress) throws FIOError {
        return mNetworkProvider.getFee(new GetFeeRequest("reject_funds_request", payerFioAddress));
    }

    public GetFeeResponse getFeeForAddPublicAddress(String fioAddress) throws FIOError {
        return mNetworkProvider.getFee(new GetFeeRequest("add_pub_address", fioAddress));
    }

    /**
     * The funds requests to this SDK's public key, each content read with this wallet's key and the payee's public
     * key. A failed call throws a FIOError whose cause is the chain's error.
     */
    public List<FIORequestContent> getPendingFioRequests(Integer limit, Integer offset) throws FIOError {
        try {
            return readContents(mNetworkProvider.getPendingFIORequests(
                    new GetPendingFIORequestsRequest(mPublicKey, limit, offset)).getRequests(), true);
        } catch (GetPendingFIORequestsError e) {
            throw new FIOError(e.getMessage(), e);
        }
    }

    /** The funds requests this SDK's public key sent, as getPendingFioRequests, each read with the payer's key. */
    public List<FIORequestContent> getSentFioRequests(Integer limit, Integer offset) throws FIOError {
        try {
            return readContents(mNetworkProvider.getSentFIORequests(
                    new GetSentFIORequestsRequest(mPublicKey, limit, offset)).getRequests(), false);
        } catch (GetSentFIORequestsError e) {
            throw new FIOError(e.getMessage(), e);
        }
    }

    /** Asks the payer for funds (fio.reqobt::newfundsreq), the content encrypted for the payer's FIO public key. */
    public PushTransactionResponse requestFunds(String payerFioAddress, String payeeFioAddress,
                                                String payeeTokenPublicAddress, double amount, String chainCode,
                                                String tokenCode, String memo, BigInteger maxFee,
                                                String technologyPartnerId) throws FIOError {
        JSONObject content = new JSONObject().put("payee_public_address", payeeTokenPublicAddress)
                .put("amount", BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString())
                .put("chain_code", chainCode).put("token_code", tokenCode).put("memo", memo);
        String payerKey = getFioPublicAddress(payerFioAddress).getPublicAddress();
        JSONObject data = new JSONObject().put("payer_fio_address", payerFioAddress)
                .put("payee_fio_address", payeeFioAddress)
                .put("content", encrypt(payerKey,
                        mSerializationProvider.serialize("", "new_funds_content", content.toString())))
                .put("max_fee", maxFee).put("tpid", tpid(technologyPartnerId));
        return pushTransaction(new Action("fio.reqobt", "newfundsreq", mPublicKey, data));
    }

    /** The payer's no to a funds request (fio.reqobt::rejectfndreq). */
    public PushTransactionResponse rejectFundsRequest(BigInteger fioRequestId, BigInteger maxFee,
                                                      String technologyPartnerId) throws FIOError {
        return pushTransaction(new Action("fio.reqobt", "rejectfndreq", mPublicKey, new JSONObject()
                .put("fio_request_id", fioRequestId.toString()).put("max_fee", maxFee)
                .put("tpid", tpid(technologyPartnerId))));
    }

    public GetFeeResponse getFeeForRemovePublicAddresses(String fioAddress) throws FIOError {
        return mNetworkProvider.getFee(new GetFeeRequest("remove_pub_address", fioAddress));
    }

    /** Maps token public addresses to a FIO address of this SDK's key (fio.address::addaddress). */
    public PushTransactionResponse addPublicAddresses(String fioAddress, List<TokenPublicAddress> publicAddresses,
                                                      BigInteger maxFee, String technologyPartnerId)
            throws FIOError {
        return publicAddressesAction("addaddress", fioAddress, publicAddresses, maxFee, technologyPartnerId);
    }

    /** Unmaps token public addresses from a FIO address of this SDK's key (fio.address::remaddress). */
    public PushTransactionResponse removePublicAddresses(String fioAddress, List<TokenPublicAddress> publicAddresses,
                                                         BigInteger maxFee, String technologyPartnerId)
            throws FIOError {
        return publicAddressesAction("remaddress", fioAddress, publicAddresses, maxFee, technologyPartnerId);
    }

    private PushTransactionResponse publicAddressesAction(String name, String fioAddress,
                                                          List<TokenPublicAddress> publicAddresses,
                                                          BigInteger maxFee, String technologyPartnerId)
            throws FIOError {
        JSONArray addresses = new JSONArray();
        for (TokenPublicAddress address : publicAddresses) {
            addresses.put(new JSONObject().put("chain_code", address.getChainCode())
                    .put("token_code", address.getTokenCode()).put("public_address", address.getPublicAddress()));
        }
        return pushTransaction(new Action("fio.address", name, mPublicKey, new JSONObject()
                .put("fio_address", fioAddress).put("public_addresses", addresses).put("max_fee", maxFee)
                .put("tpid", tpid(technologyPartnerId))));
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
                    .put("tpid", tpid(technologyPartnerId));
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

    /** The technology partner of a transaction: the one given, else this SDK's. */
    private String tpid(String technologyPartnerId) {
        return technologyPartnerId.isEmpty() ? mTechnologyPartnerId : technologyPartnerId;
    }

    /**
     * Reads each request's content with this wallet's key and the other party's public key: the payee's of a pending
     * request, the payer's of a sent one.
     */
    private List<FIORequestContent> readContents(List<FIORequestContent> requests, boolean pending) throws FIOError {
        for (FIORequestContent request : requests) {
            byte[] content = decrypt(pending ? request.getPayeeFioPublicKey() : request.getPayerFioPublicKey(),
                    request.getContent());
            try {
                request.setDeserializedContent(content == null ? null : MAPPER.readValue(
                        mSerializationProvider.deserialize("", "new_funds_content", content),
                        FundsRequestContent.class));
            } catch (JsonProcessingException | RuntimeException notFundsContent) {
                request.setDeserializedContent(null);
            }
        }
        return requests;
    }

    private String encrypt(String publicKey, byte[] message) throws FIOError {
        try {
            byte[] keys = sharedKeys(publicKey);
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

    /** The message that encrypt gave content from for this key pair; null when its HMAC does not check. */
    @Nullable
    private byte[] decrypt(String publicKey, String content) throws FIOError {
        try {
            byte[] keys = sharedKeys(publicKey);
            byte[] data = Base64.getDecoder().decode(content);
            if (data.length < 64) {
                return null;
            }
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(keys, 32, 32, "HmacSHA256"));
            hmac.update(data, 0, data.length - 32);
            if (!MessageDigest.isEqual(hmac.doFinal(), Arrays.copyOfRange(data, data.length - 32, data.length))) {
                return null;
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(data, 0, 16));
            return aes.doFinal(data, 16, data.length - 48);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** SHA-512 of the shared x of this SDK's private key and a public key: the AES key, then the HMAC key. */
    private byte[] sharedKeys(String publicKey) throws FIOError, GeneralSecurityException {
        ECKey key = mSignatureProvider.getKey();
        if (key == null) {
            throw new FIOError("No private key to encrypt or decrypt with", null);
        }
        byte[] sharedX = ECKey.CURVE.getCurve().decodePoint(Utils.Static.publicKeyBytes(publicKey))
                .multiply(key.getPrivKey()).normalize().getAffineXCoord().getEncoded();
        return MessageDigest.getInstance("SHA-512").digest(sharedX);
    }

    /** Kotlin checks no exceptions: the SDK's methods without a declared one throw FIOError all the same. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E throwUndeclared(Throwable e) throws E {
        throw (E) e;
    }
}
