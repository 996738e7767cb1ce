package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.messages.GenericBitTxMessage;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.script.Script;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;

/**
 * The account's view of a bitcoinj Transaction. Value = own outputs - own spent inputs (the outputs they spend are
 * taken from the connected input or the account's stored transactions); outputs without an address (OP_RETURN)
 * are skipped. Persisted in Nitrite as raw hex, height, timestamp and the message bytes.
 */
public class BitTransaction extends AbstractTransaction<BitcoinBaseWallet> {
    private static final String KEY_DB_RAW = "raw";
    private static final String KEY_DB_HEIGHT = "height";
    private static final String KEY_DB_TIME = "time";
    private static final String KEY_DB_EXTRA = "extra";

    private Transaction mTx;
    @Nullable private byte[] mExtraBytes;

    /** For Nitrite. */
    public BitTransaction() {
    }

    /** account may be null (a transaction not yet in an account); it is a BitcoinBaseWallet otherwise. */
    public BitTransaction(@Nullable WalletAccount account, Transaction tx) {
        // A non-null account of another kind throws ClassCastException here.
        mAccount = (BitcoinBaseWallet) account;
        // The tx's params must be a CoinType; the coin type is taken from them.
        mCoinType = (CoinType) tx.getParams();
        mTx = tx;
    }

    public BitTransaction(BitTransaction other) {
        mAccount = other.mAccount;
        mCoinType = other.mCoinType;
        // The copy shares the same bitcoinj Transaction object, not a copy of it.
        mTx = other.mTx;
        mExtraBytes = other.mExtraBytes;
        mHeight = other.mHeight;
        mTimestamp = other.mTimestamp;
        mDepthInBlocks = other.mDepthInBlocks;
        mIsUnknown = other.mIsUnknown;
    }

    public Transaction getRawTransaction() {
        return mTx;
    }

    public List<TransactionInput> getInputs() {
        return mTx.getInputs();
    }

    public List<TransactionOutput> getOutputs() {
        return mTx.getOutputs();
    }

    public TransactionOutput getOutput(int index) {
        return mTx.getOutput(index);
    }

    /** Message bytes kept beside the bitcoinj tx (GenericBitTxMessage), not in the wire format. */
    @Nullable
    public byte[] getExtraBytes() {
        return mExtraBytes;
    }

    public void setExtraBytes(@Nullable byte[] extraBytes) {
        mExtraBytes = extraBytes;
    }

    /** The address an output pays to, null for scripts without one (OP_RETURN, bare multisig, P2PK). */
    @Nullable
    public static BitAddress addressOf(CoinType type, Script script) {
        Script.ScriptType scriptType = script.getScriptType();
        // && binds tighter than ||: P2PKH and P2SH always give an address, P2WPKH and P2WSH only
        // for a SegWit coin.
        if (scriptType == Script.ScriptType.P2PKH || scriptType == Script.ScriptType.P2SH
                || (scriptType == Script.ScriptType.P2WPKH || scriptType == Script.ScriptType.P2WSH) && type.isSegWit()) {
            return BitAddress.from(type, script);
        }
        return null;
    }

    private boolean isMine(@Nullable TransactionOutput output) {
        // Without an account nothing is ours, so the value is 0 and every output counts as sent to
        // others.
        if (output == null || mAccount == null) return false;
        BitAddress address = addressOf(mCoinType, output.getScriptPubKey());
        return address != null && mAccount.isAddressMine(address);
    }

    /** The output an input spends: the connected one, else from the account's transactions; null if unknown. */
    @Nullable
    private TransactionOutput spentOutput(TransactionInput input) {
        if (input.getConnectedOutput() != null) {
            return input.getConnectedOutput();
        }
        // A coinbase input spends no output, so it is never counted as spent.
        if (mAccount == null || input.isCoinBase()) return null;
        TransactionOutPoint outPoint = input.getOutpoint();
        BitTransaction previous = mAccount.getTransaction(outPoint.getHash().toString());
        // An outpoint past the stored tx's outputs is treated as unknown, not as an error.
        if (previous == null || outPoint.getIndex() >= previous.getOutputs().size()) return null;
        return previous.getOutput((int) outPoint.getIndex());
    }

    private Value sum(List<TransactionOutput> outputs) {
        long units = 0;
        for (TransactionOutput output : outputs) {
            // Summed as a long in the coin's smallest unit.
            units += output.getValue().value;
        }
        return mCoinType.value(units);
    }

    @Override
    public Sha256Hash getHash() {
        return mTx.getTxId();
    }

    @Override
    public String getHashAsString() {
        return getHash().toString();
    }

    @Override
    public byte[] getHashBytes() {
        return getHash().getBytes();
    }

    @Override
    public Value getValue() {
        List<TransactionOutput> received = new ArrayList<>();
        for (TransactionOutput output : getOutputs()) {
            if (isMine(output)) received.add(output);
        }
        List<TransactionOutput> spent = new ArrayList<>();
        for (TransactionInput input : getInputs()) {
            TransactionOutput output = spentOutput(input);
            if (isMine(output)) spent.add(output);
        }
        // Received 3000 while spending own outputs of 5000 gives -2000.
        return sum(received).subtract(sum(spent));
    }

    /** Null when an input's previous output is unknown. */
    @Override
    @Nullable
    public Value getFee() {
        // A coinbase pays no fee, though its outputs exceed its (empty) inputs.
        if (isGenerated()) return mCoinType.zeroCoin();
        List<TransactionOutput> spent = new ArrayList<>();
        for (TransactionInput input : getInputs()) {
            TransactionOutput output = spentOutput(input);
            // One unknown spent output makes the whole fee unknown; a partial sum would be wrong.
            if (output == null) return null;
            spent.add(output);
        }
        // All outputs are subtracted, ours and address-less ones included.
        return sum(spent).subtract(sum(getOutputs()));
    }

    @Override
    @Nullable
    public TxMessage getMessage() {
        // The extra bytes are read as UTF-8 text.
        return mExtraBytes == null ? null : new GenericBitTxMessage(new String(mExtraBytes, StandardCharsets.UTF_8));
    }

    /** The outputs paying to others (all of them without an account). */
    @Override
    public List<CryptoOutput> getSentTo() {
        List<CryptoOutput> outputs = new ArrayList<>();
        for (TransactionOutput output : getOutputs()) {
            BitAddress address = addressOf(mCoinType, output.getScriptPubKey());
            if (address != null && !isMine(output)) {
                outputs.add(new CryptoOutput(address, mCoinType.value(output.getValue().value)));
            }
        }
        return outputs;
    }

    /** The other party of a send (the first output to others, or ours if all are ours); our address of a receive. */
    @Override
    @Nullable
    public AbstractAddress getAddress() {
        List<CryptoOutput> outputs = getCryptoOutputs();
        return outputs.isEmpty() ? null : outputs.get(0).getAddress();
    }

    /** A send's outputs to others (all outputs of an internal one); a receive's outputs to us. */
    @Override
    public List<CryptoOutput> getCryptoOutputs() {
        // An internal send falls through, so it shows its own outputs as the other party.
        if (isSend() && !isInternal()) {
            return getSentTo();
        }
        List<CryptoOutput> outputs = new ArrayList<>();
        for (TransactionOutput output : getOutputs()) {
            if (isMine(output)) {
                outputs.add(new CryptoOutput(addressOf(mCoinType, output.getScriptPubKey()),
                        mCoinType.value(output.getValue().value)));
            }
        }
        return outputs;
    }

    /** Spends one of the account's outputs (always true without an account). */
    @Override
    public boolean isSend() {
        // Without an account every transaction counts as a send.
        if (mAccount == null) return true;
        for (TransactionInput input : getInputs()) {
            if (isMine(spentOutput(input))) return true;
        }
        return false;
    }

    /** A send whose outputs with an address all go to the account. */
    @Override
    public boolean isInternal() {
        if (mAccount == null || !isSend()) return false;
        for (TransactionOutput output : getOutputs()) {
            // Outputs without an address, such as OP_RETURN, do not make a send external.
            if (addressOf(mCoinType, output.getScriptPubKey()) != null && !isMine(output)) return false;
        }
        return true;
    }

    @Override
    public boolean isGenerated() {
        return mTx.isCoinBase();
    }

    @Override
    public byte[] getRawTx() {
        return mTx.bitcoinSerialize();
    }

    @Override
    protected void saveToNitrite(WalletAccountNitriteMapper mapper, Document doc) {
        // The tx is stored serialized; depth and the unknown flag are not stored.
        doc.put(KEY_DB_RAW, Hex.toHexString(getRawTx()));
        doc.put(KEY_DB_HEIGHT, mHeight);
        doc.put(KEY_DB_TIME, mTimestamp);
        if (mExtraBytes != null) {
            doc.put(KEY_DB_EXTRA, Hex.toHexString(mExtraBytes));
        }
    }

    @Override
    protected void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        // Parsing needs mCoinType already set, and of a BitFamily.
        mTx = ((BitFamily) mCoinType).parseTransaction(Hex.decode(document.get(KEY_DB_RAW, String.class)));
        mHeight = document.get(KEY_DB_HEIGHT, Long.class);
        mTimestamp = document.get(KEY_DB_TIME, Long.class);
        String extra = document.get(KEY_DB_EXTRA, String.class);
        // A missing extra key means no message.
        mExtraBytes = extra != null ? Hex.decode(extra) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BitTransaction)) return false;
        BitTransaction other = (BitTransaction) o;
        // Equal when the coin and txid match; hashCode uses the txid alone, which stays
        // consistent.
        return mCoinType.equals(other.mCoinType) && getHash().equals(other.getHash());
    }

    @Override
    public int hashCode() {
        return getHash().hashCode();
    }

    @Override
    public String toString() {
        return "BitTransaction{" + mCoinType + " " + getHashAsString() + " height " + mHeight + "}";
    }
}
