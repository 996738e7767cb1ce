/*
 * Tracks a wallet's own transactions for a CryptoNote-style coin. processTx scans a transaction
 * with the wallet's view and spend keys to find the outputs paying the wallet and to collect its
 * key-image inputs, and addTx or restoreTx store the result as a TxInfo under a fresh integer
 * index. Four maps are kept in step: index to TxInfo, tx hash to index, key image to owned output,
 * and key image to spending input. Balances come from matching each stored input's key image
 * against owned outputs, so an output counts as spent once a transaction spending its key image is
 * stored. confirmTx sets the height; removeTx, retainTxs and reorg drop entries from all four
 * maps; serializeEncrypted and restoreTx save and rebuild a tx's inputs, outputs, payment id and
 * tx keys.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.coins.CoinType;
import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every instance method that touches the maps locks on this instance, and
 * TxInfo.deserializeEncrypted locks on the same object. Nested calls such as getAmountIn or
 * removeTx made from inside a locked block rely on Java monitors being reentrant.
 */
public class WalletTransactions {
    private static final Logger log = LoggerFactory.getLogger(WalletTransactions.class);
    /**
     * Height stored for a tx not yet seen in a block; confirmTx replaces it. reorg and
     * getSpendableOutputs skip such txs, and getUnlockedBalance counts none of their outputs.
     */
    static private int NONE = 0;

    /**
     * Owns every TxInfo, keyed by the index handed out by txInfoIdxGen; the same index is written
     * into each TxInput and TxOutput of that TxInfo.
     */
    private final Map<Integer, WalletTransactions.TxInfo> txs;
    /**
     * Static, so indices are unique across all instances in the process and are not reset by
     * reset(); the first index handed out is 1.
     */
    private static final AtomicInteger txInfoIdxGen = new AtomicInteger(1);

    // maps from key image to corresponding Output
    private final Map<Hash, TxOutput> keyImagesToOutput;
    /**
     * Maps the key image of each stored input to that input. An owned output whose key image
     * appears here is treated as spent by getSpendableOutputs, and a second stored input with the
     * same key image replaces the first entry.
     */
    private final Map<Hash, TxInput> keyImagesToInput;

    // maps from tx hash to its info in txs
    private final Map<Hash, Integer> txHashToTxInfoIdx;

    public WalletTransactions()
    {
        super();
        txs = new HashMap<>();
        txHashToTxInfoIdx = new HashMap<>();
        keyImagesToOutput = new  HashMap<>();
        keyImagesToInput = new  HashMap<>();
    }

    /**
     * Writes the index generator, the hash-to-index map with hashes as hex keys, and each TxInfo
     * under its index as a string key; the two key-image maps are not included.
     */
    public Json toJson() {
        synchronized (this) {
            Json jo = Json.object();

            jo.set("txInfoIdxGen", txInfoIdxGen);

            Json hashesJson = Json.object();
            for (Map.Entry<Hash, Integer> e: txHashToTxInfoIdx.entrySet()) {
                hashesJson.set(e.getKey().toHex(), e.getValue());
            }
            jo.set("txHashToTxInfoIdx", hashesJson);

            Json txsJson = Json.object();
            for (Map.Entry<Integer, WalletTransactions.TxInfo> e: txs.entrySet()) {
                txsJson.set(e.getKey().toString(), e.getValue().toJson());
            }
            jo.set("txs", txsJson);

            return jo;
        }
    }

    public boolean hasTx(Hash txHash)
    {
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            return txInfoIdx != null;
        }
    }

    /**
     * Adds a new tx or, for a known hash, tries to fill in missing output key images. Returns true
     * when a new TxInfo was stored or at least one key image was filled, and false otherwise.
     * kiwis supply key images only when keys are encrypted, because processTx computes them itself
     * otherwise.
     */
    public boolean addTx(Hash txHash, Transaction tx, TxSecretKeys txKeys, List<KeyImageWithIdx> kiwis, CnFamilyKey keys)
    {
        synchronized (this) {

            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx == null) {

                // processTx sets tx, outputs, inputs, unlock_time and paymentId; the lines below
                // complete the record, with height left at NONE until confirmTx.
                WalletTransactions.TxInfo txi = processTx(tx, kiwis, keys);

                txi.txHash = txHash;
                txi.height = NONE;
                txi.fee = tx.getFee();
                txi.idx = 0;
                txi.txKeys = txKeys;

                // Create unique reference to TxInfo
                txInfoIdx = txInfoIdxGen.getAndIncrement();
                txi.amountOut = 0;
                // Stamps each output with the index and sums the amounts. Outputs with a known key
                // image are registered so that inputs of other stored txs can match them in
                // getAmountIn.
                for (TxOutput to: txi.outputs) {
                    to.txInfoIdx = txInfoIdx;
                    txi.amountOut += to.amount;

                    if (to.keyImage != null)
                        keyImagesToOutput.put(to.keyImage, to);
                }
                // Every input is registered by its key image, which marks the matching owned
                // output as spent in getSpendableOutputs.
                for (TxInput ti: txi.inputs) {
                    ti.txInfoIdx = txInfoIdx;
                    keyImagesToInput.put(ti.keyImage, ti);
                }

                // The index and hash maps are written last, after outputs and inputs already point
                // at txInfoIdx.
                txs.put(txInfoIdx, txi);
                txHashToTxInfoIdx.put(txHash, txInfoIdx);
                return true;
            } else {
                // We already have this tx, try to fill in unknown key images
                boolean updated = false;
                TxInfo txi = txs.get(txInfoIdx);
                // A hash mapped to an index with no TxInfo is reported as unchanged.
                if (txi == null) return false;

                boolean unknownKi = false;
                for (TxOutput to: txi.outputs)
                    if (to.keyImage == null) {
                        unknownKi = true;
                        break;
                    }

                // Rescanning helps only with unencrypted keys, because processTx derives key
                // images only in that case; with null kiwis nothing else could supply them.
                if (unknownKi && !keys.isEncrypted()) {
                    WalletTransactions.TxInfo rescannedTx = processTx(tx, null, keys);

                    // A size mismatch is only logged. The loop below pairs outputs by position up
                    // to the shorter list; for example, 3 stored and 2 rescanned outputs compare
                    // positions 0 and 1 only.
                    if (txi.outputs.size() != rescannedTx.outputs.size()) {
                        log.error(String.format("rescanned output size (%d) do not match original output size (%d), txHash: %s",
                                rescannedTx.outputs.size(), txi.outputs.size(), txHash.toHex()));
                    }

                    for (int i = 0; i < txi.outputs.size() && i < rescannedTx.outputs.size(); i++) {
                        TxOutput to = txi.outputs.get(i);
                        if (to.keyImage == null) {
                            TxOutput rescanned = rescannedTx.outputs.get(i);

                            // A positional pair is used only if outIdx and amount agree, so a key
                            // image is never attached to a different output.
                            if (to.outIdx != rescanned.outIdx || to.amount != rescanned.amount) {
                                log.error(String.format("rescanned outputs not match original outputs, txHash: %s, i: %d, outIdx: %d/%d, amount: %d/%d",
                                        txHash.toHex(), i, rescanned.outIdx, to.outIdx, rescanned.amount, to.amount));
                                continue;
                            }

                            if (rescanned.keyImage != null) {
                                to.keyImage = rescanned.keyImage;
                                keyImagesToOutput.put(to.keyImage, to);
                                updated = true;
                            }
                        }
                    }
                }
                return updated;
            }
        }
    }

    /**
     * Rebuilds a tx from stored data: insouts is the string produced by TxInfo.serializeEncrypted,
     * while height, idx and the tx come from the caller. Returns false without changes if the hash
     * is already present.
     */
    public boolean restoreTx(Hash txHash, Transaction tx, int height, int idx, String insouts)
    {
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);

            if (txInfoIdx == null) {
                TxInfo res = new TxInfo();
                res.tx = tx;
                res.txHash = txHash;
                res.height = height;
                res.fee = tx.getFee();
                res.idx = idx;
                res.unlock_time = tx.unlock_time;

                // Create unique reference to TxInfo
                txInfoIdx = txInfoIdxGen.getAndIncrement();

                // Parses ins, outs, pid and tx_keys from insouts, recomputes amountOut and
                // registers the key images in this instance's maps, taking the same lock already
                // held here.
                res.deserializeEncrypted(this, txInfoIdx, insouts);

                txs.put(txInfoIdx, res);
                txHashToTxInfoIdx.put(txHash, txInfoIdx);
                return true;
            }
            return false;
        }
    }

    /**
     * Collects outIdx and key-image bytes for each output whose key image is known, in output
     * order; outputs without one are left out.
     */
    public static List<KeyImageWithIdx> getTxKeyImages(List<TxOutput> outputs)
    {
        List<KeyImageWithIdx> res = new ArrayList<>();
        for (TxOutput to: outputs) {
            if (to.keyImage != null) {
                KeyImageWithIdx kiwi = new KeyImageWithIdx();
                kiwi.idx = to.outIdx;
                kiwi.keyImage = to.keyImage.get();
                res.add(kiwi);
            }
        }
        return res;
    }

    // kiwis can be null
    public List<KeyImageWithIdx> getNewTxKeyImages(Hash txHash, List<KeyImageWithIdx> kiwis)
    {
        // Returns the known output key images of txHash that kiwis does not already hold with the
        // same idx. With kiwis null every known key image is returned, and an unknown hash gives
        // an empty list. Example: stored outputs 0 and 2 both have key images and kiwis holds only
        // idx 0's, so the result holds idx 2.
        List<KeyImageWithIdx> res = new ArrayList<>();
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                for (TxOutput to: txi.outputs) {
                    if (to.keyImage != null) {

                        if (kiwis == null) {
                            KeyImageWithIdx kiwi = new KeyImageWithIdx();
                            kiwi.idx = to.outIdx;
                            kiwi.keyImage = to.keyImage.get();
                            res.add(kiwi);
                            continue;
                        }

                        boolean found = false;

                        for (KeyImageWithIdx kiwi: kiwis) {
                            if (to.outIdx == kiwi.idx && to.keyImage.equals(kiwi.keyImage)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            KeyImageWithIdx kiwi = new KeyImageWithIdx();
                            kiwi.idx = to.outIdx;
                            kiwi.keyImage = to.keyImage.get();
                            res.add(kiwi);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns null when the object has no tx_keys member.
     */
    public static TxSecretKeys txSecretKeysFromJson(Json jo)
    {
        TxSecretKeys txKeys = null;
        if (jo.has("tx_keys"))
            txKeys = TxSecretKeys.fromJson(jo.at("tx_keys"));
        return txKeys;
    }

    /**
     * Returns null both for an unknown hash and for a tx with no keys recorded.
     */
    public TxSecretKeys getTxKeys(Hash txHash)
    {
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo ti = txs.get(txInfoIdx);
                return ti.txKeys;
            }
        }
        return null;
    }

    /**
     * Keeps the larger set of tx keys. Returns true only when the stored set is kept over a
     * smaller or null argument; replacement, equal sizes, first assignment and an unknown hash all
     * return false. Example: with 2 stored keys, an argument of 3 replaces them and returns false,
     * and an argument of 1 returns true.
     */
    public boolean checkUpdateTxKeys(Hash txHash, TxSecretKeys txKeys)
    {
        // Expect that we get maximum number of keys, and update.
        // It is acceptable if they are the same.
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo ti = txs.get(txInfoIdx);
                // With no stored keys, an empty or null argument stores an empty TxSecretKeys, so
                // later calls take the comparison branch.
                if (ti.txKeys == null) {
                    if (txKeys != null && txKeys.size() > 0)
                        ti.txKeys = txKeys;
                    else
                        ti.txKeys = new TxSecretKeys();
                } else {
                    if (txKeys == null)
                        return true;
                    else if (txKeys.size() > ti.txKeys.size())
                        ti.txKeys = txKeys;
                    else if (txKeys.size() < ti.txKeys.size())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for an unknown hash.
     */
    public String serializeEncrypted(Hash txHash)
    {
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo ti = txs.get(txInfoIdx);
                return ti.serializeEncrypted();
            }
        }
        return null;
    }

    // Return true if changed
    public boolean confirmTx(Hash txHash, int height, int idx)
    {
        // Reports a change only when the height differs. idx is overwritten either way, so a tx
        // whose block index changes at the same height returns false.
        boolean changed = false;
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                if (txi != null) {
                    if (txi.height != height)
                        changed = true;

                    txi.height = height;
                    txi.idx = idx;
                }
            }
        }
        return changed;
    }

    /**
     * Sums, over all txs whether confirmed or not, the outputs received minus the owned outputs
     * spent by their inputs. Example: tx A receives 10, and tx B spends A's output and receives 7
     * change, giving 10 + (7 − 10) = 7.
     */
    public long getBalance()
    {
        synchronized (this) {
            long balance = 0;
            for (Map.Entry<Integer, TxInfo> e : txs.entrySet()) {
                TxInfo txi = e.getValue();
                balance += txi.amountOut;
                balance -= getAmountIn(txi);
            }
            return balance;
        }
    }

    // get unlocked balance at specified block chain height
    public long getUnlockedBalance(CoinType type, long height)
    {
        // Counts a tx's outputs only once it is confirmed and unlocked at height, but subtracts
        // its spent inputs regardless of confirmation, so pending spends lower the figure at once.
        // Example: unlocked A with 10 and pending B spending A for 7 change give 10 + (0 − 10) =
        // 0.
        synchronized (this) {
            long unlockedBalance = 0;
            for (Map.Entry<Integer, TxInfo> e : txs.entrySet()) {
                TxInfo txi = e.getValue();
                if (txi.height > 0) {
                    // Unlock rules come from the tx and its confirmation height for the given coin
                    // type.
                    Transaction.UnlockInfo ui = txi.tx.getUnlockInfo(type, txi.height);
                    if (ui.isUnlocked(height))
                        unlockedBalance += txi.amountOut;
                }
                unlockedBalance -= getAmountIn(txi);
            }
            return unlockedBalance;
        }
    }

    // Total amount of outputs whose key images are unknown
    public long getUnknownSpent()
    {
        // Sums the amounts of outputs with no key image. These cannot be matched against inputs in
        // getAmountIn, so their spent status is unknown and they stay counted in getBalance.
        synchronized (this) {
            long res = 0;
            for (Map.Entry<Integer, TxInfo> e : txs.entrySet()) {
                TxInfo txi = e.getValue();

                for (TxOutput to : txi.outputs)
                    if (to.keyImage == null)
                        res += to.amount;
            }
            return res;
        }
    }

    public long getValue(Hash txHash)
    {
        synchronized (this) {
            long value = 0;
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                value += txi.amountOut;
                value -= getAmountIn(txi);
            }
            return value;
        }
    }

    public long getFee(Hash txHash)
    {
        synchronized (this) {
            long fee = 0;
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                fee = txi.tx.getFee();
            }
            return fee;
        }
    }

    public boolean hasUnknownKeyImages(Hash txHash)
    {
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                for (TxOutput to : txi.outputs)
                    if (to.keyImage == null) return true;
            }
            return false;
        }
    }

    /**
     * Lists confirmed txs that have at least one output lacking a key image. The hash is added
     * once per such output, so one tx can appear more than once.
     */
    public List<Hash> getTxsWithUnknownKeyImages()
    {
        List<Hash> res;
        synchronized (this) {
            res = new ArrayList<>();
            for (Map.Entry<Integer, TxInfo> e : txs.entrySet()) {
                TxInfo txi = e.getValue();
                if (txi.height > 0)
                    for (TxOutput to : txi.outputs)
                        if (to.keyImage == null)
                            res.add(txi.txHash);
            }
        }
        return res;
    }

    /**
     * Drops entries whose key image is null and keeps the order; a null list returns null.
     */
    public static List<KeyImageWithIdx> cleanKeyImageWithIdxs(List<KeyImageWithIdx> kiwis)
    {
        if (kiwis == null) return null;
        List<KeyImageWithIdx> res = new ArrayList<>();
        for (KeyImageWithIdx kiwi: kiwis) {
            if (kiwi.keyImage != null)
                res.add(kiwi);
        }
        return res;
    }

    // spendable tx and idxs
    // + ones that we dont have keyimages
    // return tx hash string to tx output IDs
    public HashMap<String, UnspentOutputDetails> getSpendableOutputs(CoinType type, long height)
    {
        // Maps tx hash hex to the sorted indices of outputs that are confirmed, unlocked at height
        // and not matched by any stored input's key image. Outputs without a key image are
        // included, because stored inputs always carry a key image and none can match null.
        HashMap<String, UnspentOutputDetails> unspent = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<Integer, TxInfo> e : txs.entrySet()) {
                TxInfo txi = e.getValue();
                if (txi.height != NONE) {
                    Transaction.UnlockInfo ui = txi.tx.getUnlockInfo(type, txi.height);
                    if (ui.isUnlocked(height)) {
                        Set<Integer> idxs = new TreeSet<>();
                        for (TxOutput to : txi.outputs) {
                            if (keyImagesToInput.containsKey(to.keyImage))
                                continue;
                            idxs.add(to.outIdx);
                        }
                        // A tx whose outputs are all spent is left out entirely.
                        if (idxs.size() > 0) {
                            UnspentOutputDetails uod = new UnspentOutputDetails();
                            uod.idxs = idxs;
                            // Marks a tx at index 0 of its block.
                            uod.minerTx = txi.idx == 0;
                            unspent.put(txi.txHash.toHex(), uod);
                        }
                    }
                }
            }
        }
        return unspent;
    }

    public String getStatus()
    {
        // Orders by height and then block index, both ascending, and then by hash bytes
        // descending. Distinct hashes never compare equal, so no tx is dropped by the TreeSet, and
        // unconfirmed txs at height 0 come first.
        SortedSet<WalletTransactions.TxInfo> sortedTxs = new TreeSet<>(new Comparator<WalletTransactions.TxInfo>() {
            @Override
            public int compare(WalletTransactions.TxInfo t1, WalletTransactions.TxInfo t2) {
                if (t2.height != t1.height)
                    return t1.height - t2.height;
                if (t2.idx != t1.idx)
                    return t1.idx - t2.idx;
                return UnsignedBytes.lexicographicalComparator().compare(t2.txHash.get(), t1.txHash.get());
            }
        });
        // Only the copy into the set happens under the lock; the hashing below works on that
        // snapshot.
        synchronized (this) {
            for (Map.Entry<Integer, TxInfo> e : txs.entrySet()) {
                sortedTxs.add(e.getValue());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (WalletTransactions.TxInfo txi: sortedTxs) {
            // Each entry adds hash hex, height and separators. Hashing the string gives a
            // fingerprint that changes whenever a tx is added, removed or moved to another height
            // or block position.
            sb.append(txi.txHash.toHex()).append(':').append(txi.height).append(':');
        }
        byte[] status = Crypto.cn_fast_hash(sb.toString().getBytes());
        return Utils.toHex(status);
    }

    // returns null if tx not found
    public Integer getTxHeight(Hash txHash)
    {
        // Returns null for an unknown hash and NONE for an unconfirmed tx.
        Integer res = null;
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                if (txi != null)
                    res = txi.height;
            }
        }
        return res;
    }

    public List<TxOutput> getTxOutputs(Hash txHash)
    {
        // Returns the TxInfo's own outputs list, so changes made by the caller affect this
        // wallet's data.
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                if (txi != null)
                    return txi.outputs;
            }
        }
        return null;
    }

    // removes particular transaction from wallet
    public boolean removeTx(Hash txHash)
    {
        // Drops the hash, the TxInfo and its key-image entries from all four maps, and returns
        // true whenever the hash was known. Removing a tx's inputs makes the outputs they spent
        // count as unspent again.
        boolean changed = false;
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                changed = true;
                txHashToTxInfoIdx.remove(txHash);
                TxInfo txi = txs.remove(txInfoIdx);
                if (txi != null) {
                    for (TxOutput to : txi.outputs) {
                        if (to.keyImage != null)
                            keyImagesToOutput.remove(to.keyImage);
                    }
                    for (TxInput ti : txi.inputs)
                        keyImagesToInput.remove(ti.keyImage);
                }
            }
        }
        return changed;
    }

    // clears wallet. removes all transactions inside wallet.
    public void reset()
    {
        // Empties all four maps; txInfoIdxGen keeps counting, so later indices differ from earlier
        // ones.
        synchronized (this) {
            txHashToTxInfoIdx.clear();
            keyImagesToOutput.clear();
            keyImagesToInput.clear();
            txs.clear();
        }
    }

    public byte[] getPaymentId(Hash txHash)
    {
        synchronized (this) {
            Integer txInfoIdx = txHashToTxInfoIdx.get(txHash);
            if (txInfoIdx != null) {
                TxInfo txi = txs.get(txInfoIdx);
                // Payment id found by processTx or restored from pid; null if there is none or the
                // hash is unknown.
                return txi.paymentId;
            }
        }
        return null;
    }

    // removes all transactions from wallet except those listed
    public Set<Hash> retainTxs(Set<Hash> keep)
    {
        Set<Hash> toRemove;
        synchronized (this) {
            // Copies the key set first, because removeTx below removes from txHashToTxInfoIdx
            // while the loop runs. Hashes in keep that the wallet does not hold are ignored.
            toRemove = new HashSet<>(txHashToTxInfoIdx.keySet());
            toRemove.removeAll(keep);
            for (Hash h: toRemove)
                removeTx(h);
        }
        return toRemove;
    }

    /// removes every confirmed transaction from wallet whose height is at or above the given height
    public Set<Hash> reorg(int height)
    {
        Set<Hash> toRemove;
        synchronized (this) {
            // Collects first and removes after the loop, because removeTx changes txs, which is
            // being iterated. Example: reorg(100) removes txs at heights 100 and 120 and keeps
            // those at 99 and the unconfirmed ones.
            toRemove = new HashSet<>();
            for (Map.Entry<Integer, TxInfo> e : txs.entrySet()) {
                TxInfo txi = e.getValue();
                if (txi.height == NONE) continue;
                if (txi.height < height) continue;
                toRemove.add(txi.txHash);
            }
            for (Hash h: toRemove)
                removeTx(h);
        }
        return toRemove;
    }

    /**
     * Sums the amounts of owned outputs whose key image equals one of txi's input key images;
     * inputs spending outputs not in this wallet add nothing.
     */
    private long getAmountIn(TxInfo txi)
    {
        synchronized (this) {
            long amountIn = 0;
            for (TxInput ti : txi.inputs) {
                TxOutput to = keyImagesToOutput.get(ti.keyImage);
                if (to != null) {
                    amountIn += to.amount;
                }
            }
            return amountIn;
        }
    }

    /**
     * Builds a TxInfo holding the outputs of tx that belong to keys and every key-image input of
     * tx. It touches no instance state and leaves txHash, height, idx, fee, amountOut and txKeys
     * unset.
     */
    public static TxInfo processTx(Transaction tx, List<KeyImageWithIdx> kiwis, CnFamilyKey keys)
    {
        WalletTransactions.TxInfo res = new WalletTransactions.TxInfo();

        res.tx = tx;
        res.outputs = new ArrayList<>();
        res.inputs = new ArrayList<>();

        // Get all public keys from the tx extra field

        List<PublicKey> pubKeys = TxExtraField.getPublicKeys(tx.extra);

        // With no tx public key in extra, returns at once with empty outputs and inputs, and
        // leaves unlock_time and paymentId unset.
        if (pubKeys.size() == 0)
            return res;

        // Removes duplicate keys and keeps their order.
        pubKeys = new ArrayList<>(new LinkedHashSet<>(pubKeys));

        // Holds the candidate outputs of the to-key type by their position in vout; other output
        // types are skipped but still counted in the position.
        Map<Integer, TxOutToKey> outs = new LinkedHashMap<>();
        int idx = 0;
        for (TxOut out : tx.vout) {
            if (out.target instanceof TxOutToKey) {
                TxOutToKey ot = (TxOutToKey) out.target;
                outs.put(idx, ot);
            }
            idx++;
        }

        // A short nonce payment id is kept as epid and decoded for a matching key below; a long
        // one is used as it is.
        TxExtraNonce nonce = (TxExtraNonce) TxExtraField.findByType(tx.extra, TxExtraNonce.class);
        byte[] epid = null;
        byte[] dpid = null;
        if (nonce != null) {
            if (nonce.isShort()) {
                epid = nonce.get_payment_id();
            } else {
                dpid = nonce.get_payment_id();
            }
        }
        for (PublicKey pubKey : pubKeys) {
            // Derivation shared by all outputs for this tx public key and the private view key; a
            // null result skips this public key.
            byte[] derivation = Crypto.generate_key_derivation(pubKey, keys.getSecretViewKey().getPrivateSecretKey());
            if (derivation == null) continue;

            Integer processedIdx = null;
            for (Map.Entry<Integer, TxOutToKey> e : outs.entrySet()) {
                idx = e.getKey();
                TxOutToKey otk = e.getValue();
                // Expected one-time key for position idx; a match means the output pays this
                // wallet.
                byte[] txout_pub_key = Crypto.derive_public_key(derivation, idx, keys.getSecretSpendKey().getPublicSecretKey());

                if (otk.key.equals(txout_pub_key)) {
                    long amount = tx.vout.get(idx).amount;
                    // A zero amount in vout is a masked RingCT amount and is decoded with the view
                    // key. A decode error logs and skips the output.
                    if (amount == 0) {
                        try {
                            byte[] mask = new byte[32];
                            amount = Crypto.decodeRct(tx.rctSig, pubKey, keys.getSecretViewKey().getPrivateSecretKey(), idx, mask);
                        } catch (Error.RingCtError ringCtError) {
                            log.error("problem decoding amount, output skipped", ringCtError);
                            continue;
                        }
                    }

                    TxOutput to = new TxOutput();
                    to.outIdx = idx;
                    to.amount = amount;
                    res.outputs.add(to);

                    // The key image needs the private spend key, so it is computed only when keys
                    // are not encrypted. Otherwise it comes from a kiwi with the same index, with
                    // the last such kiwi winning, or stays null.
                    if (!keys.isEncrypted()) {
                        byte[] txout_sec_key = Crypto.derive_secret_key(derivation, idx, keys.getSecretSpendKey().getPrivKeyBytes());
                        byte[] txout_key_image = Crypto.generate_key_image(txout_pub_key, txout_sec_key);
                        to.keyImage = new Hash(txout_key_image);
                    } else if (kiwis != null) {
                        // otherwise, we might get keyImages from kiwis
                        for (KeyImageWithIdx kiwi: kiwis)
                            if (kiwi.idx == idx && kiwi.keyImage != null)
                                to.keyImage = new Hash(kiwi.keyImage);
                    }

                    // Only the first matching output decodes epid, because dpid is non-null after
                    // that.
                    if (epid != null && dpid == null)
                        dpid = TxSigner.encrypt_payment_id(epid, pubKey, keys.getSecretViewKey().getPrivateSecretKey());

                    processedIdx = idx;
                }
            }

            // Only the last output matched with this public key leaves the candidates; earlier
            // matches stay and can be tested again with later public keys.
            if (processedIdx != null) {
                outs.remove(processedIdx);
            }
        }

        idx = 0;
        // inIdx counts every vin position, but only to-key inputs are recorded, each with its key
        // image.
        for (TxIn in : tx.vin) {
            if (in instanceof TxInToKey) {
                TxInToKey ink = (TxInToKey)in;
                TxInput ti = new TxInput();
                ti.inIdx = idx;
                ti.keyImage = new Hash(ink.getKeyImage());
                res.inputs.add(ti);
            }
            idx++;
        }

        res.unlock_time = tx.unlock_time;
        res.paymentId = dpid;

        return res;
    }

    /**
     * Result value of getSpendableOutputs for one tx.
     */
    public static class UnspentOutputDetails
    {
        public Set<Integer> idxs;
        public boolean minerTx;
    }

    /**
     * Record for one stored tx, filled by processTx and addTx or by restoreTx and
     * deserializeEncrypted.
     */
    public static class TxInfo
    {

        int height;               //  0 if tx not on chain
        int idx;                  // index in block

        Hash txHash;

        Transaction tx;

        List<TxOutput> outputs;
        List<TxInput> inputs;
        /**
         * Sum of owned output amounts, recomputed whenever the outputs are built.
         */
        long amountOut;

        long fee;

        long unlock_time;         // user's unlock time

        byte[] paymentId;

        TxSecretKeys txKeys;

        /**
         * Writes only ins, outs, an optional pid and tx_keys; height, idx, hash and the tx itself
         * are passed separately to restoreTx.
         */
        public String serializeEncrypted()
        {
            Json jo = Json.object();
            Json jaIn = Json.array();
            for (TxInput ti: inputs)
                jaIn.add(ti.toJson());
            jo.set("ins", jaIn);
            Json jaOut = Json.array();
            for (TxOutput to: outputs)
                jaOut.add(to.toJson());
            jo.set("outs", jaOut);

            if (paymentId != null)
                jo.set("pid", Utils.toHex(paymentId));

            if (txKeys != null)
                jo.set("tx_keys", txKeys.toJson());

            return jo.toString();
        }

        /**
         * Locks wts because it writes into that instance's key-image maps. Outputs may lack a key
         * image and are then left out of keyImagesToOutput. amountOut is rebuilt from the parsed
         * outputs.
         */
        public void deserializeEncrypted(WalletTransactions wts, int txInfoIdx, String st)
        {
            synchronized (wts) {
                Json t = Json.read(st);
                inputs = new ArrayList<>();
                for (Json jo : t.at("ins").asJsonList()) {
                    inputs.add(TxInput.fromJson(txInfoIdx, jo));
                }

                outputs = new ArrayList<>();
                for (Json jo : t.at("outs").asJsonList()) {
                    outputs.add(TxOutput.fromJson(txInfoIdx, jo));
                }

                if (t.has("pid"))
                    paymentId = Utils.toByteArray(t.at("pid").asString());

                if (t.has("tx_keys"))
                    txKeys = TxSecretKeys.fromJson(t.at("tx_keys"));

                amountOut = 0;
                for (TxOutput to : outputs) {
                    amountOut += to.amount;

                    if (to.keyImage != null)
                        wts.keyImagesToOutput.put(to.keyImage, to);
                }
                for (TxInput ti : inputs) {
                    ti.txInfoIdx = txInfoIdx;
                    wts.keyImagesToInput.put(ti.keyImage, ti);
                }
            }
        }

        public Json getOutputsAsJson()
        {
            // Null outputs give a JSON null rather than an empty array.
            if (outputs == null) return Json.nil();

            Json res = Json.array();
            for (TxOutput to: outputs)
                res.add(to.toJson());
            return res;
        }

        public Json getInputsAsJson()
        {
            if (inputs == null) return Json.nil();

            Json res = Json.array();
            for (TxInput ti: inputs)
                res.add(ti.toJson());
            return res;
        }

        /**
         * Unlike serializeEncrypted, includes height, idx, hash, amountOut and fee, and writes
         * null for missing tx keys or payment id.
         */
        public Json toJson()
        {
            Json res = Json.object();
            res.set("height", height);
            res.set("idx", idx);
            res.set("txHash", txHash.toHex());
            res.set("outputs", getOutputsAsJson());
            res.set("inputs", getInputsAsJson());
            res.set("amountOut", amountOut);
            res.set("fee", fee);
            res.set("unlock_time", unlock_time);
            res.set("txKeys", txKeys == null ? null : txKeys.toJson());
            res.set("paymentId", paymentId == null ? null : Utils.toHex(paymentId));
            return res;
        }
    }

    /**
     * Pairs an output index with its key-image bytes and carries key images into and out of addTx
     * and processTx.
     */
    public static class KeyImageWithIdx
    {
        // keyImage can be null when unknown
        public int idx;
        public byte[] keyImage;

        public Json toJson()
        {
            Json jo = Json.object();
            jo.set("idx", idx);
            jo.set("ki", keyImage == null ? null : Utils.toHex(keyImage));
            return jo;
        }

        /**
         * A ki member that is not a string, such as JSON null, leaves keyImage null.
         */
        public static KeyImageWithIdx fromJson(Json jo) {
            KeyImageWithIdx kiwi = new KeyImageWithIdx();

            kiwi.idx = jo.at("idx").asInteger();
            if (jo.at("ki").isString())
                kiwi.keyImage = Utils.toByteArray(jo.at("ki").asString());
            return kiwi;
        }

        public static Json toJson(List<KeyImageWithIdx> kiwis)
        {
            Json ja = Json.array();
            for (KeyImageWithIdx kiwi: kiwis)
                ja.add(kiwi.toJson());
            return ja;
        }

        public static List<KeyImageWithIdx> fromJsonList(Json ja)
        {
            List<KeyImageWithIdx> kiwis = new ArrayList<>();
            for (Json jo: ja.asJsonList())
                kiwis.add(KeyImageWithIdx.fromJson(jo));
            return kiwis;
        }

        @Override
        public String toString()
        {
            return this.toJson().toString();
        }
    }

    /**
     * The first key is the main tx key and the rest are additional keys; a null list counts as
     * empty.
     */
    public static class TxSecretKeys
    {
        List<SecretKey> txKeys;

        public int size()
        {
            return txKeys == null ? 0 : txKeys.size();
        }

        public Json toJson()
        {
            Json ja = Json.array();
            if (txKeys != null)
                for (SecretKey sk: txKeys)
                    ja.add(sk.toHex());
            return ja;
        }

        public static TxSecretKeys fromJson(Json ja)
        {
            TxSecretKeys sks = new TxSecretKeys();
            sks.txKeys = new ArrayList<>();
            for (Json keyJson: ja.asJsonList()) {
                sks.txKeys.add(new SecretKey(Utils.toByteArray(keyJson.asString())));
            }
            return sks;
        }

        /**
         * A null txKey is skipped, so the first additional key then becomes what getTxKey returns.
         */
        public static TxSecretKeys fromKeys(SecretKey txKey, List<SecretKey> additionalTxKeys)
        {
            TxSecretKeys sks = new TxSecretKeys();

            sks.txKeys = new ArrayList<>();
            if (txKey != null)
                sks.txKeys.add(txKey);
            if (additionalTxKeys != null)
                sks.txKeys.addAll(additionalTxKeys);
            return sks;
        }

        /**
         * Returns a copy of the first key, or null when there are none.
         */
        public SecretKey getTxKey()
        {
            if (txKeys == null || txKeys.size() == 0) return null;

            return txKeys.get(0).copy();
        }

        /**
         * Returns all keys but the first as a new list: null when the list is null, empty when it
         * is empty.
         */
        public List<SecretKey> getAdditionalTxKeys()
        {
            if (txKeys == null) return null;

            List<SecretKey> additional = new ArrayList<>(txKeys);
            if (additional.size() > 0)
                additional.remove(0);
            return additional;
        }

        @Override
        public String toString()
        {
            return this.toJson().toString();
        }

        public static TxSecretKeys fromString(String json)
        {
            return TxSecretKeys.fromJson(Json.read(json));
        }

        /**
         * Compares the hex JSON of both lists, so key order matters. It takes a TxSecretKeys, so
         * it overloads equals rather than overriding equals(Object).
         */
        public boolean equals(TxSecretKeys other)
        {
            if (other == null) return false;
            return this.toString().equals(other.toString());
        }
    }

    /**
     * Wallet input identified by its vin position and key image; txInfoIdx links it back to its
     * TxInfo.
     */
    private static class TxInput
    {
        int txInfoIdx;
        int inIdx;
        Hash keyImage;

        public Json toJson()
        {
            Json jo = Json.object();
            jo.set("idx", inIdx);
            jo.set("ki", keyImage != null ? keyImage.toHex() : null);
            return jo;
        }

        /**
         * txInfoIdx comes from the caller, not from the JSON.
         */
        public static TxInput fromJson(int txInfoIdx, Json jo) {
            TxInput ti = new TxInput();
            ti.txInfoIdx = txInfoIdx;
            ti.inIdx = jo.at("idx").asInteger();
            ti.keyImage = new Hash(jo.at("ki").asString());
            return ti;
        }
    }

    /**
     * Owned output; keyImage links it to spending inputs through keyImagesToOutput.
     */
    public static class TxOutput
    {
        int txInfoIdx;
        int outIdx;               // idx in tx
        long amount;              // unmasked value
        Hash keyImage;            // null if unknown

        public int getOutIdx() {
            return outIdx;
        }

        public Hash getKeyImage() {
            return keyImage;
        }

        public Json toJson()
        {
            Json jo = Json.object();
            jo.set("idx", outIdx);
            jo.set("ki", keyImage != null ? keyImage.toHex() : null);
            jo.set("am", amount);
            return jo;
        }

        /**
         * A missing or non-string ki leaves keyImage null, as for an output whose key image is
         * still unknown.
         */
        public static TxOutput fromJson(int txInfoIdx, Json jo)
        {
            TxOutput to = new TxOutput();
            to.txInfoIdx = txInfoIdx;
            to.outIdx = jo.at("idx").asInteger();
            String keyImageHex = null;
            if (jo.has("ki") && jo.at("ki").isString())
                keyImageHex = jo.at("ki").asString();
            if (keyImageHex != null)
                to.keyImage = new Hash(keyImageHex);
            to.amount = jo.at("am").asLong();
            return to;
        }

    }
}
