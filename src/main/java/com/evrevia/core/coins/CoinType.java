package com.evrevia.core.coins;

import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A coin or token: its network parameters, amounts, fees and capabilities (in
 * {@link CoinTypeBase}), and how it makes accounts and network connections.
 *
 * @param <K> the root key type of its accounts (DeterministicKey or HDKeyEd25519)
 * @param <W> its account class
 */
public abstract class CoinType<K, W extends WalletAccount> extends CoinTypeBase {

    protected CoinType() {
        super();
    }

    /** A new account from its root keys; encrypts them with keyCrypter and key if given. */
    public abstract WalletAccount createWalletAccount(Map<KeyScheme, K> rootKeys, @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key);

    public abstract W createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException;

    public abstract BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode);

    /** The account saved in walletProto, with its description. */
    public W readWallet(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // Only checks that the saved id is registered. The proto then goes to this type's own
        // factory, so readWallet must be called on the type matching the proto's network id.
        if (!CoinID.hasCoinType(walletProto.getNetworkIdentifier())) {
            throw new UnreadableWalletException("Unknown network parameters ID " + walletProto.getNetworkIdentifier());
        }
        W account = createWalletAccountFromProtobuf(walletProto, keyCrypter);
        // The description is set only when saved, so an account without one keeps what the factory
        // gave it.
        if (walletProto.hasDescription()) {
            account.setDescription(walletProto.getDescription());
        }
        return account;
    }
}
