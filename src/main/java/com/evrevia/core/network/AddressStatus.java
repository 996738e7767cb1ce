package com.evrevia.core.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * An address and its Electrum status (a hash of its history; null when it has none). An account applies a new
 * status by fetching the history and the unspent outputs it stands for; once both are applied the status can be
 * committed.
 */
public class AddressStatus<A> {
    private final A mAddress;
    @Nullable private final String mStatus;
    private final List<HistoryTx> mHistoryTxs = new ArrayList<>();
    private final List<UnspentTx> mUnspentTxs = new ArrayList<>();
    private boolean mHistoryTxStateApplied;
    private boolean mUnspentTxStateApplied;

    public AddressStatus(A address, @Nullable String status) {
        mAddress = Objects.requireNonNull(address);
        mStatus = status;
    }

    public A getAddress() {
        return mAddress;
    }

    @Nullable
    public String getStatus() {
        return mStatus;
    }

    /**
     * The new list replaces the queued history rather than adding to it, and clears the applied
     * flag. A status therefore commits only after the latest queued list was applied.
     */
    public synchronized void queueHistoryTransactions(List<HistoryTx> txs) {
        mHistoryTxs.clear();
        mHistoryTxs.addAll(txs);
        mHistoryTxStateApplied = false;
    }

    public synchronized Collection<HistoryTx> getHistoryTxs() {
        // Returns a snapshot copy, so callers can iterate while another thread queues a new list.
        return Collections.unmodifiableList(new ArrayList<>(mHistoryTxs));
    }

    public synchronized boolean isHistoryTxStateApplied() {
        return mHistoryTxStateApplied;
    }

    public synchronized void setHistoryTxStateApplied(boolean applied) {
        mHistoryTxStateApplied = applied;
    }

    public synchronized void queueUnspentTransactions(List<UnspentTx> txs) {
        mUnspentTxs.clear();
        mUnspentTxs.addAll(txs);
        mUnspentTxStateApplied = false;
    }

    public synchronized Collection<UnspentTx> getUnspentTxs() {
        return Collections.unmodifiableList(new ArrayList<>(mUnspentTxs));
    }

    public synchronized boolean isUnspentTxStateApplied() {
        return mUnspentTxStateApplied;
    }

    public synchronized void setUnspentTxStateApplied(boolean applied) {
        mUnspentTxStateApplied = applied;
    }

    /** An address without history commits at once; otherwise its history and unspent outputs must be applied. */
    public synchronized boolean canCommitStatus() {
        // A null status means the address has no history, so there is nothing to fetch and apply.
        return mStatus == null || (mHistoryTxStateApplied && mUnspentTxStateApplied);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressStatus)) return false;
        AddressStatus<?> other = (AddressStatus<?>) o;
        // Equality and hash use only the address and status, never the queued lists or applied
        // flags. An applied and an unapplied object for the same status are equal.
        return mAddress.equals(other.mAddress) && Objects.equals(mStatus, other.mStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAddress, mStatus);
    }

    @Override
    public String toString() {
        return mAddress + ":" + mStatus;
    }
}
