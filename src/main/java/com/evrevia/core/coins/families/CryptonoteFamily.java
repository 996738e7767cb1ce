/*
 * Coin type for CryptoNote-style, account-based coins with dynamic fees, payment ids and locked
 * balances. It parses addresses into CnAddress, builds CnAccount wallets from the DEFAULT root key
 * or from the first key chain of a stored WalletPocket, and connects them through a
 * CnServerClient. The integrated-address and subaddress headers are never assigned here, so they
 * stay 0 unless a subclass sets them.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.CnServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.cryptonote.CnAccount;
import com.evrevia.core.wallet.families.cryptonote.CnAddress;
import com.evrevia.core.wallet.families.cryptonote.CnFamilyKey;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public class CryptonoteFamily extends CoinType<DeterministicKey, CnAccount> {

    protected int integratedAddressHeader;
    protected int subaddressHeader;

    public CryptonoteFamily() {
        this.family = Families.CRYPTONOTE;
        this.hasDynamicFees = true;
        this.hasPaymentId = true;
        this.hasLockedBalance = true;
        this.hasLockedTransactions = true;
        this.isAccountBased = true;
    }

    @Override
    public AbstractAddress newAddress(String addressStr) throws AddressMalformedException {
        return new CnAddress(this, addressStr);
    }
    public int getIntegratedAddressHeader() {
        return integratedAddressHeader;
    }
    public int getSubaddressHeader() {
        return subaddressHeader;
    }

    @Override
    public WalletAccount createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT scheme's root key is used, and keys under other schemes are ignored. A
        // map without DEFAULT passes null on to CnAccount.
        return new CnAccount(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public CnAccount createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // Only the first stored key chain is read, so the protobuf must hold at least one.
        CnFamilyKey rootKey = CnFamilyKey.fromProtobuf(walletProto.getKeyChain(0), keyCrypter);
        CnAccount pocket;
        // The stored account id is reused when present, so the restored account keeps its
        // identity.
        if (walletProto.hasId()) {
            pocket = new CnAccount(walletProto.getId(), rootKey, this);
        } else {
            pocket = new CnAccount(rootKey, this);
        }
        return pocket;
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        return new CnServerClient(
                serverType,
                coinAddress,
                connectivityHelper,
                walletAccount
        );
    }


}
