// Stands in for the FIO SDK's (fiosdk_kotlin) TransactionProcessor: builds a FIO (EOSIO) transaction of actions on
// the chain's last irreversible block, expiring 5 minutes after the head block, packs it and signs
// SHA-256(chain id, packed transaction, 32 zero bytes).
package fiofoundation.io.fiosdk.session.processors;

import com.fasterxml.jackson.databind.JsonNode;

import fiofoundation.io.fiosdk.errors.FIOError;
import fiofoundation.io.fiosdk.errors.session.TransactionPrepareError;
import fiofoundation.io.fiosdk.errors.session.TransactionSignError;
import fiofoundation.io.fiosdk.implementations.ABIProvider;
import fiofoundation.io.fiosdk.implementations.FIONetworkProvider;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.interfaces.ISerializationProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.Authorization;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.IAction;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetInfoResponse;

import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionProcessor {
    private static final long EXPIRATION_SECONDS = 300;

    private final ISerializationProvider mSerializationProvider;
    private final FIONetworkProvider mNetworkProvider;
    private final ABIProvider mAbiProvider;
    private final SoftKeySignatureProvider mSignatureProvider;
    private byte[] mChainId;
    private String mSerializedTransaction;
    private final ArrayList<String> mSignatures = new ArrayList<>();

    public TransactionProcessor(ISerializationProvider serializationProvider, FIONetworkProvider networkProvider,
                                ABIProvider abiProvider, SoftKeySignatureProvider signatureProvider) {
        mSerializationProvider = serializationProvider;
        mNetworkProvider = networkProvider;
        mAbiProvider = abiProvider;
        mSignatureProvider = signatureProvider;
    }

    public void prepare(ArrayList<IAction> actions) throws TransactionPrepareError {
        try {
            GetInfoResponse info = mNetworkProvider.getInfo();
            JsonNode block = mNetworkProvider.getBlock(info.getLastIrreversibleBlockNumber());
            JSONArray packedActions = new JSONArray();
            for (IAction action : actions) {
                JSONArray authorization = new JSONArray();
                for (Authorization level : action.getAuthorization()) {
                    authorization.put(new JSONObject().put("actor", level.getActor())
                            .put("permission", level.getPermission()));
                }
                byte[] data = mSerializationProvider.serialize(mAbiProvider.getAbi(action.getAccount()),
                        action.getName(), action.getData());
                packedActions.put(new JSONObject().put("account", action.getAccount()).put("name", action.getName())
                        .put("authorization", authorization).put("data", Hex.toHexString(data)));
            }
            JSONObject transaction = new JSONObject()
                    .put("expiration", LocalDateTime.parse(info.getHeadBlockTime()).plusSeconds(EXPIRATION_SECONDS)
                            .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                    .put("ref_block_num", block.path("block_num").asLong() & 0xffff)
                    .put("ref_block_prefix", block.path("ref_block_prefix").asLong())
                    .put("max_net_usage_words", 0).put("max_cpu_usage_ms", 0).put("delay_sec", 0)
                    .put("context_free_actions", new JSONArray()).put("actions", packedActions)
                    .put("transaction_extensions", new JSONArray());
            mChainId = Hex.decode(info.getChainId());
            mSerializedTransaction = Hex.toHexString(
                    mSerializationProvider.serialize("", "transaction", transaction.toString()));
            mSignatures.clear();
        } catch (FIOError | RuntimeException e) {
            throw new TransactionPrepareError("Cannot prepare the transaction: " + e.getMessage(), e);
        }
    }

    public void sign() throws TransactionSignError {
        if (mSerializedTransaction == null) {
            throw new TransactionSignError("The transaction is not prepared", null);
        }
        MessageDigest digest = Sha256Hash.newDigest();
        digest.update(mChainId);
        digest.update(Hex.decode(mSerializedTransaction));
        digest.update(new byte[32]);
        mSignatures.clear();
        mSignatures.add(mSignatureProvider.sign(digest.digest()));
    }

    /** The packed transaction in hexadecimal. */
    public String getSerializedTransaction() {
        return mSerializedTransaction;
    }

    public ArrayList<String> getSignatures() {
        return mSignatures;
    }

    public SoftKeySignatureProvider getSignatureProvider() {
        return mSignatureProvider;
    }
}
