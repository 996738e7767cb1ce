/*
 * Wraps an Algorand transaction model as a wallet transaction. Construction reads sender,
 * recipient, amount and confirmation round from the model. Id and fee are read from the model on
 * demand. Direction and signed value depend on whether the owning account holds the sender
 * address. The model is saved to Nitrite as Gson JSON and rebuilt from it, and the broadcast bytes
 * are attached separately.
 */
package com.evrevia.core.wallet.families.algorand;

import com.algorand.algosdk.algod.client.model.Transaction;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionConfidence;
import org.bouncycastle.util.encoders.Base64;
import org.dizitart.no2.Document;

public class AlgorandTransaction extends AbstractTransaction {
    private static final String KEY_DB_RAW_TRANSACTION = "rawTx";
    /**
     * Backing model; setHash and setFee write into it, so later reads reflect those changes.
     */
    private Transaction txJson;
    private AbstractAddress sender, recipient;
    private Value value;
    /**
     * Encoded bytes for broadcast, unset until setRawBytes is called.
     */
    private byte[] broadcastBytes;

    public AlgorandTransaction(CoinType type, Transaction tx) throws AddressMalformedException {
        mCoinType = type;
        fromTx(tx);
    }

    public AlgorandTransaction(AlgorandWallet account, CoinType type, Transaction tx) throws AddressMalformedException {
        mAccount = account;
        mCoinType = type;
        fromTx(tx);
    }

    private void fromTx(Transaction tx) throws AddressMalformedException {
        txJson = tx;

        // Only transactions reported with a round get a chain height; otherwise the height is left
        // untouched.
        if (tx.getRound() != null) {
            this.setAppearedAtChainHeight(tx.getRound().longValue());
        }
        sender = mCoinType.newAddress(tx.getFrom());
        // Non-payment transactions keep a zero value and a null recipient.
        value = mCoinType.zeroCoin();
        if (tx.getPayment() != null) {
            recipient = mCoinType.newAddress(tx.getPayment().getTo());
            value = mCoinType.value(tx.getPayment().getAmount());
        }
    }

    public void setHash(String hash) {
        txJson.setTx(hash);
    }

    @Override
    public Sha256Hash getHash() {
        // The id is unpadded Base32 text, and its decoded bytes are wrapped as the hash.
        return Sha256Hash.wrap(BaseEncoding.base32().omitPadding().decode(txJson.getTx()));
    }

    @Override
    public String getHashAsString() {
        return txJson.getTx();
    }

    @Override
    public byte[] getHashBytes() {
        return Base64.decode(getHashAsString());
    }

    @Override
    public TransactionConfidence.Source getSource() {
        return TransactionConfidence.Source.NETWORK;
    }

    @Override
    public Value getValue() {
        // When the owning account holds the sender, the value is negated and the fee subtracted.
        // For example, 4000 sent with a fee of 1000 gives -5000, while received or account-less
        // transactions give the plain amount.
        Value finalValue = value != null ? value : mCoinType.zeroCoin();
        if (mAccount != null && mAccount.isAddressMine(sender)) {
            Value fee = getFee();
            finalValue = finalValue.negate();
            return fee != null ? finalValue.subtract(fee) : finalValue;
        }
        return finalValue;
    }

    @Override
    @Nullable
    public Value getFee() {
        return mCoinType.value(txJson.getFee());
    }

    public void setFee(BigInteger fee) {
        txJson.setFee(fee);
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        // A transaction without a recipient reports no outputs.
        if (recipient != null) {
            return new ArrayList<CryptoTransaction.CryptoOutput>() {
                {
                    add(new CryptoTransaction.CryptoOutput(recipient, value));
                }
            };
        }
        return new ArrayList<>();
    }

    @Override
    public AbstractAddress getAddress() {
        // Shows the counterparty: the recipient for sends and the sender otherwise.
        if (isSend()) {
            return recipient;
        } else {
            return sender;
        }
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        return ImmutableList.of(new CryptoTransaction.CryptoOutput(getAddress(), value));
    }

    @Override
    public CryptoTransaction.TransactionType getTransactionType() {
        if (txJson.getPayment() != null) {
            return CryptoTransaction.TransactionType.VALUE_TRANSFER;
        }
        return CryptoTransaction.TransactionType.OTHER;
    }

    @Override
    public boolean isSend() {
        // Without an account every transaction counts as sent; otherwise direction follows the
        // sign from getValue.
        if (mAccount == null) {
            return true;
        }
        return getValue().signum() < 0;
    }

    @Override
    public boolean isInternal() {
        return sender.equals(recipient);
    }

    @Override
    public byte[] getRawTx() {
        // An empty array, never null, stands for missing broadcast bytes.
        return this.broadcastBytes != null ? this.broadcastBytes : new byte[0];
    }

    private void fromJson(String txJson) {
        Gson gson = new Gson();
        try {
            fromTx(gson.fromJson(txJson, Transaction.class));
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.getInstance().logException(e);
        }
    }

    @Override
    public void saveToNitrite(WalletAccountNitriteMapper mapper, Document document) {
        Gson gson = new Gson();
        // Only the model is saved. Sender, recipient and value are recomputed by fromTx on load,
        // and the broadcast bytes are not stored.
        document.put(KEY_DB_RAW_TRANSACTION, gson.toJson(txJson));
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        fromJson(document.get(KEY_DB_RAW_TRANSACTION, String.class));
        Long ts = document.get("_ts", Long.class);
        // A stored timestamp of Long.MAX_VALUE is read back as 0.
        if (ts.equals(Long.MAX_VALUE)) {
            ts = 0L;
        }
        setTimestamp(ts);
    }

    public Transaction getOriginalTx() {
        return txJson;
    }

    public void setRawBytes(byte[] rawBytes) {
        broadcastBytes = rawBytes;
    }
}
