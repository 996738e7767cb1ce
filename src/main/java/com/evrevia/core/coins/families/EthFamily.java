/*
 * Coin type for Ethereum-style, account-based coins with dynamic fees quoted in gwei. Token
 * contracts live in a per-family EthFamilyContracts registry, reached through getContracts,
 * getContract and addOrUpdateContract, while sub types come from the CoinID registry. Wallets are
 * EthFamilyWallet instances built from the DEFAULT root key or from the first key chain of a
 * stored WalletPocket, and they reach the network through an EthServerClient.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.EthServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ethereum.EthAddress;
import com.evrevia.core.wallet.families.ethereum.EthContract;
import com.evrevia.core.wallet.families.ethereum.EthFamilyContracts;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.keys.EthFamilyKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public class EthFamily extends CoinType<DeterministicKey, EthFamilyWallet> {
    /** EIP-155 chain id that transactions are signed for (null: valid on every chain). */
    protected Long chainId;

    public EthFamily() {
        this.family = Families.ETHEREUM;
        this.hasDynamicFees = true;
        this.isAccountBased = true;
        // This goes with the gwei label below, since one gwei is 10^9 wei.
        this.feeMultiplier = 1_000_000_000;
        this.feeUnitAbbreviation = "gwei";
    }


    /**
     * Nothing in this class assigns chainId, so it stays null unless a subclass sets it.
     */
    public Long getChainId() {
        return chainId;
    }

    @Override
    public EthAddress newAddress(String addressStr) throws AddressMalformedException {
        return new EthAddress(this, addressStr);
    }

    @Override
    public List<CoinType> availableSubTypes() {
       return CoinID.getSubTypes(this);
    }

    public Collection<EthContract> getContracts() {
        return EthFamilyContracts.getInstance(this).getContracts();
    }

    /**
     * Delegates to the inherited two-argument form, keyed by the contract's address and coin type.
     */
    public static String generateSubTypeId(EthContract contract) {
        return generateSubTypeId(contract.getContractAddress(), contract.getCoinType());
    }

    /**
     * All three contract methods use the registry that EthFamilyContracts.getInstance(this)
     * returns for this family.
     */
    public void addOrUpdateContract(EthContract contract) {
        EthFamilyContracts.getInstance(this).addOrUpdateContract(contract);
    }
    public EthContract getContract(String contractAddress) {
        return EthFamilyContracts.getInstance(this).getContract(contractAddress);
    }


    @Override
    public EthFamilyWallet createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT root key is used, and other schemes are ignored.
        return new EthFamilyWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public EthFamilyWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // Only the first key chain is read, so the protobuf must hold at least one. The stored id
        // is reused when present.
        EthFamilyKey keys = new EthFamilyKey(walletProto.getKeyChain(0), keyCrypter);
        EthFamilyWallet pocket;
        String walletId = walletProto.hasId() ? walletProto.getId() : null;
        if (walletId != null) {
            pocket = new EthFamilyWallet(walletId, keys, this);
        } else {
            pocket = new EthFamilyWallet(keys, this);
        }
        return pocket;
    }

    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        return new EthServerClient(
                serverType,
                coinAddress,
                connectivityHelper,
                walletAccount
        );
    }


}
