/*
 * Wraps one NEM transaction for the wallet. It is built either from an outgoing Transaction object
 * or from incoming JSON that holds "transaction" and "meta" objects. The JSON path runs fromJson,
 * which reads the meta hash and height first and then the transaction body, going into the inner
 * transfer for multisig entries. readFromNitrite rebuilds the object from stored JSON through the
 * same path. The parsed amount, fee, addresses and mosaic quantities then feed the value, output
 * and display methods.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.NemMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.nem.Transaction;
import com.evrevia.core.coins.nem.TransferTransaction;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionConfidence;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NemTransaction extends AbstractTransaction<NemWallet> {

    /**
     * Document key under which only the raw JSON is stored; every other field is rebuilt by
     * parsing it on read.
     */
    private static final String KEY_DB_RAW_TRANSACTION = "txJson";

    private static final Logger log = LoggerFactory.getLogger(NemTransaction.class);

    /**
     * Set only by fromJson, so it stays null for transactions built by the sending constructor.
     */
    @Nullable
    private JSONObject tx;
    private JSONObject meta;

    /**
     * Raw amount field; for mosaic transfers it acts as a multiplier, with 1,000,000 meaning one
     * unit of each mosaic quantity.
     */
    Value amount;
    private Value fee;
    protected NemAddress sender;
    private NemAddress recipient;
    private long mTimestamp;
    private Sha256Hash hash;
    private Integer txType;
    private JSONObject originalTxJson;

    /**
     * Non-null only for outgoing transactions; getSource, getRawTx, sign and setMessage all depend
     * on it.
     */
    private Transaction originalTx;

    /**
     * Maps each mosaic id to its raw quantity; the receiving path starts with an empty map and
     * fills it during parsing.
     */
    protected HashMap<NemMosaicId, Long> mosaicTransfers;

    private NemTxMessage message;

    // sending constructor
    public NemTransaction(NemWallet account, CoinType type, Transaction t) {
        // Copies fee, type and hash straight from the outgoing Transaction; amount, recipient,
        // mosaics and message are set only when it is a TransferTransaction.
        this.mAccount = account;
        this.mCoinType = type;
        mosaicTransfers = new HashMap<>();
        originalTx = t;

        fee = type.value(t.getFee().longValue());
        txType = t.getTxType();
        hash = Sha256Hash.wrap(t.getHashAsString());
        try {
            // If an address cannot be built, the exception is swallowed and construction finishes
            // with the remaining fields unset.
            sender = new NemAddress(type, t.getSigner());
            if (t instanceof TransferTransaction) {
                amount = type.value(((TransferTransaction) t).getAmount().longValue());
                recipient = new NemAddress(type, ((TransferTransaction) t).getRecipient());
                mosaicTransfers = ((TransferTransaction) t).getMosaics();
                message = ((TransferTransaction) t).getMessage();
            }
        } catch (AddressMalformedException exception) {
            // this shouldnt happen.
        }
    }

    // receiving constructor
    public NemTransaction(NemWallet account, CoinType type, JSONObject txJson) throws JSONException, AddressMalformedException {
        this.mAccount = account;
        this.mCoinType = type;
        mosaicTransfers = new HashMap<>();
        this.originalTxJson = txJson;

        // Throws if the JSON has no "transaction" or "meta" object, or if a required field is
        // missing.
        fromJson(txJson);

        // A hash can come from the meta or be computed from a transfer body; any other type with
        // no meta hash ends up here.
        if (hash == null) {
            throw new JSONException("hash not found for tx");
        }
    }

    private void fromJson(JSONObject txJson) throws JSONException, AddressMalformedException {
        tx = txJson.getJSONObject("transaction");
        meta = txJson.getJSONObject("meta");
        // The meta is parsed before the body so that its hash is already set, and the transfer
        // parser computes a hash only when none was found.
        parseJSONMeta(meta);
        parseJSONTransaction(tx);
    }

    private void parseJSONMeta(JSONObject meta) throws JSONException {
        if (meta.has("hash")) {
            hash = Sha256Hash.wrap(meta.getJSONObject("hash").getString("data"));
        }
        if (meta.has("height")) {
            // mHeight is left unchanged when the meta has no height.
            mHeight = meta.getInt("height");
        }
    }

    private void parseJSONTransaction(JSONObject tx) throws JSONException, AddressMalformedException {
        mTimestamp = tx.getLong("timeStamp");
        // required fields, read only to reject malformed transactions
        tx.getString("signature");
        fee = mCoinType.value(tx.getLong("fee"));
        Integer txtype = tx.getInt("type");
        tx.getInt("version");
        String signer = tx.getString("signer");
        // The signer is hex-decoded into an address; a multisig entry later replaces this sender
        // with the inner signer.
        sender = new NemAddress(mCoinType, Hex.decode(signer));
        // Defaults to zero so that types other than transfer and multisig report no amount.
        amount = mCoinType.zeroCoin();
        txType = txtype;

        if (txtype == 257) { // transfer
            parseJSONTransferTransaction(tx);
        } else if (txtype == 4100) { // multisig
            parseJSONMultiSigTransaction(tx);
        }
    }

    private void parseJSONMultiSigTransaction(JSONObject tx) throws JSONException, AddressMalformedException {
        // The inner transfer supplies the amount, recipient, message and mosaics, and then its
        // signer and fee override those of the outer wrapper.
        JSONObject otherTrans = tx.getJSONObject("otherTrans");
        parseJSONTransferTransaction(otherTrans);
        String signer = otherTrans.getString("signer");
        sender = new NemAddress(mCoinType, Hex.decode(signer));
        fee = mCoinType.value(otherTrans.getLong("fee"));
    }

    private void parseJSONTransferTransaction(JSONObject tx) throws JSONException, AddressMalformedException {
        amount = mCoinType.value(tx.getLong("amount"));

        if (tx.has("message")) {
            // An empty message object is skipped, so message stays null.
            if (tx.getJSONObject("message").length() > 0) {
                message = NemTxMessage.fromJSON(tx.getJSONObject("message"));
            }
        }

        recipient = new NemAddress(mCoinType, tx.getString("recipient"));


        if (tx.has("mosaics")) {
            JSONArray mosaics = tx.getJSONArray("mosaics");
            for (int i = 0; i < mosaics.length(); i++) {
                NemMosaicId mosaicId = new NemMosaicId(mosaics.getJSONObject(i).getJSONObject("mosaicId"));
                Long quantity = mosaics.getJSONObject(i).getLong("quantity");
                // A repeated mosaic id keeps only the last quantity read.
                mosaicTransfers.put(mosaicId, quantity);
            }
        }

        if (hash == null) {
            // Rebuilds a TransferTransaction from the body only to compute its hash; for multisig
            // this is the inner transfer's hash.
            Transaction origTx = new TransferTransaction(tx);
            hash = Sha256Hash.wrap(origTx.getHashAsString());
        }
    }

    @Override
    public Sha256Hash getHash() {
        return hash;
    }

    @Override
    public String getHashAsString() {
        // Throws if hash is null, which can happen after a failed readFromNitrite.
        return hash.toString();
    }

    @Override
    public byte[] getHashBytes() {
        return hash.getBytes();
    }

    @Override
    public TransactionConfidence.Source getSource() {
        // Outgoing transactions are the only ones that keep originalTx, so their presence marks
        // the source as SELF.
        if (originalTx == null) {
            return TransactionConfidence.Source.NETWORK;
        } else {
            return TransactionConfidence.Source.SELF;
        }
    }

    /**
     * Returns the timestamp of the transaction as a number of seconds since the epoch.
     */
    @Override
    public long getTimestamp() {
        // mTimestamp is a seconds offset from NemMain.EPOCH_TIME, which is in milliseconds; for
        // example, an EPOCH_TIME of 1,000,000 ms and a stamp of 5 give (1,000,000 + 5,000) / 1000
        // = 1005 seconds.
        return (NemMain.EPOCH_TIME + (mTimestamp * 1000)) / 1000;
    }

    @Override
    public Value getValue() {
        if (mAccount != null) {
            Value v = getXemValue(mAccount);
            // Spending is shown as negative and includes the fee: amount 5 with fee 1 from an
            // owned sender gives -6.
            if (mAccount.isAddressMine(sender)) {
                v = v.negate();
                if (fee != null) {
                    v = v.subtract(fee);
                }
            }

            return v;
        } else {
            return mCoinType.zeroCoin();
        }
    }

    public Value getXemValue(WalletAccount wallet) {
        if (mosaicTransfers.size() == 0) {
            return amount;
        }

        for (NemMosaicId mosaicId : mosaicTransfers.keySet()) {
            // Matches against the wallet's default mosaic, so the wallet must be a NemWallet. For
            // example, amount 1,000,000 and quantity 2,500,000 give 1,000,000 × 2,500,000 /
            // 1,000,000 = 2,500,000.
            if (mosaicId.equals(((NemWallet)wallet).defaultMosaicId)) {
                return amount.multiply(mosaicTransfers.get(mosaicId)).divide(1000000L);
            }
        }
        // Mosaic transfers that do not include the default mosaic count as zero XEM.
        return wallet.getCoinType().zeroCoin();
    }

    public Value getXemValue() {
        if (mosaicTransfers.size() == 0) {
            return amount;
        }

        for (NemMosaicId mosaicId : mosaicTransfers.keySet()) {
            // Same scaling as the wallet overload, but the target mosaic comes from this
            // transaction's own coin type.
            if (mosaicId.equals(NemMosaicId.fromCoinType(mCoinType))) {
                return amount.multiply(mosaicTransfers.get(mosaicId)).divide(1000000L);
            }
        }
        return mCoinType.zeroCoin();
    }

    @Override
    @Nullable
    public Value getFee() {
        return fee;
    }

    @Nullable
    @Override
    public TxMessage getMessage() {
        return message;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        ImmutableList.Builder<CryptoTransaction.CryptoOutput> builder = new ImmutableList.Builder<>();
        // Non-transfer transactions have no recipient, so they yield an empty list.
        if (recipient == null)
            return builder.build();
        builder.add(new CryptoTransaction.CryptoOutput(recipient, getXemValue()));
        return builder.build();
    }

    @Override
    public AbstractAddress getAddress() {
        // isSend depends on getValue, so the shown counterparty changes with ownership of the
        // sender.
        if (isSend()) {
            return recipient;
        } else {
            return sender;
        }
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        return ImmutableList.of(new CryptoTransaction.CryptoOutput(getAddress(), getXemValue()));
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSubTypeCryptoOutputs() {
        ImmutableList.Builder<CryptoTransaction.CryptoOutput> builder = new ImmutableList.Builder<>();
        for (NemMosaicId nemMosaicId : mosaicTransfers.keySet()) {
            // Only mosaics with a registered coin type and a levy paid in "nem.xem" produce an
            // output; all others are skipped.
            if (CoinID.hasCoinType(nemMosaicId.getCoinTypeId(mCoinType))) {
                Mosaic mosaic = (Mosaic) CoinID.typeFromId(nemMosaicId.getCoinTypeId(mCoinType));
                if (mosaic.getLevy() != null) {
                    Long levyFee = mosaic.getLevy().getFee(mosaicTransfers.get(nemMosaicId));

                    if (mosaic.getLevy().getMosaicId().getCoinTypeId().equals("nem.xem")) {
                        try {
                            NemAddress levyAddress = new NemAddress(mCoinType, mosaic.getLevy().getRecipient());
                            // The quantity is looked up by the mosaic's own id and scaled like a
                            // transfer: quantity × amount / 1,000,000, with levyFee attached in
                            // the main coin.
                            Value value = mosaic.value(mosaicTransfers.get(mosaic.getMosaicId())).multiply(amount.getBigInt()).divide(1000000L);
                            builder.add(new CryptoTransaction.CryptoOutput(levyAddress, value, mCoinType.value(levyFee)));
                        } catch (AddressMalformedException exception) {
                            // don't add it.
                        }
                    }

                }
            }
        }
        return builder.build();
    }

    @Override
    public boolean isSend() {
        if (mAccount != null) {
            // Negative only when the wallet owns the sender, because getValue negates only in that
            // case.
            return getValue().signum() < 0;
        } else {
            // With no account to compare against, the transaction is treated as sent.
            return true;
        }
    }

    @Override
    public boolean isInternal() {
        // True only when the sender and recipient are the same address.
        return sender.equals(recipient);
    }

    @Override
    public byte[] getRawTx() {
        // Received transactions have no serialized form, so they return an empty array.
        return (originalTx != null ? originalTx.toBytes(true) : new byte[0]);
    }

    @Override
    public List<LinkedHashMap<String, String>> getExtras() {
        // Builds one display map per mosaic, each with a transfer line and an optional levy line.
        ArrayList<LinkedHashMap<String, String>> extras = new ArrayList<>();

        if (hasMosaicTransfers()) {
            for (NemMosaicId mosaicId : mosaicTransfers.keySet()) {
                LinkedHashMap<String, String> extra = new LinkedHashMap<>();
                CoinType subType = mCoinType.getSubType(mosaicId.getCoinTypeId(mCoinType));

                if (subType != null) {
                    Mosaic mosaic = (Mosaic) CoinID.typeFromId(mosaicId.getCoinTypeId(mCoinType));
                    // Uses the same quantity × amount / 1,000,000 scaling as the sub-type outputs.
                    extra.put("Mosaic Transfer", subType.value(mosaicTransfers.get(mosaicId)).multiply(amount.getBigInt()).divide(1000000L).toFriendlyString());
                    if (mosaic.getLevy() != null) {
                        Long levyFee = mosaic.getLevy().getFee(mosaicTransfers.get(mosaicId));
                        NemMosaicId levyMosaicId = mosaic.getLevy().getMosaicId();

                        try {
                            NemAddress levyAddress = new NemAddress(mCoinType, mosaic.getLevy().getRecipient());

                            String fee;
                            // The levy fee is formatted in the main coin for nem:xem, in a
                            // registered mosaic type if there is one, and otherwise as a raw
                            // number.
                            if (levyMosaicId.getNamespaceId().equalsIgnoreCase("nem") && levyMosaicId.getName().equalsIgnoreCase("xem")) {
                                fee = mCoinType.value(levyFee).toFriendlyString();
                            } else if (CoinID.hasCoinType(levyMosaicId.getCoinTypeId(mCoinType))) {
                                CoinType levyType = CoinID.typeFromId(levyMosaicId.getCoinTypeId(mCoinType));
                                fee = levyType.value(levyFee).toFriendlyString();
                            } else {
                                fee = levyFee.toString();
                            }

                            extra.put("Levy fee", fee + " to " + levyAddress.toString());
                        } catch (AddressMalformedException exception) {
                            // don't show it.
                        }
                    }
                } else {
                    // Mosaics without a known sub-type are shown as the raw id and quantity.
                    extra.put("Mosaic Transfer (Raw)", mosaicId.toString() + "\n" + mosaicTransfers.get(mosaicId));
                }
                extras.add(extra);
            }
        }

        return extras;
    }

    public boolean hasMosaicTransfers() {
        return (mosaicTransfers != null && mosaicTransfers.size() > 0);
    }

    public boolean hasMosaicTransfers(Mosaic mosaic) {
        // Checks membership by the mosaic's id, which relies on NemMosaicId equality.
        return (mosaicTransfers != null && mosaicTransfers.containsKey(mosaic.getMosaicId()));
    }

    public void sign(AccountEd25519FamilyKey keys) {
        // Requires a transaction built by the sending constructor, because originalTx is otherwise
        // null.
        originalTx.sign(keys);
    }

    public Transaction getTransaction() {
        return originalTx;
    }

    public JSONObject getOriginalTxJson() {
        return originalTxJson;
    }

    public Integer getTxType() {
        return txType;
    }

    public void setMessage(TxMessage txMessage) {
        // Only a wrapped outgoing transfer receives the message; received transactions are left as
        // they are.
        if (originalTx != null && originalTx instanceof TransferTransaction) {
            ((TransferTransaction) originalTx).setMessage(txMessage);
        }
    }

    @Override
    public void saveToNitrite(WalletAccountNitriteMapper mapper, Document document) {
        // Needs originalTxJson, which only the receiving constructor or readFromNitrite sets.
        document.put(KEY_DB_RAW_TRANSACTION, originalTxJson.toString());
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        try {
            // Starts with a fresh map so that mosaics from earlier parsing do not carry over into
            // the re-parse.
            mosaicTransfers = new HashMap<>();
            JSONObject txJson = new JSONObject(document.get(KEY_DB_RAW_TRANSACTION, String.class));
            this.originalTxJson = txJson;
            fromJson(txJson);
        } catch (JSONException | AddressMalformedException exception) {
            // A parse failure is only logged, so the object keeps whatever fields were set before
            // the error.
            log.info("error reading nem transaction from db", exception);
        }
    }
}
