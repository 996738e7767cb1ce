/*
 * Contract that every wallet transaction implements across coin families, plus the document keys
 * used to persist and query transactions. It also defines two helper types. CryptoOutput pairs an
 * address with an amount and an optional fee. TransactionFilter turns a user query string into
 * send/receive flags, a yearly time range or a free-text search.
 */
package com.evrevia.core.wallet.transaction;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.EthFamily;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionConfidence;

public interface CryptoTransaction<T extends WalletAccount> {
    /**
     * Field names written by AbstractTransaction.write. KEY_DB_HASH is also the lookup key for
     * save and isNew.
     */
    String KEY_DB_HASH = "_hash";
    String KEY_DB_IS_SEND = "_send";
    String KEY_DB_ADDRESS = "_address";
    String KEY_DB_TIMESTAMP = "_ts";
    String KEY_DB_IS_CONFIRMED = "_confirmed";

    enum TransactionType {
        UNDEFINED,
        VALUE_TRANSFER,
        SUBTYPE_TRANSFER,
        BNB_NEW_ORDER,
        BNB_CANCEL_ORDER,
        TRIGGER_SMART_CONTRACT,
        OTHER
    }

    class CryptoOutput {
        final AbstractAddress  abstractAddress;
        final Value value;
        final Value fee;

        public CryptoOutput(AbstractAddress address, Value value) {
            this.abstractAddress = address;
            this.value = value;
            // The two-argument form leaves the fee null.
            this.fee = null;
        }

        public CryptoOutput(AbstractAddress address, Value value, Value fee) {
            this.abstractAddress = address;
            this.value = value;
            this.fee = fee;
        }

        public AbstractAddress getAddress() { return abstractAddress; }

        public Value getValue() { return value; }
    }

    class TransactionFilter{
        /**
         * Parsed result: at most one constructor branch sets anything. A null query string leaves
         * every field at its default, including a zero time range.
         */
        public String query = null;
        public boolean isSend = false;
        public boolean isReceive = false;
        public long timestampFrom;
        public long timestampTo;
        public TransactionFilter(CoinType coinType,String queryString){
            if(queryString != null){
                // The prefixed forms are matched exactly and case-sensitively; any other string
                // becomes a free-text query.
                if(queryString.equals("filter:sent")){
                    isSend = true;
                }else if(queryString.equals("filter:receive")){
                    isReceive = true;
                }else if(queryString.startsWith("filter:year:")){
                    String yearStr = queryString.substring("filter:year:".length());
                    // A non-numeric year makes the constructor throw NumberFormatException.
                    int year = Integer.valueOf(yearStr);
                    // The deprecated Date constructor takes years since 1900 and uses the local
                    // time zone. For example, filter:year:2021 gives local midnight on 1 January
                    // 2021 up to 1 January 2022, both divided by 1000 to get seconds.
                    this.timestampFrom = new Date(year-1900,0,1).getTime()/1000;
                    this.timestampTo = new Date(year-1900+1,0,1).getTime()/1000;
                }else{
                    // Only EthFamily coins get the query lowercased; every other coin keeps the
                    // query's original case.
                    this.query = (coinType instanceof EthFamily)?queryString.toLowerCase():queryString;
                }
            }
        }
    }

    T getWalletAccount();

    void setWalletAccount(T account);

    CoinType getCoinType();

    void setCoinType(CoinType coinType);

    Sha256Hash getHash();

    String getHashAsString();

    byte[] getHashBytes();

    TransactionConfidence.ConfidenceType getConfidenceType();

    void setConfidenceType(TransactionConfidence.ConfidenceType type);

    long getAppearedAtChainHeight();

    void setAppearedAtChainHeight(long appearedAtChainHeight);

    TransactionConfidence.Source getSource();

    void setSource(TransactionConfidence.Source source);

    long getConfirmations();

    long getDepthInBlocks();

    void setDepthInBlocks(long depthInBlocks);

    long getTimestamp();

    void setTimestamp(long timestamp);

    Value getValue();

    @Nullable
    Value getFee();

    @Nullable
    TxMessage getMessage();

    @Deprecated
    List<CryptoOutput> getSentTo();

    AbstractAddress getAddress();

    List<CryptoOutput> getCryptoOutputs();

    List<CryptoOutput> getSubTypeCryptoOutputs();

    TransactionType getTransactionType();

    boolean isProcessed();

    boolean isGenerated();

    boolean isSend();

    boolean isInternal();

    boolean isTrimmed();

    String toString();

    boolean equals(Object o);

    byte[] getRawTx();

    List<LinkedHashMap<String,String>> getExtras();
}
