/*
 * Defines the coin type for Tron and its sub-types. The constructor places it in the TRON family
 * and marks it account based. The overrides supply what the wallet core asks a coin type for:
 * addresses through TronAddress, TronWallet accounts built either from root keys or from a stored
 * protobuf, sub-types from CoinID, and a TronServerClient as the blockchain connection.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.TronServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.tron.TronAddress;
import com.evrevia.core.wallet.families.tron.TronWallet;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/** Tron and its TRC10 tokens: account based, secp256k1 keys, served over the chain's HTTP API. */
public class TronFamily extends CoinType<DeterministicKey, TronWallet> {

    public TronFamily() {
        this.family = Families.TRON;
        this.isAccountBased = true;
    }

    @Override
    public TronAddress newAddress(String addressStr) throws AddressMalformedException {
        return new TronAddress(this, addressStr);
    }

    @Override
    public List<CoinType> availableSubTypes() {
        return CoinID.getSubTypes(this);
    }

    @Override
    public TronWallet createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT scheme key is taken from the map. If it is absent, null is passed on.
        return new TronWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public TronWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // Only the first key chain in the stored record is read.
        AccountSecp256FamilyKey rootKey = new AccountSecp256FamilyKey(walletProto.getKeyChain(0), keyCrypter);
        // A stored id is passed on when present, so the restored account keeps it. Without one,
        // the constructor that takes no id is used.
        if (walletProto.hasId()) {
            return new TronWallet(walletProto.getId(), rootKey, this);
        }
        return new TronWallet(rootKey, this);
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        // The account must be a TronWallet, or the cast throws ClassCastException. isTrustedNode
        // is not passed to the client.
        return new TronServerClient(serverType, coinAddress, connectivityHelper, (TronWallet) walletAccount);
    }
}
