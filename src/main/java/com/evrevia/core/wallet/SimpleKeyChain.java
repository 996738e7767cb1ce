package com.evrevia.core.wallet;

import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;

/**
 * A set of keys in the order they were imported, found by public key or public key hash.
 * {@link SimpleHDKeyChain} keeps its root, branch and leaf keys in one.
 */
public class SimpleKeyChain {
    /**
     * One lock guards both maps, so a lookup never sees a key in one map and not yet in the other.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final LinkedHashMap<ByteString, ECKey> mKeysByPub = new LinkedHashMap<>();
    private final LinkedHashMap<ByteString, ECKey> mKeysByPubHash = new LinkedHashMap<>();

    /** @return false if a key with the same public key is there already */
    public boolean importKey(ECKey key) {
        lock.lock();
        try {
            // ByteString is used as the map key because byte[] compares by identity. Copying also
            // keeps later changes to the caller's array out of the map.
            ByteString pub = ByteString.copyFrom(key.getPubKey());
            if (mKeysByPub.containsKey(pub)) return false;
            mKeysByPub.put(pub, key);
            // This runs only for a new public key, so both maps always hold the same set of keys.
            mKeysByPubHash.put(ByteString.copyFrom(key.getPubKeyHash()), key);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** @return the number of keys that were new */
    public int importKeys(List<? extends ECKey> keys) {
        // Each key takes the lock on its own, so other threads may import between keys. Only keys
        // that were new at their own call are counted.
        int imported = 0;
        for (ECKey key : keys) {
            if (importKey(key)) imported++;
        }
        return imported;
    }

    public List<ECKey> getKeys() {
        lock.lock();
        try {
            // This returns a snapshot, so callers can iterate without the lock while imports go
            // on.
            return ImmutableList.copyOf(mKeysByPub.values());
        } finally {
            lock.unlock();
        }
    }

    public int numKeys() {
        lock.lock();
        try {
            return mKeysByPub.size();
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    public ECKey findKeyFromPubKey(byte[] pubKey) {
        lock.lock();
        try {
            return mKeysByPub.get(ByteString.copyFrom(pubKey));
        } finally {
            lock.unlock();
        }
    }

    /** By RIPEMD160(SHA256(public key)). */
    @Nullable
    public ECKey findKeyFromPubHash(byte[] pubKeyHash) {
        lock.lock();
        try {
            return mKeysByPubHash.get(ByteString.copyFrom(pubKeyHash));
        } finally {
            lock.unlock();
        }
    }

    /** Each key, in import order, with a proto builder holding its public key and its own secret if any. */
    public Map<ECKey, Protos.Key.Builder> toEditableProtobufs() {
        lock.lock();
        try {
            Map<ECKey, Protos.Key.Builder> result = new LinkedHashMap<>();
            for (ECKey key : mKeysByPub.values()) {
                result.put(key, KeyUtils.toEditableProtobuf(key));
            }
            return result;
        } finally {
            lock.unlock();
        }
    }
}
