/*
 * Wraps one Binance DEX transaction for the wallet, built either from a Transaction fetched from
 * the chain or from an unsigned message that is about to be broadcast. Both constructors end in
 * fromTx, which copies hash, addresses, fee, timestamp, asset, type and memo into fields and keeps
 * the source Transaction as origTx. Direction and sign come from whether the owning account holds
 * the sender address. For broadcasting, setEncodedSig must be called before getRequestBody, which
 * joins the encoded messageToSign with that signature. Persistence stores only origTx as JSON, and
 * reading rebuilds every field through the same fromTx.
 */
package com.evrevia.core.wallet.families.binance;

import com.binance.dex.api.client.domain.Transaction;
import com.binance.dex.api.client.domain.broadcast.TransactionOption;
import com.binance.dex.api.client.encoding.message.BinanceDexTransactionMessage;
import com.binance.dex.api.client.encoding.message.InputOutput;
import com.binance.dex.api.client.encoding.message.NewOrderMessage;
import com.binance.dex.api.client.encoding.message.Token;
import com.binance.dex.api.client.encoding.message.TransferMessage;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

import okhttp3.RequestBody;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionConfidence;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinanceTransaction extends AbstractTransaction {
    private static Logger log = LoggerFactory.getLogger(BinanceTransaction.class);

    private String hash;
    private BinanceAddress sender;
    private BinanceAddress recipient;
    /**
     * Holds a nonzero amount only when the asset is exactly "BNB"; token amounts are read from
     * origTx instead.
     */
    private Value value;
    private String asset;
    private String txType;
    private Value fee;
    private Integer code;
    private String data;

    private String txJson;
    private Transaction origTx;

    private BinanceDexTransactionMessage messageToSign;
    private transient BigInteger sequence;
    private byte[] encodedSig;
    private String memo;

    private static final String KEY_DB_RAW_TRANSACTION = "rawTx";

    private static final String BNB_ASSET_KEY = "BNB";

    public BinanceTransaction(BinanceWallet account, Transaction tx) throws AddressMalformedException {
        mAccount = account;
        mCoinType = account.getCoinType();
        fromTx(tx);
    }

    public BinanceTransaction(BinanceWallet account, BinanceDexTransactionMessage message, String memo) throws AddressMalformedException {
        mAccount = account;
        mCoinType = account.getCoinType();
        this.messageToSign = message;

        Transaction origTx = new Transaction();
        origTx.setBlockHeight(0l);
        origTx.setTxFee(mCoinType.zeroCoin().toPlainString());
        origTx.setTimeStamp("0");
        origTx.setMemo(memo);

        // Only transfers get addresses, amount, type and asset; any other message leaves txType
        // null, so getTransactionType reports OTHER.
        if (message instanceof  TransferMessage) {
            origTx.setFromAddr(((TransferMessage) message).getInputs().get(0).getAddress());
            origTx.setToAddr(((TransferMessage) message).getOutputs().get(0).getAddress());

            // Reads just the first input and its first coin, so a multi-input or multi-coin
            // transfer is shown by that one entry.
            Long amount = ((TransferMessage) message).getInputs().get(0).getCoins().get(0).getAmount();
            origTx.setValue(mCoinType.value(amount.longValue()).toPlainString());

            origTx.setTxType(com.binance.dex.api.client.domain.TransactionType.TRANSFER.toString());
            origTx.setTxAsset(((TransferMessage) message).getInputs().get(0).getCoins().get(0).getDenom());
        }

        fromTx(origTx);
    }

    private void fromTx(Transaction tx) throws AddressMalformedException {
        origTx = tx;
        setAppearedAtChainHeight(tx.getBlockHeight().intValue());
        hash = tx.getTxHash();
        // Lower-cased here and in setHash, so a stored hash is always in lower case when
        // getHashAsString returns it.
        if (hash != null) {
            hash = hash.toLowerCase();
        }
        if (tx.getFromAddr() != null) {
            sender = (BinanceAddress) mCoinType.newAddress(tx.getFromAddr());
        }
        if (tx.getToAddr() != null) {
            recipient = (BinanceAddress) mCoinType.newAddress(tx.getToAddr());
        }

        // A missing fee counts as zero rather than leaving fee null.
        fee = mCoinType.value(tx.getTxFee() != null ? tx.getTxFee() : "0");
        code = tx.getCode();
        data = tx.getData();

        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // The pattern treats the trailing Z as a literal, so the text is read as UTC only because
        // the zone is set on the next lines.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        try {
            // Milliseconds are divided down to whole seconds, so 1500 ms becomes 1.
            mTimestamp = df.parse(tx.getTimeStamp()).getTime() / 1000;
        } catch (ParseException e) {
            mTimestamp = 0;
        }

        asset = tx.getTxAsset();
        txType = tx.getTxType();

        value = mCoinType.zeroCoin();
        // A transfer of any other asset keeps value at zero, so BNB balances are not changed by
        // token movements.
        if (tx.getValue() != null && asset != null && asset.equals(BNB_ASSET_KEY)) {
            value = mCoinType.value(tx.getValue());
        }

        memo = tx.getMemo();
    }

    /**
     * Also writes the hash into origTx, because saveToNitrite persists origTx rather than these
     * fields.
     */
    public void setHash(String hash) {
        this.hash = hash.toLowerCase();
        origTx.setTxHash(this.hash);
    }

    @Override
    public Sha256Hash getHash() {
        // Sha256Hash.wrap needs a 64-character hex string, so the hash must be known before this
        // is called.
        return Sha256Hash.wrap(hash);
    }

    @Override
    public String getHashAsString() {
        return hash;
    }

    @Override
    public byte[] getHashBytes() {
        return Hex.decode(hash);
    }

    @Override
    public TransactionConfidence.Source getSource() {
        return TransactionConfidence.Source.NETWORK;
    }

    /**
     * Outgoing amounts are negated: a 5 BNB send reports -5, while a token transfer reports 0
     * either way.
     */
    @Override
    public Value getValue() {
        Value finalValue = value != null ? value : mCoinType.zeroCoin();
        if (mAccount != null && mAccount.isAddressMine(sender)) {
            return finalValue.negate();
        }
        return finalValue;
    }

    @Nullable
    @Override
    public Value getFee() {
        return fee;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        return new ArrayList<CryptoTransaction.CryptoOutput>() {{
            add(new CryptoTransaction.CryptoOutput(recipient, value));
        }};
    }

    /**
     * Returns the counterparty: the recipient for sends, the sender for receipts.
     */
    @Override
    public AbstractAddress getAddress() {
        if (isSend()) {
            return recipient;
        } else {
            return sender;
        }
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        return ImmutableList.of(
                new CryptoTransaction.CryptoOutput(getAddress(), value)
        );
    }

    /**
     * Only non-BNB transfers produce an entry; the token is looked up by asset symbol, and an
     * unknown symbol gives an empty list.
     */
    @Override
    public List<CryptoTransaction.CryptoOutput> getSubTypeCryptoOutputs() {
        if (getTransactionType().equals(CryptoTransaction.TransactionType.SUBTYPE_TRANSFER)) {
            CoinType subType = mCoinType.getSubType(origTx.getTxAsset());
            if (subType != null) {
                return ImmutableList.of(
                        new CryptoTransaction.CryptoOutput(getAddress(), subType.value(origTx.getValue()))
                );
            }
        }

        return ImmutableList.of();
    }

    /**
     * Matching on the type name ignores case, while the BNB check on the asset is exact.
     */
    @Override
    public CryptoTransaction.TransactionType getTransactionType() {
        if (txType == null) {
            return CryptoTransaction.TransactionType.OTHER;
        }
        if (txType.equalsIgnoreCase(com.binance.dex.api.client.domain.TransactionType.NEW_ORDER.toString())) {
            return CryptoTransaction.TransactionType.BNB_NEW_ORDER;
        } else if (txType.equalsIgnoreCase(com.binance.dex.api.client.domain.TransactionType.TRANSFER.toString())) {
            if (asset != null && asset.equals(BNB_ASSET_KEY)) {
                return CryptoTransaction.TransactionType.VALUE_TRANSFER;
            } else {
                return CryptoTransaction.TransactionType.SUBTYPE_TRANSFER;
            }
        } else if (txType.equalsIgnoreCase(com.binance.dex.api.client.domain.TransactionType.CANCEL_ORDER.toString())) {
            return CryptoTransaction.TransactionType.BNB_CANCEL_ORDER;
        }

        return CryptoTransaction.TransactionType.OTHER;
    }

    /**
     * Without an owning account every transaction counts as incoming.
     */
    @Override
    public boolean isSend() {
        return mAccount != null
                ? mAccount.isAddressMine(sender)
                : false;
    }

    /**
     * True for a transfer whose sender and recipient are the same address.
     */
    @Override
    public boolean isInternal() {
        return sender != null && sender.equals(recipient);
    }

    @Override
    public byte[] getRawTx() {
        return new byte[0];
    }

    /**
     * A non-empty memo becomes a type 1 message, which BinanceTxMessage reports as PUBLIC.
     */
    @Override
    public TxMessage getMessage() {
        if (memo != null && !memo.equalsIgnoreCase("")) {
            return new BinanceTxMessage(memo.getBytes(Charset.forName("UTF-8")), 1);
        } else {
            return null;
        }
    }

    /**
     * Yields at most one map, keyed by the transaction type and holding the data string; no data
     * gives an empty list.
     */
    @Override
    public List<HashMap<String, String>> getExtras() {
        List<HashMap<String, String>> extras = new ArrayList<>();

        if (data != null) {
            extras.add(new LinkedHashMap<String, String>() {{
                put(txType, data);
            }});
        }
        return extras;
    }

    /**
     * On a parse failure the error is logged and reported, and the fields keep their previous
     * values.
     */
    private void fromJson(String txJson) {
        Gson gson = new Gson();
        try {
            fromTx(gson.fromJson(txJson, Transaction.class));
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.getInstance().logException(e);
        }
    }

    public BinanceDexTransactionMessage getBinanceTransactionMessage() {
        return messageToSign;
    }

    public void setEncodedSig(byte[] encodedSig) {
        this.encodedSig = encodedSig;
    }

    public String getEncodedSig() {
        return Hex.toHexString(encodedSig);
    }

    /**
     * Requires setEncodedSig to have been called first, since the stored signature is encoded
     * alongside the message; a null memo is sent as an empty string.
     */
    public RequestBody getRequestBody(BinanceWallet wallet) throws IOException {
        byte[] msgEncoded = encodeBinanceDexTransactionMessage(wallet);

        TransactionOption options = new TransactionOption(memo != null ? memo : "", 12L, null);
        return TransactionRequestAssembler.createRequestBody(
                TransactionRequestAssembler.encodeStdTx(msgEncoded, encodedSig, options));
    }

    /**
     * Only transfer and new-order messages are encoded; any other message yields an empty byte
     * array.
     */
    private byte[] encodeBinanceDexTransactionMessage(BinanceWallet wallet) throws IOException {
        if (messageToSign instanceof TransferMessage) {
            return TransactionRequestAssembler.encodeTransferMessage((TransferMessage) messageToSign);
        } else if (messageToSign instanceof NewOrderMessage) {
            return TransactionRequestAssembler.encodeNewOrderMessage((NewOrderMessage) messageToSign, wallet);
        }

        return new byte[0];
    }

    /**
     * Stores only origTx, so messageToSign and the signature are not kept across a save and
     * reload.
     */
    @Override
    public void saveToNitrite(WalletAccountNitriteMapper mapper, Document document) {
        Gson gson = new Gson();
        document.put(KEY_DB_RAW_TRANSACTION, gson.toJson(origTx));
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        txJson = document.get(KEY_DB_RAW_TRANSACTION, String.class);
        fromJson(txJson);
    }

    /**
     * Compares the asset case-insensitively against the token symbol, and returns false when the
     * asset is unknown.
     */
    public boolean containsCoinType(BinanceToken subType) {
        return asset != null ? asset.equalsIgnoreCase(subType.getAssetSymbol()) : false;
    }

    public Transaction getOrigTx() {
        return origTx;
    }
}
