/*
 * Holds one Ark transaction, parsed either from a server JSON object or from a locally built
 * Transfer. In both cases fromJSON fills the hash, amounts, addresses, signature, vendor field,
 * timestamp and height. The raw JSON in txJson is what is persisted to Nitrite and parsed again on
 * load. Direction is judged from the owning account: a sender address that belongs to it makes the
 * transaction a send, and its value is then negated. For local transfers, setSignature writes into
 * the builder and parses it again, so the fields follow the builder.
 */
package com.evrevia.core.wallet.families.ark;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTransaction extends AbstractTransaction {
    private static final Logger log = LoggerFactory.getLogger(ArkTransaction.class);
    private static final String KEY_DB_RAW_TRANSACTION = "rawTx";
    /**
     * Persisted form of the transaction; for instances built from a Transfer it is only assigned
     * in setSignature.
     */
    JSONObject txJson;
    String hash;
    String blockHash;
    int version;
    int txType;
    Value value;
    Value fee;
    ArkAddress sender;
    ArkAddress recipient;
    String senderPubKey;
    String signature;
    String vendorField;
    long confirmations;

    /**
     * Builder transaction, set only by the Transfer constructor; for server-parsed instances it
     * stays null, which makes setSignature and refreshTx do nothing.
     */
    com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.builder.AbstractTransaction tx;

    public ArkTransaction(ArkWallet account, JSONObject txJson) throws AddressMalformedException {
        this.mCoinType = account.getCoinType();
        this.mAccount = account;
        this.txJson = txJson;
        fromJSON(txJson);
    }

    public ArkTransaction(ArkWallet from, com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.builder.AbstractTransaction transfer) throws JSONException, AddressMalformedException {
        this.mCoinType = from.getCoinType();
        this.mAccount = from;
        this.tx = transfer;
        // Sender is preset to the wallet's receive address; fromJSON replaces it when the JSON has
        // a sender or senderPublicKey.
        this.sender = from.getReceiveAddress();
        fromJSON(new JSONObject(this.tx.transaction.toJson()));
    }

    private void fromJSON(JSONObject txJson) throws AddressMalformedException {
        // Missing fields get placeholder strings instead of null; the id fallback adds the JSON
        // object's hashCode to its placeholder.
        this.hash = txJson.optString("id", "missingId-"+txJson.hashCode());
        this.blockHash = txJson.optString("blockId", "missingBlockID");
        this.version = txJson.optInt("version", 0);
        this.txType = txJson.optInt("type", 0);
        // Amount and fee are read as longs in smallest units and default to zero.
        this.value = mCoinType.value(txJson.optLong("amount", 0));
        this.fee = mCoinType.value(txJson.optLong("fee", 0));
        if(txJson.has("sender")) {
            this.sender = (ArkAddress) mCoinType.newAddress(txJson.optString("sender"));
        }
        this.senderPubKey = txJson.optString("senderPublicKey", "missingSenderPubKey");
        // A present senderPublicKey overrides any sender field, deriving the address from the
        // hex-decoded key.
        if(!senderPubKey.equals("missingSenderPubKey")) {
            this.sender = new ArkAddress(mCoinType, Hex.decode(senderPubKey));
        }
        // recipient is preferred; recipientId is used only when recipient is absent, and with
        // neither the previous recipient stays.
        if(txJson.has("recipient")) {
            this.recipient = (ArkAddress) mCoinType.newAddress(txJson.optString("recipient"));
        }else if(txJson.has("recipientId")) {
            this.recipient = (ArkAddress) mCoinType.newAddress(txJson.optString("recipientId"));
        }
        this.signature = txJson.optString("signature", "missingSignature");
        this.vendorField = txJson.optString("vendorField", "emptyVendorField");
        // The timestamp must be an object with a unix field; a missing or non-object timestamp
        // sets 0.
        if(txJson.has("timestamp")) {
            JSONObject timestamp = txJson.optJSONObject("timestamp");
            if (timestamp != null)
                this.mTimestamp = timestamp.optLong("unix", 0);
            else
                this.mTimestamp = 0;
        }else{
            this.mTimestamp = 0;
        }
        this.mHeight = txJson.optLong("height", 0);  
    }

    @Override
    protected void saveToNitrite(WalletAccountNitriteMapper databaseHandler, Document document) {
        document.put(KEY_DB_RAW_TRANSACTION, txJson.toString());
    }

    @Override
    protected void readFromNitrite(WalletAccountNitriteMapper databaseHandler, Document document) {
        // On any parse error the failure is logged and reported, and the fields keep whatever they
        // held before.
        String txJsonString = document.get(KEY_DB_RAW_TRANSACTION, String.class);
        try {
            this.txJson = new JSONObject(txJsonString);
            fromJSON(txJson);
        } catch (Exception e) {
            log.error("error reading tx from nitrite {}", txJsonString, e);
            CrashReporter.getInstance().logException(e);
        }

    }

    @Override
    public Sha256Hash getHash() {
        // Sha256Hash.wrap decodes the id as hex and needs exactly 32 bytes, i.e. a 64-digit hex
        // id.
        return Sha256Hash.wrap(this.hash);
    }

    @Override
    public String getHashAsString() {
        return this.hash;
    }

    @Override
    public byte[] getHashBytes() {
        return Hex.decode(this.hash);
    }

    @Override
    public Value getValue() {
        // A null value counts as zero, and it is negated when the sender belongs to the account,
        // e.g. sending 5 gives -5.
        Value finalValue = value!=null ? value: mCoinType.zeroCoin();
        if(mAccount!=null && mAccount.isAddressMine(sender))
            return finalValue.negate();
        else return finalValue;
    }

    @Override
    @Nullable
    public Value getFee() {
        return fee;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        // Always a single output: the recipient with the unsigned value.
        return new ArrayList<CryptoTransaction.CryptoOutput>() {{
            add(new CryptoTransaction.CryptoOutput(recipient, value));
        }};
    }

    @Override
    public AbstractAddress getAddress() {
        // Returns the counterparty: the recipient for sends and the sender for receipts.
        if (isSend())
            return recipient;
        else
            return sender;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        return ImmutableList.of(new CryptoTransaction.CryptoOutput(getAddress(), value));
    }

    @Override
    public boolean isSend() {
        if(mAccount!=null)
            return mAccount.isAddressMine(sender);
        else
            return false;
    }

    @Override
    public boolean isInternal() {
        // Internal means sender and recipient are equal; if either is null it is not internal.
        if(sender!=null && recipient!=null) {
            return sender.equals(recipient);
        }else return false;
    }

    @Override
    public byte[] getRawTx() {
        return new byte[0];
    }

    public com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.builder.AbstractTransaction getOrigTx() {
        return tx;
    }

    public void setSignature(String sig) throws JSONException, AddressMalformedException {
        if(tx!=null) {
            tx.transaction.signature = sig;
            // The id is recomputed after the signature is set, and the JSON is rebuilt and parsed
            // again so hash and signature match the builder.
            tx.transaction.id = tx.transaction.computeId();
            txJson = new JSONObject(tx.transaction.toJson());
            fromJSON(txJson);
        }
    }

    public String getBlockId() {
        return blockHash;
    }

    @Override
    public void setAppearedAtChainHeight(long appearedAtChainHeight) {
        super.setAppearedAtChainHeight(appearedAtChainHeight);
        try {
            // The height is also written into txJson, so the saved JSON reloads with it through
            // fromJSON.
            txJson.put("height", appearedAtChainHeight);
        } catch (JSONException e) {
            log.error("error setting height for tx {}", hash);
        }
    }

    /**
     * Parses the builder again to pick up changes made to it directly; it does nothing for
     * server-parsed transactions.
     */
    public void refreshTx() throws JSONException, AddressMalformedException
    {
        if(tx!=null) {
            fromJSON(new JSONObject(this.tx.transaction.toJson()));
        }
    }
}
