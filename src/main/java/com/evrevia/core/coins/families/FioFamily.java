/*
 * Coin type for FIO, an account-based coin with fixed fees. Its FioWallet accounts are built from
 * the DEFAULT root key, or from the first stored key chain read as an AccountSecp256FamilyKey, and
 * they connect through a FioServerClient.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.FioServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.fio.FioAddress;
import com.evrevia.core.wallet.families.fio.FioWallet;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public class FioFamily extends CoinType<DeterministicKey, FioWallet> {

    public FioFamily() {
        this.family = Families.FIO;
        // Fees are fixed, unlike the dynamic fees of the Ethereum and CryptoNote families.
        this.hasDynamicFees = false;
        this.isAccountBased = true;

    }

    @Override
    public FioAddress newAddress(String addressStr) throws AddressMalformedException {
        return new FioAddress(this, addressStr);
    }


    @Override
    public FioWallet createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT scheme's root key is passed on, and keys under other schemes are
        // ignored.
        return new FioWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public FioWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // The protobuf must hold at least one key chain, and only the first is read. The stored id
        // is kept when present.
        AccountSecp256FamilyKey rootKey = new AccountSecp256FamilyKey(walletProto.getKeyChain(0), keyCrypter);
        FioWallet pocket;
        if (walletProto.hasId()) {
            pocket = new FioWallet(walletProto.getId(), rootKey, this);
        } else {
            pocket = new FioWallet(rootKey, this);
        }
        return pocket;
    }


    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        // The cast requires walletAccount to be a FioWallet, so any other account type fails with
        // ClassCastException before the client is built. isTrustedNode is not forwarded.
        return new FioServerClient(
                serverType,
                coinAddress,
                connectivityHelper,
                (FioWallet)walletAccount
        );
    }


}
