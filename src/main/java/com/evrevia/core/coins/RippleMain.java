/*
 * Describes the XRP Ledger mainnet as one lazily created CoinType and supplies what a working
 * account needs: address parsing, wallet creation from root keys or from a saved protobuf, and a
 * server connection. Each of these passes `this` to the object it builds, so addresses, wallets
 * and clients all refer to the single instance that get() returns.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.Families;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.RippleServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ripple.RippleAddress;
import com.evrevia.core.wallet.families.ripple.RippleWallet;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * XRP Ledger mainnet: XRP, 6 decimals (drops), BIP44 coin 144, secp256k1 keys, addresses r... (or X-addresses that
 * carry a destination tag), a fee of 10 drops (the ledger's base fee) and a reserve of 1 XRP that stays in the
 * account. Its servers speak the rippled websocket API.
 */
public class RippleMain extends CoinType<DeterministicKey, RippleWallet> {
    private static RippleMain instance;

    private RippleMain() {
        id = "ripple.main";
        name = "Ripple";
        symbols = new String[]{"XRP"};
        uriSchemes = new String[]{"ripple"};
        bip44Index = 144;
        unitExponent = 6;
        family = Families.RIPPLE;
        // These three flags mark an account-based ledger with destination tags and a balance part
        // that cannot be spent; reserveValue holds that part.
        isAccountBased = true;
        hasDestinationTag = true;
        hasReservedBalance = true;
        // The string form is read as whole XRP, so "1" is 10^6 drops with unitExponent 6, while
        // the long form below counts drops.
        reserveValue = value("1");
        feeValue = value(10L);
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/ripple.main.png";
    }

    public static synchronized RippleMain get() {
        if (instance == null) {
            instance = new RippleMain();
        }
        return instance;
    }

    @Override
    public RippleAddress newAddress(String addressStr) throws AddressMalformedException {
        // Parsing and checking are done by RippleAddress; a bad string surfaces as the declared
        // AddressMalformedException.
        return new RippleAddress(this, addressStr);
    }

    @Override
    public RippleWallet createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT root key is used; if it is absent, null reaches the wallet.
        return new RippleWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public RippleWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // Only key chain 0 of the saved pocket is read.
        AccountSecp256FamilyKey rootKey = new AccountSecp256FamilyKey(walletProto.getKeyChain(0), keyCrypter);
        // A saved id is passed on so the restored account keeps it; without one the two-argument
        // constructor is used.
        return walletProto.hasId() ? new RippleWallet(walletProto.getId(), rootKey, this) : new RippleWallet(rootKey, this);
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        // The cast requires walletAccount to be a RippleWallet; any other account type throws
        // ClassCastException.
        return new RippleServerClient(serverType, coinAddress, connectivityHelper, (RippleWallet) walletAccount);
    }
}
