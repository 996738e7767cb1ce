/*
 * Coin type for NEM, with account-based Ed25519 wallets, a NEM network clock, message support and
 * mosaics as sub types. A mosaic is registered in CoinID and also written to this family's Nitrite
 * database. getSubType can then rebuild it from its stored JSON when the registry lookup fails.
 * Wallets are NemWallet instances built from the DEFAULT root key or from the first stored key
 * chain, and they connect through a NemServerClient.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.NemServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.nem.Mosaic;
import com.evrevia.core.wallet.families.nem.NemAddress;
import com.evrevia.core.wallet.families.nem.NemMessageFactory;
import com.evrevia.core.wallet.families.nem.NemWallet;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.Document;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.filters.Filters;
import org.json.JSONException;
import org.json.JSONObject;

public class NemFamily extends CoinType<HDKeyEd25519, NemWallet> {

    /**
     * A fixed UTC instant, computed once at class load, from which getTime counts seconds.
     */
    public static final long EPOCH_TIME;

    static {
        // getInstance starts from the current time, but every field down to milliseconds is set
        // below, so the result does not depend on when the class loads.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        c.set(Calendar.ERA, GregorianCalendar.AD);
        c.set(Calendar.YEAR, 2015);
        c.set(Calendar.MONTH, Calendar.MARCH);
        c.set(Calendar.DAY_OF_MONTH, 29);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 06);
        c.set(Calendar.SECOND, 25);
        c.set(Calendar.MILLISECOND, 0);

        // Subtracting 500 ms moves the epoch half a second earlier than the calendar fields above.
        EPOCH_TIME = c.getTimeInMillis() - 500;
    }

    /**
     * Returns seconds since EPOCH_TIME, truncated by integer division and narrowed to int. For
     * example, a time 61700 ms after EPOCH_TIME gives 61700 / 1000 = 61.
     */
    public static int getTime(long timeInMillis) {
        return (int) ((timeInMillis - NemFamily.EPOCH_TIME) / 1000);
    }


    public NemFamily() {
        this.family = Families.NEM;
        this.hasDynamicFees = false;
        this.isAccountBased = true;
    }

    /**
     * The field is transient and filled lazily: it is fetched from CoreDatabase on first use and
     * reused after that. After deserialization it is null again, so it is fetched anew.
     */
    transient Nitrite mNemFamilyDB;
    private Nitrite getmNemFamilyDB() {
        if (mNemFamilyDB == null) {
            mNemFamilyDB = CoreDatabase.getInstance().getDatabaseForFamily(this);
        }
        return mNemFamilyDB;
    }

    @Override
    public NemAddress newAddress(String addressStr) throws AddressMalformedException {
        return new NemAddress(this, addressStr);
    }

    @Override
    public List<CoinType> availableSubTypes() {
       return CoinID.getSubTypes(this);
    }

    @Override
    public CoinType getSubType(String namespaceMosaic) {
        try {
            return CoinID.typeFromId(namespaceMosaic);
        } catch (Exception e) {
            // Unknown sub type: try to restore a stored mosaic definition
            Document doc = getmNemFamilyDB().getCollection("mosaic").find(Filters.eq("id", namespaceMosaic)).firstOrDefault();
            if (doc != null) {
                // Rebuilds the mosaic from its saved JSON and registers it through newMosaic, so
                // later lookups can succeed in the registry. Malformed JSON or a bad address
                // yields null, and so does a missing document.
                String originalJson = doc.get("originalJson", String.class);
                try {
                    Mosaic mosaic = Mosaic.fromJson(new JSONObject(originalJson), this);
                    newMosaic(mosaic);
                    return mosaic;
                } catch (JSONException | AddressMalformedException e1) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns at once when the id is already registered. The document is written only when
     * addCoinType reports that it added the mosaic, so repeat calls for a registered id write
     * nothing.
     */
    public void newMosaic(Mosaic mosaic) {
        if (CoinID.hasCoinType(mosaic.getId())) return;
        boolean added = CoinID.addCoinType(mosaic);
        if (added) {
            Document document = new Document();
            document.put("id", mosaic.getId());
            document.put("originalJson", mosaic.getOriginalJSONString());
            getmNemFamilyDB().getCollection("mosaic").insert(document);
        }
    }


    @Override
    public boolean canHandleMessages() {
        return true;
    }

    @Override
    @Nullable
    public MessageFactory getMessagesFactory() {
        return NemMessageFactory.getInstance();
    }

    @Override
    public NemWallet createWalletAccount(Map<KeyScheme, HDKeyEd25519> rootKeys, KeyCrypter keyCrypter, KeyParameter key) {
        // Only the DEFAULT root key is used.
        return new NemWallet(rootKeys.get(KeyScheme.DEFAULT), this, keyCrypter, key);
    }

    @Override
    public NemWallet createWalletAccountFromProtobuf(Protos.WalletPocket walletProto, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        // Only the first stored key chain is read, so the protobuf must hold at least one. The
        // stored id is kept when present.
        AccountEd25519FamilyKey rootKey = AccountEd25519FamilyKey.fromProtobuf(walletProto.getKeyChain(0), keyCrypter);
        NemWallet pocket;
        if (walletProto.hasId()) {
            pocket = new NemWallet(walletProto.getId(), rootKey, this);
        } else {
            pocket = new NemWallet(rootKey, this);
        }
        return pocket;
    }


    @Override
    public BlockchainConnection getBlockchainConnection(String serverType, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount walletAccount, boolean isTrustedNode) {
        return new NemServerClient(
                serverType,
                coinAddress,
                connectivityHelper,
                (NemWallet)walletAccount
        );
    }


}
