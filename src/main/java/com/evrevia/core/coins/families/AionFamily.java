/*
 * Sets up the Aion coin family: an account-based coin with dynamic fees, ed25519 root keys, and
 * fees shown in gwei. It creates Aion addresses, wallets (from root keys or from a saved protobuf
 * pocket) and a server client for a wallet. The contract methods pass through to the store
 * returned by EthFamilyContracts.getInstance(this), and subtypes are looked up in CoinID.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.AionServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.aion.AionAddress;
import com.evrevia.core.wallet.families.aion.AionFamilyWallet;
import com.evrevia.core.wallet.families.ethereum.EthContract;
import com.evrevia.core.wallet.families.ethereum.EthFamilyContracts;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public class AionFamily extends CoinType<HDKeyEd25519, AionFamilyWallet> {
    public AionFamily() {
        this.family = Families.AION;
        this.hasDynamicFees = true;
        this.isAccountBased = true;
        // The multiplier and the "gwei" abbreviation belong together; changing one without the
        // other makes the fee display disagree.
        this.feeMultiplier = 1_000_000_000L;
        this.feeUnitAbbreviation = "gwei";
    }

    @Override
    public AionAddress newAddress(String addressStr) throws AddressMalformedException {
        return new AionAddress(this, addressStr);
    }

    @Override
    public List<CoinType> availableSubTypes() {
        return CoinID.getSubTypes(this);
    }

    /**
     * Each contract method fetches the store again with getInstance(this) and does no caching or
     * checks of its own.
     */
    public Collection<EthContract> getContracts() {
        return EthFamilyContracts.getInstance(this).getContracts();
    }

    /**
     * Static helper that takes the address and coin type from the contract and passes them to the
     * two-argument generateSubTypeId.
     */
    public static String generateSubTypeId(EthContract contract) {
        return generateSubTypeId(contract.getContractAddress(), contract.getCoinType());
    }

    public void addOrUpdateContract(EthContract contract) {
        EthFamilyContracts.getInstance(this).addOrUpdateContract(contract);
    }

    public EthContract getContract(String address) {
        return EthFamilyContracts.getInstance(this).getContract(address);
    }

    @Override
    public WalletAccount createWalletAccount(Map<KeyScheme, HDKeyEd25519> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT scheme's key is used; if the map has no such entry, get returns null
        // and that null goes to the wallet constructor.
        return new AionFamilyWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public AionFamilyWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        AionFamilyWallet pocket;
        // Only the first key chain in the pocket is read; a pocket with no key chains fails here.
        AccountEd25519FamilyKey rootKey = AccountEd25519FamilyKey.fromProtobuf(walletProto.getKeyChain(0), keyCrypter);
        // If the pocket has a saved id, it is kept so the restored wallet matches the stored one;
        // otherwise the constructor without an id is used.
        if (walletProto.hasId()) {
            pocket = new AionFamilyWallet(walletProto.getId(), rootKey, this);
        } else {
            pocket = new AionFamilyWallet(rootKey, this);
        }
        return pocket;
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String version, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount account, boolean hasUserTrustedNode) {
        // The account must be an AionFamilyWallet, or the cast throws ClassCastException;
        // hasUserTrustedNode is not used.
        return new AionServerClient(version, coinAddress, connectivityHelper, (AionFamilyWallet) account);
    }
}
