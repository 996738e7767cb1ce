package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Tron and its TRC10 tokens: account based, secp256k1 keys. Its addresses, accounts and server client (TronAddress,
 * TronWallet, TronServerClient) come with the Tron wallet family, which is not in the build yet: until then this
 * family refuses to make them, and CoreConfig does not offer Tron.
 */
public class TronFamily extends CoinType<DeterministicKey, WalletAccount> {
    private static final String NO_TRON_WALLET = "Tron accounts are not supported yet (no Tron wallet family)";

    public TronFamily() {
        this.family = Families.TRON;
        this.isAccountBased = true;
    }

    @Override
    public AbstractAddress newAddress(String addressStr) {
        throw new UnsupportedOperationException(NO_TRON_WALLET);
    }

    @Override
    public WalletAccount createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        throw new UnsupportedOperationException(NO_TRON_WALLET);
    }

    @Override
    public WalletAccount createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        throw new UnreadableWalletException(NO_TRON_WALLET);
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        throw new UnsupportedOperationException(NO_TRON_WALLET);
    }
}
