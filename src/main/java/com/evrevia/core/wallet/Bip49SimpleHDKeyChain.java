/*
 * Key chain that, besides the parent's leaf keys, keeps nested SegWit redeem data (P2WPKH wrapped
 * in P2SH) for each leaf key, indexed by script hash. The import overrides, initLookAhead and the
 * re-encrypting copy constructor each call addLeafKey while holding the lock, so the script map
 * grows along with those keys. Script hashes resolve to redeem data. Marking a script hash as used
 * passes the wrapped key's public key hash to the parent. Only the SEGWIT_COMPAT scheme is
 * accepted.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.wallet.RedeemData;
import org.bouncycastle.crypto.params.KeyParameter;

public class Bip49SimpleHDKeyChain extends SimpleHDKeyChain {
    /**
     * Maps the P2SH script hash to its redeem data. It is created in initializeHierarchy and kept
     * in step with p2wpkhKeys.
     */
    private HashMap<ByteString, RedeemData> p2wpkhp2sh;
    /**
     * Keys that already have a script, so no key is processed twice.
     */
    private HashSet<ECKey> p2wpkhKeys;

    public Bip49SimpleHDKeyChain(CoinType type, DeterministicKey rootKey) {
        this(type, KeyScheme.SEGWIT_COMPAT, rootKey);
    }

    public Bip49SimpleHDKeyChain(CoinType type, KeyScheme scheme, DeterministicKey rootkey) {
        super(type, scheme, rootkey);
    }

    public Bip49SimpleHDKeyChain(CoinType type, KeyScheme scheme, DeterministicKey rootkey, @Nullable KeyCrypter crypter, @Nullable KeyParameter key) {
        super(type, scheme, rootkey, crypter, key);
    }

    /**
     * The copied chain's keys get their scripts rebuilt here, because the script maps are not
     * copied.
     */
    protected Bip49SimpleHDKeyChain(SimpleHDKeyChain chain, KeyCrypter crypter, KeyParameter aesKey) {
        super(chain, crypter, aesKey);
        lock.lock();
        try {
            addAllLeafKeys();
        } finally {
            lock.unlock();
        }
    }

    private static void assertSegwitCompat(KeyScheme scheme) {
        Preconditions.checkArgument(scheme == KeyScheme.SEGWIT_COMPAT,
                "Incompatible key scheme provided: " + scheme);
    }

    @Override
    protected void initializeHierarchy(DeterministicKey baseKey) {
        // Any scheme other than SEGWIT_COMPAT is rejected, and the maps exist before the parent
        // builds the hierarchy.
        assertSegwitCompat(scheme);
        this.p2wpkhp2sh = new HashMap<>();
        this.p2wpkhKeys = new HashSet<>();
        super.initializeHierarchy(baseKey);
    }

    @Override
    public void initLookAhead() {
        lock.lock();
        try {
            addAllLeafKeys();
            super.initLookAhead();
        } finally {
            lock.unlock();
        }
    }

    private void addAllLeafKeys() {
        List<ECKey> allKeys = simpleKeyChain.getKeys();
        // The count treats three of the chain's keys as non-leaf. For example, 23 keys expect 20
        // scripts, and fewer than 3 keys expect 0.
        int numActiveKeys = Math.max(0, allKeys.size() - 3);

        if (p2wpkhp2sh.size() != numActiveKeys) {
            for (ECKey ecKey : allKeys) {
                // Private bytes are dropped first, so the stored redeem data holds public keys
                // only.
                DeterministicKey key = ((DeterministicKey) ecKey).dropPrivateBytes();
                addLeafKey(key);
            }
            // After a rebuild the script count must match the expected count, or the chain is
            // treated as inconsistent.
            if (p2wpkhp2sh.size() != numActiveKeys) {
                throw new IllegalStateException("Number of scripts differs from active keys");
            }
        }
    }

    @Override
    protected void importLeafKey(DeterministicKey key) {
        lock.lock();
        try {
            // The script entry is added before the parent imports the key, and both happen within
            // one lock hold.
            addLeafKey(key);
            super.importLeafKey(key);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void importLeafKeys(List<DeterministicKey> keys) {
        lock.lock();
        try {
            for (DeterministicKey key : keys) {
                addLeafKey(key);
            }
            super.importLeafKeys(keys);
        } finally {
            lock.unlock();
        }
    }

    private void addLeafKey(DeterministicKey key) {
        // The two collections are updated together, so the caller must already hold the lock.
        Preconditions.checkState(lock.isHeldByCurrentThread(),
                "Lock is held by another thread");
        // Non-leaf keys and keys that already have a script are skipped, which makes repeated
        // calls harmless.
        if (isLeaf(key) && !p2wpkhKeys.contains(key)) {
            Script p2wpkh = ScriptBuilder.createP2WPKHOutputScript(key);
            RedeemData redeemData = RedeemData.of(key, p2wpkh);
            Script p2sh = ScriptBuilder.createP2SHOutputScript(redeemData.redeemScript);

            // For a P2SH output script, getPubKeyHash returns the script hash, which is the key
            // later lookups use.
            p2wpkhp2sh.put(ByteString.copyFrom(p2sh.getPubKeyHash()), redeemData);
            p2wpkhKeys.add(key);
        }
    }

    @Override
    @Nullable
    public RedeemData findRedeemDataFromScriptHash(byte[] scriptHash) {
        lock.lock();
        try {
            // Look-ahead may add keys, and with them scripts, before the lookup runs.
            maybeLookAhead();
            return p2wpkhp2sh.get(ByteString.copyFrom(scriptHash));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean markPubHashAsUsed(byte[] pubkeyHash) {
        lock.lock();
        try {
            // The given hash is a script hash; the redeem data issued by this chain
            // holds the P2WPKH key, whose public key hash is marked as used.
            RedeemData redeemData = findRedeemDataFromScriptHash(pubkeyHash);
            // An unknown script hash returns false without touching the parent. RedeemData.of
            // stores the single P2WPKH key at index 0.
            return redeemData != null &&
                    super.markPubHashAsUsed(redeemData.keys.get(0)
                            .getPubKeyHash());
        } finally {
            lock.unlock();
        }
    }
}
