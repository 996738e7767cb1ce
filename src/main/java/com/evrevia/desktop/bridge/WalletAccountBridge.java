/*
 * Exposes wallet-account operations to the desktop UI as strings, mostly JSON built by the shared
 * EvreviaBridge, looking each account up by id in WalletApplication. Methods that take a scheme
 * index pick an entry of the account's availableKeySchemes list, so the index only means something
 * against that list's order. Transaction listing shares one cached cursor, a running range end and
 * stats built from that cursor across calls. Callers page with loadMoreTransactions and clear the
 * cursor with resetTransactionCursor and resetCursorPosition before reading another account or
 * coin, because the cursor is reused until cleared.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.app.WalletApplication;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.PaymentIdException;
import com.evrevia.core.uri.CoinURI;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.TransactionStats;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.HDUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletAccountBridge {
    private static final Logger log = LoggerFactory.getLogger(WalletAccountBridge.class);
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static WalletAccountBridge mInstance = null;
    private final EvreviaBridge mBridge;
    private WalletApplication mWApp;

    // Singleton Cursor Handling
    private final int TRANSACTION_PAGER = 50;
    /**
     * Built lazily by getTransactionsRange or getAllTransactionsLength, replaced by
     * getTransactionsFiltered, and kept until resetTransactionCursor clears it, whatever account
     * or coin id later calls pass.
     */
    private AppCursor mTransactionsCursor;
    private AppCursor mTransactionsFilteredCursor;
    /**
     * Stats derived from the cached cursor; null means none have been built, and
     * getTransactionStats then returns null.
     */
    private TransactionStats mTransactionStats;
    /**
     * Range end passed to the cursor; starts at one page of 50 and grows by 50 per
     * loadMoreTransactions call, so after two calls it is 150.
     */
    private int mCursorPosition = TRANSACTION_PAGER;

    /**
     * Later calls return the first instance, so the bridge passed to them is ignored.
     */
    public static WalletAccountBridge getInstance(EvreviaBridge mEvreviaBridge){
        if (mInstance == null){
            mInstance = new WalletAccountBridge(mEvreviaBridge);
        }
        return mInstance;
    }

    public WalletAccountBridge(EvreviaBridge evreviaBridge){
        mWApp = WalletApplication.factory();
        mBridge = evreviaBridge;
    }

    public void setDescription(String accountId, String description){
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account != null){
            account.setDescription(description);
        }
    }

    /**
     * Returns the account's current receive address as JSON text, or null when the id matches no
     * account or any step throws.
     */
    public String getReceiveAddress(String accountId){
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            try{
                return mBridge.addressToJSON(account.getReceiveAddress(), (AbstractWallet) account).toString();
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * scheme indexes availableKeySchemes; an out-of-range index throws inside the try and yields
     * null, as does an absent address for that scheme.
     */
    public String getReceiveAddressForScheme(String accountId, int scheme) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            try{
                List<KeyScheme> schemes = account.availableKeySchemes();
                Optional<AbstractAddress> address = account.getReceiveAddress(schemes.get(scheme), false);
                return address.isPresent() ? mBridge.addressToJSON(address.get(), (AbstractWallet) account).toString() : null;
            }catch( Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Parses the address string with the account's coin type and builds a URI holding only that
     * address, the other URI parts passed as null; null comes back for an unknown account or an
     * unparseable address.
     */
    public String getCoinURIForAddress(String accountId, String address){
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            account.getCoinType();
            try{
                AbstractAddress addr = account.getCoinType().newAddress(address);
                return CoinURI.convertToCoinURI(addr, null, null, null);
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Same path as getCoinURIForAddress, with the message passed into the URI as well.
     */
    public String getCoinURIForAddressAndMessage(String accountId, String address, String message){
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            account.getCoinType();
            try{
                AbstractAddress addr = account.getCoinType().newAddress(address);
                return CoinURI.convertToCoinURI(addr, null, null, message, null);
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The account id must resolve, since the account is used without a null check; each ordered
     * sub type becomes one element of the returned JSON array.
     */
    public String getAvailableSubTypes(String accountId){
        WalletAccount account = mWApp.getWalletAccount(accountId);
        JSONArray subTypes = (JSONArray)account.availableSubTypesOrdered().stream()
                .map(coinType -> mBridge.coinTypeToJSON((CoinType) coinType))
                .collect(EvreviaBridge.jsonArrayCollector);
        return subTypes.toString();
    }

    /**
     * Favorites apply only to sub types: an unknown account or a coin id whose type is not a sub
     * type gives false.
     */
    public boolean isFavorite(String accountId, String coinId)
    {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            CoinType coinType = CoinID.typeFromId(coinId);
            if(coinType.isSubType())
            {
                return account.isFavorite(coinType);
            }
        }
        return false;
    }

    /**
     * Does nothing unless the account exists and the coin id resolves to a sub type, the same
     * guard isFavorite uses.
     */
    public void addToFavorites(String accountId, String coinId)
    {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            CoinType coinType = CoinID.typeFromId(coinId);
            if(coinType.isSubType())
            {
                account.addToFavorites(coinType);
            }
        }
    }

    public void removeFromFavorites(String accountId, String coinId)
    {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            CoinType coinType = CoinID.typeFromId(coinId);
            if(coinType.isSubType())
            {
                account.removeFromFavorites(coinType);
            }
        }
    }

    public String getPublicKeySerialized(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        return account.getPublicKeySerialized();
    }

    /**
     * Tries the serialized key of the scheme at that index; when that key is absent, the index is
     * out of range or anything throws, it falls back to the account's default serialized key.
     */
    public String getPublicKeySerializedWithSchemeIndex(String accountId, int scheme){
        WalletAccount account = mWApp.getWalletAccount(accountId);
        try{
            List<KeyScheme> schemes = account.availableKeySchemes();
            Optional<String> pubKey = account.getPublicKeySerialized(schemes.get(scheme));
            if(pubKey.isPresent()) return pubKey.get();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return getPublicKeySerialized(accountId);
    }

    /**
     * Uses index 0, the first entry of availableKeySchemes.
     */
    public String getDerivationPath(String accountId){
        return getDerivationPathWithSchemeIndex(accountId, 0);
    }

    /**
     * Looks the chosen scheme up in the account's derivation spec and formats its child numbers
     * with HDUtils.formatPath; null when the account has no spec, the scheme has no entry, or
     * anything throws.
     */
    public String getDerivationPathWithSchemeIndex(String accountId, int scheme) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        try {
            Optional<DerivationSpec> spec = account.getSpec();
            if(!spec.isPresent()) return null;
            Map<KeyScheme, List<ChildNumber>> derivation = spec.get().getDerivation();
            List<KeyScheme> schemes = account.availableKeySchemes();
            KeyScheme key = schemes.get(scheme);
            if(!derivation.containsKey(key)) return null;
            return HDUtils.formatPath(derivation.get(key));
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calls generatePaymentId on the address object returned by getReceiveAddress, then serializes
     * that same object, so the JSON carries the generated id.
     */
    public String generateAddressPaymentId(String accountId)
    {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null)
        {
            try{
                AbstractAddress address = account.getReceiveAddress();
                address.generatePaymentId();
                return mBridge.addressToJSON(address, (AbstractWallet) account).toString();
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Any exception raised while setting the id or serializing is caught here and turned into
     * null.
     */
    public String setAddressReceivePaymentId(String accountId, String paymentId) throws PaymentIdException {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if(account != null) {
            try {
                AbstractAddress address = account.getReceiveAddress();
                address.setPaymentId(paymentId);
                return mBridge.addressToJSON(address, (AbstractWallet) account).toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public String getTransactionsRange(String accountId, String coinId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        // A null coinId selects the account's main coin type.
        CoinType coinType = coinId != null ? account.getCoinType(coinId) : account.getCoinType();

        // The coin type only matters when the cursor is first built; later calls reuse the cached
        // cursor even with a different coinId, while coinType still drives stats and JSON
        // conversion.
        if(mTransactionsCursor == null){
            mTransactionsCursor = account.getTransactions(coinType);
        }

        // Stats are rebuilt only for a non-sub type; for a sub type the previous stats stay in
        // place.
        if(!coinType.isSubType()) {
            mTransactionStats = new TransactionStats(coinType, mTransactionsCursor);
        }

        // Each transaction read with the current range end is converted, with the account and coin
        // type, into one element of a JSON array.
        JSONArray jsonArray = (JSONArray)mTransactionsCursor.getRange(mCursorPosition).stream()
                .map(transaction -> mBridge.transactionToJson((AbstractWallet) account, coinType,
                        (AbstractTransaction) transaction))
                .collect(EvreviaBridge.jsonArrayCollector);
        return jsonArray.toString();
    }

    /**
     * Only moves the range end forward a page and returns it; the next range or filtered call
     * reads with the new value.
     */
    public int loadMoreTransactions() {
        mCursorPosition += TRANSACTION_PAGER;
        return mCursorPosition;
    }

    /**
     * Makes the next range or length call query the account again.
     */
    public void resetTransactionCursor(){
        mTransactionsCursor = null;
    }

    public void resetCursorPosition(){
        mCursorPosition = TRANSACTION_PAGER;
    }

    /**
     * Builds the cursor the same way as getTransactionsRange if none is cached, so whichever runs
     * first leaves the cursor the other reuses.
     */
    public int getAllTransactionsLength(String accountId, String coinId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        CoinType coinType = coinId != null ? account.getCoinType(coinId) : account.getCoinType();
        if(mTransactionsCursor == null){
            mTransactionsCursor = account.getTransactions(coinType);
        }
        return mTransactionsCursor.size();
    }

    /**
     * coinId is used only when the account's own coin type is a sub type; otherwise the main type
     * is used and coinId is ignored.
     */
    public String getTransactionsFiltered(String accountId, String coinId, String filterData)
    {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        CoinType coinType;
        if(account.getCoinType().isSubType()){
            coinType = account.getCoinType(coinId);
        }
        else
        {
            coinType = account.getCoinType();
        }
        CryptoTransaction.TransactionFilter filter = new CryptoTransaction.TransactionFilter(coinType, filterData);
        // Replaces the cached cursor unconditionally, so later range and length calls read the
        // filtered result until it is reset.
        mTransactionsCursor = account.getTransactions(filter);
        mTransactionStats = new TransactionStats(coinType, mTransactionsCursor);
        JSONArray jsonArray = (JSONArray)mTransactionsCursor.getRange(mCursorPosition).stream()
                .map(transaction -> mBridge.transactionToJson((AbstractWallet) account, coinType,
                        (AbstractTransaction) transaction))
                .collect(EvreviaBridge.jsonArrayCollector);
        return jsonArray.toString();
    }

    /**
     * Null until stats are built by a range, filter or setTransactionStats call.
     */
    public String getTransactionStats(){
        return mTransactionStats != null ? mBridge.transactionStatsToJSON(mTransactionStats).toString(): null;
    }

    public void resetTransactionStats(){
        mTransactionStats = null;
    }

    /**
     * Builds stats from the currently cached cursor instead of querying the account; sub-type
     * accounts get null stats.
     */
    public void setTransactionStats(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (!account.getCoinType().isSubType()) {
            CoinType coinType = account.getCoinType();
            mTransactionStats = new TransactionStats(coinType, mTransactionsCursor);
        }
        else{
            mTransactionStats = null;
        }
    }
}
