package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.script.Script;

import static com.evrevia.core.Preconditions.checkNotNull;

/** A spendable output of the account: the output (with its parent tx), its height and coinbase flag. Equal by outpoint. */
public class UnspentOutput {
    private final TransactionOutput mOutput;
    private final TransactionOutPoint mOutPoint;
    private final long mAppearedAtChainHeight;
    private final boolean mIsGenerated;

    /** output must have its parent transaction set (hash and index come from it). */
    public UnspentOutput(TransactionOutput output, long appearedAtChainHeight, boolean isGenerated) {
        mOutput = output;
        // The outpoint is taken once, here. The output must already belong to a transaction, or
        // construction fails.
        mOutPoint = checkNotNull(output.getOutPointFor(), "The output has no parent transaction");
        mAppearedAtChainHeight = appearedAtChainHeight;
        mIsGenerated = isGenerated;
    }

    public TransactionOutput getOutput() {
        return mOutput;
    }

    public TransactionOutPoint getOutPoint() {
        return mOutPoint;
    }

    public Sha256Hash getTxHash() {
        return mOutPoint.getHash();
    }

    public long getIndex() {
        return mOutPoint.getIndex();
    }

    public Value getValue() {
        // The output's parameters must be a CoinType, or this cast throws.
        return ((CoinType) mOutput.getParams()).value(getValueLong());
    }

    public long getValueLong() {
        return mOutput.getValue().value;
    }

    public Script getScriptPubKey() {
        return mOutput.getScriptPubKey();
    }

    public long getAppearedAtChainHeight() {
        return mAppearedAtChainHeight;
    }

    public boolean isGenerated() {
        return mIsGenerated;
    }

    /** Stable key "txhash:index" (WalletConfig stores labels and do-not-spend under "output_" + it). */
    public String getUniqueId() {
        // Example: "<tx hash>:0" for the transaction's first output.
        return getTxHash() + ":" + getIndex();
    }

    @Override
    public boolean equals(Object o) {
        // Only the outpoint counts, so two instances differing in height or coinbase flag are
        // equal.
        return this == o || o instanceof UnspentOutput && mOutPoint.equals(((UnspentOutput) o).mOutPoint);
    }

    @Override
    public int hashCode() {
        return mOutPoint.hashCode();
    }

    @Override
    public String toString() {
        return getUniqueId() + " " + getValue();
    }
}
