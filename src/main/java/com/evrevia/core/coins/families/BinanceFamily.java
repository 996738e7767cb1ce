/*
 * Sets up the Binance coin family: account-based, with fixed fees, token subtypes and secp256
 * deterministic keys. Subtype lookup first checks coin types registered in CoinID under an id made
 * from the upper-cased asset symbol, then asks BinanceTokenManager. Messages are sent as memos
 * through a singleton factory. Wallets come from root keys or a saved pocket, and each has its own
 * server client.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.network.BinanceServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.binance.BinanceAddress;
import com.evrevia.core.wallet.families.binance.BinanceMessageFactory;
import com.evrevia.core.wallet.families.binance.BinanceTokenManager;
import com.evrevia.core.wallet.families.binance.BinanceWallet;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public class BinanceFamily extends CoinType<DeterministicKey, BinanceWallet> {
    public BinanceFamily() {
        this.family = Families.BINANCE;
        this.hasDynamicFees = false;
        this.isAccountBased = true;
        this.hasSubTypes = true;
    }

    @Override
    public List<CoinType> availableSubTypes() {
        return CoinID.getSubTypes(this);
    }

    @Override
    public CoinType getSubType(String assetSymbol) {
        // The symbol is upper-cased first, so "bnb" and "BNB" give the same id; a null symbol
        // throws NullPointerException here.
        assetSymbol = assetSymbol.toUpperCase();
        // Coin types registered under the generated id win over tokens; for example, if "BNB" has
        // no registered id, BinanceTokenManager looks it up by symbol.
        if (CoinID.hasCoinType(generateSubTypeId(assetSymbol, this))) {
            return CoinID.typeFromId(generateSubTypeId(assetSymbol, this));
        } else {
            // Whatever the token manager returns for an unknown symbol is passed back unchanged.
            return BinanceTokenManager.getInstance(this).getTokenByAssetSymbol(assetSymbol);
        }
    }

    @Override
    public MESSAGE_TYPE getMessageType() {
        // Binance messages are memos, and getMessagesFactory supplies them through the singleton
        // BinanceMessageFactory.
        return MESSAGE_TYPE.MEMO;
    }

    @Override
    public boolean canHandleMessages() {
        return true;
    }

    @Nullable
    @Override
    public MessageFactory getMessagesFactory() {
        return BinanceMessageFactory.getInstance();
    }

    @Override
    public BinanceAddress newAddress(String addressStr) throws AddressMalformedException {
        return new BinanceAddress(this, addressStr);
    }

    @Override
    public WalletAccount createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT root key is passed on; a missing entry gives null.
        return new BinanceWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public BinanceWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        BinanceWallet pocket;

        // Only key chain 0 is read; an encrypted key needs the crypter passed in.
        AccountSecp256FamilyKey rootKey = new AccountSecp256FamilyKey(walletProto.getKeyChain(0), keyCrypter);
        // A saved id is reused so the restored wallet keeps its identity; otherwise the
        // constructor without an id is called.
        if (walletProto.hasId()) {
            pocket = new BinanceWallet(walletProto.getId(), rootKey, this);
        } else {
            pocket = new BinanceWallet(rootKey, this);
        }

        return pocket;
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String version, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount account, boolean hasUserTrustedNode) {
        // The account must be a BinanceWallet, or the cast throws; hasUserTrustedNode is not used.
        return new BinanceServerClient(version, coinAddress, connectivityHelper, (BinanceWallet) account);
    }
}
