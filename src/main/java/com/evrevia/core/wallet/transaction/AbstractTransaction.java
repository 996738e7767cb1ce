/*
 * Base for coin-specific wallet transactions. Each transaction is tied to its owning account and
 * coin type, and its confidence, depth and confirmations are derived from the height at which it
 * appeared. It persists itself as a Nitrite document. Subclasses supply the hash, value and other
 * coin data, and add their own fields through saveToNitrite and readFromNitrite, which write and
 * read call after handling the shared fields. save upserts the document into the account's
 * transaction collection keyed by hash, and isNew queries that same key, so both need an attached
 * account to reach the database.
 */
package com.evrevia.core.wallet.transaction;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.TransactionConfidence.ConfidenceType;
import org.bitcoinj.core.TransactionConfidence.Source;
import org.dizitart.no2.Document;
import org.dizitart.no2.NitriteId;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

import static org.dizitart.no2.objects.filters.ObjectFilters.eq;

public abstract class AbstractTransaction<T extends WalletAccount> implements CryptoTransaction<T>, Mappable,
        Serializable {

    /**
     * Owning account, set by read from the mapper's account. Depth recomputation, save and isNew
     * all depend on it being present.
     */
    protected T mAccount;
    protected CoinType mCoinType;
    /**
     * Cached depth, meaningful only while the transaction is BUILDING. getDepthInBlocks recomputes
     * it from the account on every call when an account is attached.
     */
    protected long mDepthInBlocks = 0;
    /**
     * Block height where the transaction appeared. Zero means unconfirmed, and any positive value
     * makes getConfidenceType return BUILDING.
     */
    protected long mHeight = 0;
    protected long mTimestamp = 0;
    protected boolean mIsUnknown = false;
    /**
     * Database id taken from the document in read; it stays null for a transaction that has not
     * been read from Nitrite.
     */
    private NitriteId mNitriteId;

    /**
     * Save coin specific Transaction data in Nitrite
     * @param mapper The mapper
     * @param doc The document
     */
    protected abstract void saveToNitrite(WalletAccountNitriteMapper mapper, Document doc);

    /**
     * Read coin specific Transaction data from Nitrite
     * @param mapper The entity mapper
     * @param document The document
     */
    protected abstract void readFromNitrite(WalletAccountNitriteMapper mapper, Document document);

    public NitriteId getNitriteId(){
        return mNitriteId;
    }




    @Override
    public final T getWalletAccount() {
        return mAccount;
    }

    @Override
    public final void setWalletAccount(T account) {
        this.mAccount = account;
    }

    @Override
    public final CoinType getCoinType() {
        return mCoinType;
    }

    @Override
    public final void setCoinType(CoinType coinType) {
        this.mCoinType = coinType;
    }

    @Override
    public long getAppearedAtChainHeight() {
        return mHeight;
    }

    @Override
    public void setAppearedAtChainHeight(long appearedAtChainHeight) {
        mHeight = appearedAtChainHeight;
    }

    @Override
    public long getConfirmations() {
        // Pending transactions report zero confirmations even if a depth value is still cached.
        return (getConfidenceType() == ConfidenceType.BUILDING) ? getDepthInBlocks() : 0;
    }

    @Override
    public long getDepthInBlocks() {
        if (getConfidenceType() == ConfidenceType.BUILDING) {
            if (mAccount != null) {
                // Inclusive count: a transaction that appeared at 100 with last seen block 105
                // gives 105 - 100 + 1 = 6 blocks.
                mDepthInBlocks = mAccount.getLastBlockSeenHeight() - getAppearedAtChainHeight() + 1;
            }

            // Clamped so that a last-seen height behind the appearance height yields 0 rather than
            // a negative depth.
            return (mDepthInBlocks > 0) ? mDepthInBlocks : 0;
        } else {
            return 0;
        }
    }

    @Override
    public void setDepthInBlocks(long depthInBlocks) {
        // Stores the given value minus the appearance height, clamped at zero. With an account
        // attached, getDepthInBlocks overwrites this value on its next call.
        this.mDepthInBlocks = depthInBlocks - getAppearedAtChainHeight();
        this.mDepthInBlocks = (this.mDepthInBlocks > 0) ? this.mDepthInBlocks : 0;
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.VALUE_TRANSFER;
    }

    @Override
    public List<CryptoOutput> getSubTypeCryptoOutputs() {
        return ImmutableList.of();
    }

    @Override
    public boolean isTrimmed() {
        return false;
    }

    @Override
    public boolean isProcessed() {
        return true;
    }

    @Override
    public boolean isGenerated() {
        return false;
    }

    @Override
    @Nullable
    public TxMessage getMessage() { return null; }

    @Override
    public ConfidenceType getConfidenceType() {
        // Confidence is derived solely from the height, which is why setConfidenceType stores
        // nothing.
        return (mHeight > 0) ? ConfidenceType.BUILDING : ConfidenceType.PENDING;
    }

    @Override
    public void setConfidenceType(ConfidenceType type) {
    }

    @Override
    public Source getSource() {
        return Source.NETWORK;
    }

    @Override
    public void setSource(Source source) {
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    @Override
    public List<LinkedHashMap<String,String>> getExtras(){
        return ImmutableList.of();
    }

    public void save() {
        if(mAccount != null) {
            // Upsert, because the third argument is true: it replaces the document whose hash
            // matches, or inserts one if none does.
            this.mAccount.getDbTransactions().update(eq(KEY_DB_HASH, getHashAsString()), this, true);
        } else {
            // Thrown as an Error rather than an Exception, so ordinary catch (Exception) handlers
            // will not catch it.
            throw new Error("Account is null in Transaction");
        }
    }

    public boolean isNew(){
        if(mAccount != null) {
            // Uses the same hash filter as save, so a transaction counts as new exactly when save
            // would insert rather than update.
            return this.mAccount.getDbTransactions().find(eq(KEY_DB_HASH, getHashAsString())).totalCount() == 0 ;
        }else{
            // Without an account there is no collection to check, so the transaction is treated as
            // new.
            return true;
        }
    }

    @Override
    public final Document write(NitriteMapper mapper) {
        Document doc = new Document();
        doc.put(KEY_DB_HASH, getHashAsString());
        // Uses the same height > 0 rule as getConfidenceType.
        doc.put(KEY_DB_IS_CONFIRMED,getAppearedAtChainHeight()>0);
        // Unconfirmed transactions get the maximum timestamp
        doc.put(KEY_DB_TIMESTAMP, getConfidenceType() == ConfidenceType.BUILDING ? getTimestamp() : Long.MAX_VALUE );
        doc.put(KEY_DB_IS_SEND,isSend());
        AbstractAddress address = getAddress();
        if(address != null){
            doc.put(KEY_DB_ADDRESS,address.getAddress());
        }


        // The cast assumes the collection was opened with a WalletAccountNitriteMapper; any other
        // mapper throws ClassCastException here.
        saveToNitrite((WalletAccountNitriteMapper) mapper, doc);
        return doc;
    }

    @Override
    public final void read(NitriteMapper mapper, Document document) {
        mNitriteId = document.getId();
        WalletAccountNitriteMapper accountMapper = (WalletAccountNitriteMapper) mapper;
        T account = (T) accountMapper.getWalletAccount();
        // Account and coin type are set before readFromNitrite so subclass code can rely on them.
        // A mapper without an account fails on getCoinType.
        setWalletAccount(account);
        setCoinType(account.getCoinType());
        readFromNitrite(accountMapper, document);
    }

    public boolean isUnknown() {
        return mIsUnknown;
    }


}
