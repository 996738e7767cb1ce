/*
 * Base coin type for Bitcoin-style UTXO coins. It builds bitcoinj transactions, parses addresses
 * and creates BitcoinWallet accounts, either from root keys or from a stored WalletPocket
 * protobuf, and it connects them to a UTXOServerClient. Loading a wallet goes through readWallet,
 * which checks the network id, and then through createWalletAccountFromProtobuf, which rebuilds
 * each key chain and picks an Omni wallet or a plain Bitcoin wallet. Subclasses change behavior by
 * overriding hooks such as the header timestamp offset, script-hash use and transaction type, and
 * by resetting the protected fields set in the constructor.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.UTXOServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.HDKeyChainFactory;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.SimpleHDKeyChain;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletProtobufSerializer;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.bitcoin.BitcoinWallet;
import com.evrevia.core.wallet.families.omni.OmniFamilyWallet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class BitFamily extends CoinType<DeterministicKey, BitcoinWallet> {
    /**
     * Defaults to 1.4 and is protected, so subclass constructors can replace it.
     */
    protected String electrumProtocolVersion;
    /**
     * Is false unless a subclass sets it.
     */
    protected boolean isWebSocketConnection;
    
    public BitFamily() {
        this.family = Families.BITCOIN;
        this.electrumProtocolVersion = "1.4";
        this.isWebSocketConnection = false;
    }

    public String getElectrumProtocolVersion() {
        return electrumProtocolVersion;
    }

    public boolean isWebSocketConnection() {
        return isWebSocketConnection;
    }


    /**
     * Bitcoin-style coins answer false here, and DecredFamily overrides this to answer true.
     */
    public boolean useScriptHashMethods() {
        return false;
    }

    /**
     * Reads the block time as the little-endian 32-bit value at byte 68, just after the 4-byte
     * version and the two 32-byte hashes of the Bitcoin header layout. A header shorter than 72
     * bytes, or a null array, throws inside the try, so the exception is logged and 0 is returned.
     */
    public long getTimestampFromBlockHeader(byte[] rawHeaderBytes) {
        try {
            ByteBuffer bf = ByteBuffer.wrap(rawHeaderBytes);
            bf.order(ByteOrder.LITTLE_ENDIAN);
            return bf.getInt(68);
        } catch (Exception ex) {
            CrashReporter.getInstance().logException(ex);
            return 0;
        }
        
        
    }
    
    @Override
    public BitAddress newAddress(String addressStr) throws AddressMalformedException {
        return BitAddress.from(this, addressStr);
    }

    public Transaction newTransaction() {
        return newTransaction(ChainContext.GENESIS);
    }

    /**
     * The context is not read here, so each call builds a plain bitcoinj Transaction bound to this
     * coin. DecredFamily overrides this to return its own transaction type.
     */
    public Transaction newTransaction(ChainContext context) {
        return new Transaction(this);
    }

    public Transaction parseTransaction(byte[] bytes) {
        return new Transaction(this, bytes);
    }
    
    /**
     * Works out fee × 546 / 1000, multiplying before dividing. For example, a relay fee of 10000
     * units gives 5460000 / 1000 = 5460.
     */
    protected static Value dustThreshold(Value minRelayFee) {
        return minRelayFee.multiply(546).divide(1000);
    }

    @Override
    public BitcoinWallet createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        return new BitcoinWallet(this, rootKeys, keyCrypter, key);
    }

    @Override
    public BitcoinWallet readWallet(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // The looked-up type is discarded, because the call only checks that the stored network id
        // is known. Its IllegalArgumentException is turned into UnreadableWalletException.
        try {
            CoinID.typeFromId(walletProto.getNetworkIdentifier());
        } catch (IllegalArgumentException e) {
            throw new UnreadableWalletException("Unknown network parameters ID " + walletProto.getNetworkIdentifier());
        }
        BitcoinWallet pocket = createWalletAccountFromProtobuf(walletProto, keyCrypter);
        if (walletProto.hasDescription()) pocket.setDescription(walletProto.getDescription());
        return pocket;
    }
    
    @Override
    public BitcoinWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // LinkedHashMap keeps the chains in protobuf order. If two chains share a key scheme, the
        // later one replaces the earlier one.
        Map<KeyScheme, SimpleHDKeyChain> chains = new LinkedHashMap<KeyScheme, SimpleHDKeyChain>();

        for (Protos.KeyChain chainProto : walletProto.getKeyChainList()) {
            SimpleHDKeyChain chain = HDKeyChainFactory.fromProtobuf(this, chainProto, keyCrypter);
            chains.put(chain.getKeyScheme(), chain);
        }

        BitcoinWallet pocket;
        String walletId = walletProto.hasId() ? walletProto.getId() : null;
        // Omni coins get an OmniFamilyWallet that holds only the DEFAULT chain, so the stored
        // wallet must have exactly one chain under that scheme, while other coins keep every
        // chain. In both branches the stored id is reused when present.
        if (this instanceof OmniFamily) {
            WalletProtobufSerializer.assertWalletState(chains.size() == 1, "Omni can only have a single chain");
            WalletProtobufSerializer.assertWalletState(chains.containsKey(KeyScheme.DEFAULT), "Omni can only a DEFAULT chain");
            if (walletId != null) {
                pocket = new OmniFamilyWallet(walletId, chains.get(KeyScheme.DEFAULT), this);
            } else {
                pocket = new OmniFamilyWallet(chains.get(KeyScheme.DEFAULT), this);
            }
        } else {
            if (walletId != null) {
                pocket = new BitcoinWallet(walletId, this, chains);
            } else {
                pocket = new BitcoinWallet(this, chains);
            }
        }

        return pocket;
    }


    /**
     * Every Bitcoin-style coin uses a UTXOServerClient. isTrustedNode is not passed on, so trusted
     * and untrusted nodes get the same client arguments.
     */
    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        return new UTXOServerClient(
                serverType,
                coinAddress,
                connectivityHelper,
                walletAccount
        );
    }



}
