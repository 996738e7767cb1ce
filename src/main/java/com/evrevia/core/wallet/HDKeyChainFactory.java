/*
 * Creates the key chain class that matches a key scheme and converts chains to and from the
 * wallet's protobuf form. makeChain picks SimpleHDKeyChain for DEFAULT and SEGWIT_NATIVE and
 * Bip49SimpleHDKeyChain for SEGWIT_COMPAT, both for new chains and for copies built with a crypter
 * and AES key. toProtobuf holds the chain's lock while it writes the scheme's bip43 index and each
 * key with its path, chain code and, for the external and internal branch keys, the issued counts
 * and lookahead size. fromProtobuf reverses this: it treats the first deterministic key as the
 * root, checks the branch keys against the ones the chain built itself, attaches the leaves, and
 * then rebuilds the lookahead.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDKeyChainFactory {
    private static final Logger log = LoggerFactory.getLogger(SimpleHDKeyChain.class);

    public static SimpleHDKeyChain makeChain(
            CoinType type, KeyScheme scheme, DeterministicKey rootKey,
            @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key) {
        // Only three schemes have a chain class here; AUTH falls to default and throws.
        switch (scheme) {
            case DEFAULT:
            case SEGWIT_NATIVE:
                return new SimpleHDKeyChain(type, scheme, rootKey, keyCrypter, key);
            case SEGWIT_COMPAT:
                return new Bip49SimpleHDKeyChain(type, scheme, rootKey, keyCrypter, key);
            default:
                throw new RuntimeException("Unknown key scheme: " + scheme);
        }
    }

    public static SimpleHDKeyChain makeChain(
            SimpleHDKeyChain chain, KeyCrypter keyCrypter, KeyParameter aesKey) {
        switch (chain.getKeyScheme()) {
            case DEFAULT:
            case SEGWIT_NATIVE:
                return new SimpleHDKeyChain(chain, keyCrypter, aesKey);
            case SEGWIT_COMPAT:
                return new Bip49SimpleHDKeyChain(chain, keyCrypter, aesKey);
            default:
                throw new RuntimeException("Unknown key scheme: " + chain.getKeyScheme());
        }
    }

    public static Protos.KeyChain toProtobuf(SimpleHDKeyChain chain) {
        // The lock is held for the whole write because keysToProtobuf requires it and reads the
        // chain's keys and counters.
        chain.lock.lock();
        try {
            Protos.KeyChain.Builder chainBuilder = Protos.KeyChain.newBuilder();
            // The proto scheme is looked up by the bip43 index of the key scheme
            chainBuilder.setScheme(Protos.KeyChain.Scheme.valueOf(chain.scheme.bip43Index));
            chainBuilder.addAllKey(keysToProtobuf(chain));
            return chainBuilder.build();
        } finally {
            chain.lock.unlock();
        }
    }

    private static List<Protos.Key> keysToProtobuf(SimpleHDKeyChain chain) {
        // Precondition: the caller already holds the chain's lock, as toProtobuf does.
        Preconditions.checkState(chain.lock.isHeldByCurrentThread(), "Lock is held by another thread");
        LinkedList<Protos.Key> entries = Lists.newLinkedList();

        // fromProtobuf treats the first key it reads as the root, so the order of this map decides
        // whether the output can be read back.
        Map<ECKey, Protos.Key.Builder> keys = chain.simpleKeyChain.toEditableProtobufs();
        for (Map.Entry<ECKey, Protos.Key.Builder> entry : keys.entrySet()) {
            DeterministicKey key = (DeterministicKey) entry.getKey();
            Protos.Key.Builder proto = entry.getValue();
            proto.setType(Protos.Key.Type.DETERMINISTIC_KEY);

            Protos.DeterministicKey.Builder detKey = proto.getDeterministicKeyBuilder();
            detKey.setChainCode(ByteString.copyFrom(key.getChainCode()));
            // The full path is stored as raw child numbers with the hardened bit included, so
            // fromProtobuf can find each leaf's parent.
            for (ChildNumber num : key.getPath()) {
                detKey.addPath(num.i());
            }
            // Only the external and internal branch keys carry issued counts and lookahead; every
            // other key keeps the proto defaults.
            if (key.equals(chain.externalKey)) {
                detKey.setIssuedSubkeys(chain.issuedExternalKeys);
                detKey.setLookaheadSize(chain.lookaheadSize);
            } else if (key.equals(chain.internalKey)) {
                detKey.setIssuedSubkeys(chain.issuedInternalKeys);
                detKey.setLookaheadSize(chain.lookaheadSize);
            }
            // Default flag is false
            if (entries.isEmpty() && chain.isFollowing()) {
                detKey.setIsFollowing(true);
            }
            entries.add(proto.build());
        }

        return entries;
    }

    public static SimpleHDKeyChain fromProtobuf(CoinType type,
                                                Protos.KeyChain chainProto,
                                                @Nullable KeyCrypter crypter)
            throws UnreadableWalletException {
        // The stored enum number is the bip43 index, e.g. 49 maps back to SEGWIT_COMPAT; any other
        // number fails the load.
        Optional<KeyScheme> scheme = KeyScheme.fromBip43Index(chainProto.getScheme().getNumber());
        if (!scheme.isPresent()) {
            throw new UnreadableWalletException("Unknown key scheme: " + chainProto.getScheme());
        }

        List<Protos.Key> keys = chainProto.getKeyList();

        SimpleHDKeyChain chain = null;
        // Starts below zero and is raised only by the external branch key, so a stream without
        // that key fails the check after the loop.
        int lookaheadSize = -1;
        // Depth of the root path; each later key is classed by depth as the root (equal), a branch
        // key (one deeper) or a leaf (two deeper).
        int rootTreeSize = 0;

        for (Protos.Key key : keys) {
            Protos.Key.Type keyType = key.getType();

            if (keyType == Protos.Key.Type.DETERMINISTIC_KEY) {
                if (!key.hasDeterministicKey()) {
                    throw new UnreadableWalletException("Deterministic key missing extra data: "
                            + key.toString());
                }
                DeterministicKey detkey = null;
                if (chain == null) {
                    // The first key is the root of the chain
                    detkey = KeyUtils.getDeterministicKey(key, null, crypter);
                    // The chain gets no AES key here, and its lookahead stays -1 until it is set
                    // after every key has been read.
                    chain = makeChain(type, scheme.get(), detkey, crypter, null);
                    chain.lookaheadSize = -1;
                    rootTreeSize = detkey.getPath().size();
                }
                ImmutableList<ChildNumber> path = KeyUtils.getKeyProtoPath(key);
                // With a root at depth 3, a key of path length 5 takes its parent from depth 4 of
                // the hierarchy, so parents must come before their children; the root itself skips
                // this and keeps detkey from above.
                if (path.size() > rootTreeSize) {
                    // We have a full path saved for leaf nodes
                    List<ChildNumber> parentPath = path.subList(0, path.size() - 1);
                    DeterministicKey parent = chain.hierarchy.get(parentPath, false, false);
                    detkey = KeyUtils.getDeterministicKey(key, parent, crypter);
                }

                // A later key that is no deeper than the root gets no detkey and stops here.
                Preconditions.checkNotNull(detkey);

                if(log.isDebugEnabled()) {
                    log.debug("Deserializing: DETERMINISTIC_KEY: {}", detkey);
                }

                if (path.size() == rootTreeSize) {
                    // The root must equal the chain's own root and already have exactly two
                    // children in the hierarchy.
                    Preconditions.checkState(chain.rootKey.equals(detkey));
                    Preconditions.checkState(chain.hierarchy.getNumChildren(detkey.getPath()) == 2);
                } else if (path.size() == rootTreeSize + 1) {
                    // External or internal chain key, already created together with the chain
                    if (SimpleHDKeyChain.EXTERNAL_PATH_NUM.equals(detkey.getChildNumber())) {
                        // Branch keys must equal the ones the chain created and have no children
                        // yet, because leaves are read after them; only their issued counts and
                        // lookahead are taken from the stream.
                        Preconditions.checkState(chain.externalKey.equals(detkey));
                        Preconditions.checkState(chain.hierarchy.getNumChildren(detkey.getPath()) == 0);
                        chain.issuedExternalKeys = key.getDeterministicKey().getIssuedSubkeys();
                        lookaheadSize = Math.max(lookaheadSize, key.getDeterministicKey().getLookaheadSize());
                    } else if (SimpleHDKeyChain.INTERNAL_PATH_NUM.equals(detkey.getChildNumber())) {
                        Preconditions.checkState(chain.internalKey.equals(detkey));
                        Preconditions.checkState(chain.hierarchy.getNumChildren(detkey.getPath()) == 0);
                        chain.issuedInternalKeys = key.getDeterministicKey().getIssuedSubkeys();
                    }
                } else {
                    // Leaves must sit exactly two levels below the root and go into both the
                    // hierarchy and the flat key chain.
                    Preconditions.checkState(detkey.getPath().size() == rootTreeSize + 2);
                    chain.hierarchy.putKey(detkey);
                    chain.simpleKeyChain.importKey(detkey);
                }
            }
        }
        if (chain == null) {
            throw new UnreadableWalletException("Could not create a key chain.");
        }
        Preconditions.checkState(lookaheadSize >= 0, "Negative lookahead size");
        // The size is set, and issued counts are restored, before initLookAhead runs, so the
        // lookahead is built from the loaded state.
        chain.setLookaheadSize(lookaheadSize);
        chain.initLookAhead();
        return chain;
    }
}
