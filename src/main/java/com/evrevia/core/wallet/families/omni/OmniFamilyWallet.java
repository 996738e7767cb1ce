/*
 * Keeps Omni property balances and transactions alongside the Bitcoin-style account.
 * updateBalances sends one server request per property and used address. mBalanceListener receives
 * each answer, keeps it by address, and saves the property's total when the total changes. Omni
 * details from history entries are stored in their own collection, keyed by tx hash, and joined
 * with the account's Bitcoin transactions when a property's list is read. completeTransaction
 * spots a simple-send payload in a built tx and limits inputs and change to one address that holds
 * enough of the property; any other request goes to BitcoinWallet.
 */
package com.evrevia.core.wallet.families.omni;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.network.AddressStatus;
import com.evrevia.core.network.HistoryTx;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.SimpleHDKeyChain;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.bitcoin.BitBlockchainConnection;
import com.evrevia.core.wallet.families.bitcoin.BitSendRequest;
import com.evrevia.core.wallet.families.bitcoin.BitTransaction;
import com.evrevia.core.wallet.families.bitcoin.BitcoinWallet;
import com.evrevia.core.wallet.families.bitcoin.UnspentOutput;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptPattern;
import org.dizitart.no2.Document;
import org.dizitart.no2.NitriteCollection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An account of an OmniFamily coin: one DEFAULT chain; the coin's OmniPropertyDefaults properties are its
 * sub-types. A property's balance is the sum over the addresses with history of what the server's Omni balance
 * method gives; its transactions are the account's transactions whose history entry carried Omni data for it
 * (kept in the account database), as OmniTransactions. Sends go through OmniSendRequest.
 */
public class OmniFamilyWallet extends BitcoinWallet {
    private static final Logger log = LoggerFactory.getLogger(OmniFamilyWallet.class);
    private static final String COLLECTION_OMNI_TRANSACTIONS = "omni_transactions";
    /** "omni", version 0, type 0 (simple send); then the property id (4 bytes) and the amount (8 bytes). */
    private static final byte[] OMNI_SIMPLE_SEND = {0x6f, 0x6d, 0x6e, 0x69, 0, 0, 0, 0};

    /**
     * Fixed at construction; each entry is the instance that CoinID holds for its id.
     */
    private final List<OmniProperty> mProperties;
    /** Each property's balance by address, as the server last gave it. */
    private final Map<OmniProperty, Map<String, Value>> mPropertyBalances = new ConcurrentHashMap<>();

    private final GetBalanceEventListener mBalanceListener = new GetBalanceEventListener() {
        @Override
        public void onBalance(String address, int propertyId, String balance) {
            // Answers for a property id that is not one of this coin's properties are dropped.
            OmniProperty property = property(propertyId);
            if (property == null) {
                return;
            }
            // Each address's latest answer replaces its earlier one, so the total is always summed
            // from the newest value per address.
            Map<String, Value> balances = mPropertyBalances.computeIfAbsent(property, p -> new ConcurrentHashMap<>());
            balances.put(address, property.value(balance));
            // E.g. answers of 5 for one address and 3 for another give a total of 8, whatever
            // order they came in.
            Value total = property.zeroCoin();
            for (Value value : balances.values()) {
                total = total.add(value);
            }
            // The total is saved and listeners are notified only when it changes, so repeated
            // equal answers cause no notification.
            if (!total.equals(getBalance(property))) {
                saveBalance(property, total);
                queueOnNewBalance();
            }
        }

        @Override
        public void onError(String address, int propertyId, Throwable error) {
            // A failed query changes nothing, so the address keeps its last known balance.
            log.info("No Omni balance of property {} for {}: {}", propertyId, address, error.getMessage());
        }
    };

    public OmniFamilyWallet(String id, SimpleHDKeyChain chain, CoinType type) {
        super(id, type, ImmutableMap.of(KeyScheme.DEFAULT, chain));
        mProperties = properties(type);
    }

    public OmniFamilyWallet(SimpleHDKeyChain chain, CoinType type) {
        super(type, ImmutableMap.of(KeyScheme.DEFAULT, chain));
        mProperties = properties(type);
    }

    /** The coin's properties, registered in CoinID. */
    private static List<OmniProperty> properties(CoinType type) {
        ImmutableList.Builder<OmniProperty> properties = ImmutableList.builder();
        JSONArray defaults = OmniPropertyDefaults.getOmniPropertyDefaults(type);
        for (int i = 0; i < defaults.length(); i++) {
            OmniProperty property = new OmniProperty(type, defaults.getJSONObject(i));
            // When addCoinType returns false, the instance CoinID already has under that id is
            // used instead of the new one.
            if (!CoinID.addCoinType(property)) {
                property = (OmniProperty) CoinID.typeFromId(property.getId());
            }
            properties.add(property);
        }
        return properties.build();
    }

    @Nullable
    private OmniProperty property(int propertyId) {
        for (OmniProperty property : mProperties) {
            // A linear search over the properties; it returns null when the id matches none of
            // them.
            if (property.getPropertyid() == propertyId) {
                return property;
            }
        }
        return null;
    }

    @Override
    public List<CoinType> availableSubTypes() {
        // Gives the caller its own copy, so changing the returned list leaves mProperties as it
        // was.
        return new ArrayList<>(mProperties);
    }

    @Override
    public CoinType getCoinType(String coinId) throws UnsupportedCoinTypeException {
        // Property ids are checked first; any other id falls back to the base wallet.
        for (OmniProperty property : mProperties) {
            if (property.getId().equals(coinId)) {
                return property;
            }
        }
        return super.getCoinType(coinId);
    }

    // Omni balances

    /** Asks the server for the balances of the properties (the favourite ones, or all) on the used addresses. */
    @Override
    public void updateBalances(boolean favorites) {
        // The connection is read once, so the null check and every call below use the same
        // connection.
        BitBlockchainConnection connection = mConnection;
        if (connection == null) {
            return;
        }
        // E.g. 2 properties and 3 used addresses give 6 getOmniBalance calls; the answers come
        // back through mBalanceListener, not as return values.
        List<BitAddress> addresses = getAddressesWithHistory();
        // Sub-types that are not OmniProperty are skipped.
        for (CoinType type : favorites ? favoriteSubTypes() : availableSubTypes()) {
            if (type instanceof OmniProperty) {
                for (BitAddress address : addresses) {
                    connection.getOmniBalance(address.toString(), ((OmniProperty) type).getPropertyid(),
                            mBalanceListener);
                }
            }
        }
    }

    @Override
    protected void onStatusCommitted(AddressStatus<BitAddress> status) {
        // Any committed non-null status refreshes every property, not only the favourites.
        if (status.getStatus() != null) {
            updateBalances(false);
        }
    }

    // Omni transactions

    private NitriteCollection getDbOmniTransactions() {
        return getNitriteDb().getCollection(COLLECTION_OMNI_TRANSACTIONS);
    }

    /** Keeps the Omni data of a history entry ({txid, sendingaddress, referenceaddress, amount, propertyid}). */
    @Override
    protected void onHistoryTx(HistoryTx historyTx) {
        JSONObject omni = historyTx.getTxJson();
        // History entries without a propertyid are ignored; the stored JSON is keyed by the tx
        // hash.
        if (omni != null && omni.has("propertyid")) {
            setPropertyInCollection(getDbOmniTransactions(), historyTx.getTxHash().toString(), omni.toString());
        }
    }

    /** For a property, the account's transactions that moved it, as OmniTransactions (newest first). */
    @Override
    public AppCursor<BitTransaction> getTransactions(CoinType type) {
        if (!(type instanceof OmniProperty)) {
            return super.getTransactions(type);
        }
        List<BitTransaction> transactions = new ArrayList<>();
        // Every stored Omni entry is read for each property; omniTransaction filters out entries
        // of other properties.
        for (Document document : getDbOmniTransactions().find()) {
            OmniTransaction tx = omniTransaction((OmniProperty) type, document.get(KEY_DB_KEY, String.class));
            if (tx != null) {
                transactions.add(tx);
            }
        }
        // Sorts by timestamp, largest first.
        transactions.sort(Comparator.comparingLong(BitTransaction::getTimestamp).reversed());
        return new AppCursor<>(transactions);
    }

    @Override
    public BitTransaction getTransaction(String transactionHash, CoinType coinType) {
        return coinType instanceof OmniProperty ? omniTransaction((OmniProperty) coinType, transactionHash)
                : super.getTransaction(transactionHash, coinType);
    }

    @Nullable
    private OmniTransaction omniTransaction(OmniProperty property, String txHash) {
        // omniTransaction returns null when the Omni JSON or the Bitcoin tx is missing, when the
        // property id differs, or when OmniTransaction cannot be built.
        String json = getPropertyFromCollection(getDbOmniTransactions(), txHash, String.class, null);
        BitTransaction tx = getTransaction(txHash);
        if (json == null || tx == null) {
            return null;
        }
        JSONObject omni = new JSONObject(json);
        // The stored JSON holds a single property id, so each entry shows up under one property
        // only.
        if (omni.getInt("propertyid") != property.getPropertyid()) {
            return null;
        }
        try {
            return new OmniTransaction(property, tx, omni);
        } catch (Exception e) {
            // A bad stored entry is reported and skipped instead of breaking the whole list.
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }

    // sending

    @Override
    public BitSendRequest getSendToRequest(BitAddress destination, Value amount, @Nullable byte[] contractData)
            throws WalletAccountException {
        // Both send requests are built by OmniSendRequest with the chain context of this account.
        return OmniSendRequest.to(this, destination, amount, ChainContext.from(this));
    }

    @Override
    public BitSendRequest getEmptyWalletRequest(BitAddress destination, @Nullable byte[] contractData)
            throws WalletAccountException {
        return OmniSendRequest.emptyWallet(this, destination, ChainContext.from(this));
    }

    /**
     * A property send (its tx carries the Omni simple-send payload) spends only outputs of one address that holds
     * the amount and sends the change back to it: Omni takes the sender from the inputs and the receiver from the
     * last output that is not the sender's.
     */
    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        // Only a BitSendRequest whose tx holds a matching OP_RETURN payload takes the Omni path;
        // everything else is completed by BitcoinWallet.
        BitTransaction tx = request instanceof BitSendRequest ? ((BitSendRequest) request).getTx(true) : null;
        ByteBuffer payload = tx != null ? simpleSendPayload(tx) : null;
        if (payload == null) {
            super.completeTransaction(request);
            return;
        }
        BitSendRequest bitRequest = (BitSendRequest) request;
        // ByteBuffer reads big-endian at absolute offsets: the property id is bytes 8 to 11, right
        // after the marker.
        int propertyId = payload.getInt(OMNI_SIMPLE_SEND.length);
        OmniProperty property = property(propertyId);
        // The amount is bytes 12 to 19 of the 20-byte payload, in the property's raw units.
        long amount = payload.getLong(OMNI_SIMPLE_SEND.length + 4);
        BitAddress sender = null;
        // If the property is unknown or no balance has come in yet, balances is null and no sender
        // is found.
        Map<String, Value> balances = property != null ? mPropertyBalances.get(property) : null;
        for (BitAddress address : getAddressesWithHistory()) {
            Value balance = balances != null ? balances.get(address.toString()) : null;
            // Takes the first address with history whose last known balance covers the amount,
            // e.g. balances of 3 and 10 with an amount of 5 pick the second address.
            if (balance != null && balance.getBigInt().longValue() >= amount) {
                sender = address;
                break;
            }
        }
        if (sender == null) {
            throw new WalletAccountException("No address of the account holds " + amount + " units of property "
                    + propertyId);
        }
        List<UnspentOutput> candidates = new ArrayList<>();
        // Only unspent outputs paying the chosen address can be inputs, so the tx has a single
        // sending address.
        for (UnspentOutput output : getUnspentOutputs(request.useUnsafeOutputs)) {
            if (sender.equals(BitTransaction.addressOf(mCoinType, output.getScriptPubKey()))) {
                candidates.add(output);
            }
        }
        // Change goes back to the sender, so no output of another own address comes after the
        // receiver.
        bitRequest.changeAddress = sender;
        try {
            // If the sender's outputs cannot cover the amounts and fee, the
            // InsufficientMoneyException is rethrown wrapped in a WalletAccountException.
            bitRequest.complete(candidates);
        } catch (InsufficientMoneyException e) {
            throw new WalletAccountException(e);
        }
        // Signing happens only after inputs and change are fixed, and only when the request asks
        // for it.
        if (request.signTransaction) {
            signTransaction(request);
        }
    }

    /** The data of the tx's OP_RETURN output when it is an Omni simple send, else null. */
    @Nullable
    private static ByteBuffer simpleSendPayload(BitTransaction tx) {
        for (TransactionOutput output : tx.getOutputs()) {
            Script script = output.getScriptPubKey();
            // The script must be OP_RETURN plus exactly one push; the first output that matches is
            // used.
            if (ScriptPattern.isOpReturn(script) && script.getChunks().size() == 2) {
                byte[] data = script.getChunks().get(1).data;
                // The pushed data must be exactly 20 bytes (the marker plus the 12 bytes of id and
                // amount) and start with the marker.
                if (data != null && data.length == OMNI_SIMPLE_SEND.length + 12
                        && Arrays.equals(Arrays.copyOf(data, OMNI_SIMPLE_SEND.length), OMNI_SIMPLE_SEND)) {
                    return ByteBuffer.wrap(data);
                }
            }
        }
        return null;
    }
}
