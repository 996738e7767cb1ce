/*
 * Plain holder that pairs a transaction hash with a set of integers and a flag; the one-argument
 * constructor leaves the set null and the flag false.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.util.Set;

public class TxWithStatusOut {
    public String txHash;
    public Set<Integer> unspent;
    public boolean minerTx;

    public TxWithStatusOut(String txHash, Set<Integer> unspent, boolean minerTx) {
        this.txHash = txHash;
        this.unspent = unspent;
        this.minerTx = minerTx;
    }

    public TxWithStatusOut(String txHash) {
        this.txHash = txHash;
        this.unspent = null;
        this.minerTx = false;
    }
}
