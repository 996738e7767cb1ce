/*
 * Sets up the Ark coin family: account-based, with fixed fees, no subtypes and secp256
 * deterministic keys. It gives the network epoch string, a shared 64-byte vendor-field factory for
 * messages, Ark addresses, wallets built from root keys or a saved pocket, and the server client
 * for a wallet.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.messages.GenericBitTxMessage;
import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.network.ArkServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ark.ArkAddress;
import com.evrevia.core.wallet.families.ark.ArkWallet;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public class ArkFamily extends CoinType<DeterministicKey, ArkWallet> {
    /** A transfer's vendor field: at most 64 bytes, signed with it (ArkSendRequest puts it in the transfer). */
    private static final MessageFactory VENDOR_FIELDS = new GenericBitTxMessage.GenericBitTxMessageFactory(64);

    public ArkFamily() {
        this.family = Families.ARK;
        // Fees are not dynamic; the transaction builders take the fee for each transaction type
        // from Fee.get.
        this.hasDynamicFees = false;
        this.isAccountBased = true;
        this.hasSubTypes = false;
    }

    /**
     * Returns a fixed date-time string with no time zone in it; callers must parse it with the
     * zone they expect.
     */
    public String epoch() {
        return "2017-03-21 13:00:00";
    }

    @Override
    public boolean canHandleMessages() {
        return true;
    }

    @Override
    public MessageFactory getMessagesFactory() {
        // The same static factory is returned each time, so vendor fields are capped at 64 bytes
        // for every Ark wallet.
        return VENDOR_FIELDS;
    }

    @Override
    public ArkAddress newAddress(String addressStr) throws AddressMalformedException {
        return new ArkAddress(this, addressStr);
    }

    @Override
    public WalletAccount createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        return new ArkWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public ArkWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        ArkWallet pocket;
        // The secp256 root key is built straight from key chain 0 by a constructor, using the
        // crypter when the keys are encrypted.
        AccountSecp256FamilyKey rootKey = new AccountSecp256FamilyKey(walletProto.getKeyChain(0), keyCrypter);
        if (walletProto.hasId()) {
            pocket = new ArkWallet(walletProto.getId(), rootKey, this);
        } else {
            pocket = new ArkWallet(rootKey, this);
        }
        return pocket;
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String version, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount account, boolean hasUserTrustedNode) {
        // Casts the account to ArkWallet, so passing any other wallet throws; hasUserTrustedNode
        // is ignored.
        return new ArkServerClient(version, coinAddress, connectivityHelper, (ArkWallet) account);
    }
}
