/*
 * Sets up the Algorand coin family: an account-based coin with dynamic fees, a reserved balance
 * and ed25519 root keys. It says it can carry messages and gives one shared factory for
 * transaction notes. It also creates Algorand addresses, wallets (from root keys or a saved
 * pocket) and the server client bound to a wallet.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.messages.GenericBitTxMessage;
import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.network.AlgorandServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.algorand.AlgorandAddress;
import com.evrevia.core.wallet.families.algorand.AlgorandWallet;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public class AlgorandFamily extends CoinType<HDKeyEd25519, AlgorandWallet> {
    /** A transaction's note: at most 1024 bytes, signed with it (AlgorandWallet.signTransaction). */
    private static final MessageFactory NOTES = new GenericBitTxMessage.GenericBitTxMessageFactory(1024);

    public AlgorandFamily() {
        this.family = Families.ALGORAND;
        this.hasDynamicFees = true;
        this.isAccountBased = true;
        // This is the only family in this group that sets hasReservedBalance.
        this.hasReservedBalance = true;
    }

    /**
     * Must stay true for the NOTES factory from getMessagesFactory to be offered.
     */
    @Override
    public boolean canHandleMessages() {
        return true;
    }

    @Override
    public MessageFactory getMessagesFactory() {
        // Returns the same static factory on every call, so every Algorand wallet shares the
        // 1024-byte note limit.
        return NOTES;
    }

    @Override
    public AlgorandAddress newAddress(String addressStr) throws AddressMalformedException {
        return new AlgorandAddress(this, addressStr);
    }

    @Override
    public WalletAccount createWalletAccount(Map<KeyScheme, HDKeyEd25519> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Uses only the DEFAULT scheme's root key; other schemes in the map are ignored.
        return new AlgorandWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public AlgorandWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        AlgorandWallet pocket;
        // Only key chain 0 is restored, through the ed25519 key's fromProtobuf and the optional
        // crypter for encrypted keys.
        AccountEd25519FamilyKey rootKey = AccountEd25519FamilyKey.fromProtobuf(walletProto.getKeyChain(0), keyCrypter);
        if (walletProto.hasId()) {
            pocket = new AlgorandWallet(walletProto.getId(), rootKey, this);
        } else {
            pocket = new AlgorandWallet(rootKey, this);
        }
        return pocket;
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String version, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount account, boolean hasUserTrustedNode) {
        // The account must be an AlgorandWallet, or the cast throws; hasUserTrustedNode is
        // ignored.
        return new AlgorandServerClient(version, coinAddress, connectivityHelper, (AlgorandWallet) account);
    }
}
