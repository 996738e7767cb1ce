/*
 * Wraps one FIO blockchain transaction held as a FioTransactionJson and turns it into the wallet's
 * generic transaction view. The constructors and readFromNitrite parse the JSON into id, height,
 * timestamp, senders, receiver, amount and fee, all taken from the first action trace. isSend,
 * getValue, getAddress and getCryptoOutputs then decide direction by checking whether the
 * account's actor is among that trace's actors. For sending, prepare builds a transfer action
 * through the TransactionProcessor and must run before sign, which keeps the signature and
 * serialized form. Only the JSON is persisted; every derived field is rebuilt from it on read.
 */
package com.evrevia.core.wallet.families.fio;

import com.evrevia.core.coins.Value;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.families.fio.pojos.FioActionTrace;
import com.evrevia.core.wallet.families.fio.pojos.FioAuthorization;
import com.evrevia.core.wallet.families.fio.pojos.FioReceiptResponse;
import com.evrevia.core.wallet.families.fio.pojos.FioTransactionJson;
import com.evrevia.core.wallet.families.fio.pojos.FioTransferActionPrepareObject;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import fiofoundation.io.fiosdk.errors.session.TransactionPrepareError;
import fiofoundation.io.fiosdk.errors.session.TransactionSignError;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.IAction;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.TransferTokensPubKeyAction;
import fiofoundation.io.fiosdk.session.processors.TransactionProcessor;
import fiofoundation.io.fiosdk.utilities.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.JacksonFacade;
import org.dizitart.no2.mapper.MapperFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mCoinType, mAccount, mHeight and mTimestamp are assigned here but not declared in this class, so
 * they come from AbstractTransaction.
 */
public class FioTransaction extends AbstractTransaction<FioWallet> {
    private static final Logger log = LoggerFactory.getLogger(FioTransaction.class);
    /**
     * Action name that marks a token transfer; only when the primary action has this name are the
     * amount and payee read from its data.
     */
    private static final String TRANSFER_TRANSACTION_TYPE = "trnsfiopubky";

    /**
     * Filled by sign() so the serialized form is still available after the processor is removed.
     */
    private String mSerializedTx;
    private String mSignature;

    //This is the transaction ID used to identify the transaction on the FIO blockchain.
    private String mTxId;

    private Value mAmount;
    private Value mFee;

    private List<FioActorAddress> mSenders;
    private FioActorAddress mReceiver;

    /**
     * Starts empty so getRawTx returns a non-null array when there is no processor and sign()
     * never ran.
     */
    private byte[] mRawTx = new byte[0];
    private FioTransactionJson mFioTransactionJson;

    private List<FioActionTrace> mActionTraces;
    private String mPrimaryAct;

    /**
     * Picks the fee source in parseFioTransactionJSON: the action's max_fee when true, the
     * receipt's collected fee when false.
     */
    private boolean mIsTransactionForSending = false;

    /**
     * Used for outgoing requests, so the fee is the max_fee in the action data and a processor is
     * created from the account.
     */
    public static FioTransaction createFioTransactionForSendRequest(FioWallet account, FioTransactionJson jsonData) {
        return new FioTransaction(account, jsonData, true);
    }

    /**
     * Used for transactions already on chain, so the fee comes from the receipt response.
     */
    public static FioTransaction createFioTransactionForStoringIntoNitrite(FioWallet account, FioTransactionJson jsonData) {
        return new FioTransaction(account, jsonData, false);
    }

    private FioTransaction(FioWallet account, FioTransactionJson jsonData, boolean isTransactionForSending) {
        mIsTransactionForSending = isTransactionForSending;
        mCoinType = account.getCoinType();
        mAccount = account;
        mTxProcessor = mAccount.createTxProcessor();
        mFioTransactionJson = jsonData;
        parseFioTransactionJSON();
    }

    /**
     * Without a processor, getRawTx and getSerializedTx return the stored fields, and prepare or
     * sign need setTxProcessor first; the sending flag stays false, so the fee comes from the
     * receipt.
     */
    public static FioTransaction createFioTransactionForUnitTest(FioWallet account, FioTransactionJson jsonData) {
        return new FioTransaction(account, jsonData, (TransactionProcessor) null);
    }

    private FioTransaction(FioWallet account, FioTransactionJson jsonData, TransactionProcessor txProcessor) {
        mCoinType = account.getCoinType();
        mAccount = account;
        mTxProcessor = txProcessor;

        mFioTransactionJson = jsonData;
        parseFioTransactionJSON();
    }

    /**
     * The traces must be assigned before getPrimaryActionTrace is used, and an empty trace list
     * throws here; readFromNitrite calls this again to rebuild every derived field.
     */
    private void parseFioTransactionJSON() {
        mTxId = mFioTransactionJson.getId();
        mHeight = mFioTransactionJson.getBlockNumber();
        mTimestamp = getTimestampFromTimeString(mFioTransactionJson.getBlockTimeStamp());
        mActionTraces = mFioTransactionJson.getTraces();
        mPrimaryAct = getPrimaryActionTrace().getAct().getName();

        // Senders are set before the receiver so isInternal and getAddress have both to compare.
        mSenders = getSendersFromPrimaryAct();

        if (isTransferTransactionType()) {
            Map<String, Object> data = getPrimaryActionTrace().getAct().getData();

            // A missing amount key throws a NullPointerException, and longValue drops any
            // fractional part.
            Number amountNumber = (Number) data.get("amount");
            mAmount = getCoinType().value(amountNumber.longValue());

            mReceiver = getRecieverFromTransferData();
        } else {
            // Non-transfer actions move no tokens, so the amount is zero and getValue reduces to
            // the negated fee.
            mReceiver = new FioActorAddress(getCoinType(), getPrimaryActionTrace().getReceiver());
            mAmount = getCoinType().zeroCoin();
        }

        if (mIsTransactionForSending) {
            Map<String, Object> data = getPrimaryActionTrace().getAct().getData();

            Number maxFeeNumber = (Number) data.get("max_fee");
            mFee = getCoinType().value(maxFeeNumber.longValue());
        } else {
            long fee = getFeeFromPrimaryActionTrace(getPrimaryActionTrace());
            mFee = getCoinType().value(fee);
        }
    }

    private List<FioActorAddress> getSendersFromPrimaryAct() {
        List<FioActorAddress> senders = new ArrayList<>();
        List<String> actors = getPrimaryActionTrace().getAct().getActors();
        for (String actor : actors) {
            senders.add(new FioActorAddress(getCoinType(), actor));
        }
        return senders;
    }

    /**
     * Returns epoch seconds, or 0 on any parse failure; for example "2020-01-02T03:04:05.500" read
     * as GMT loses its .500 to the division by 1000. Setting the calendar's zone after setTime
     * does not change the instant it holds.
     */
    private long getTimestampFromTimeString(String blockTimeStamp) {
        try {
            // FIO API returns time in UTC timezone

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            // The pattern has no zone field, so without this the string would be read in the
            // device's zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date date = dateFormat.parse(blockTimeStamp);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.setTimeZone(TimeZone.getDefault());

            return cal.getTimeInMillis() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The receipt response is a JSON string; a null receipt, bad JSON or a missing field all yield
     * a fee of 0.
     */
    private long getFeeFromPrimaryActionTrace(FioActionTrace actionTrace) {
        ObjectMapper objectMapper = new ObjectMapper();

        FioReceiptResponse data = null;
        try {
            data = objectMapper.readValue(actionTrace.getFioActionReceipt().getResponse(), FioReceiptResponse.class);
            return data.getFeeCollected();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The payee key is turned into an actor name so the receiver can be compared with sender actor
     * strings in isInternal.
     */
    private FioActorAddress getRecieverFromTransferData() {
        Map<String, Object> data = getPrimaryActionTrace().getAct().getData();
        String actor =
                Utils.Static.generateActor(
                        (String)data.get("payee_public_key")
                );
        return new FioActorAddress(getCoinType(), actor);
    }

    @Override
    public Sha256Hash getHash() {
        // Sha256Hash.wrap decodes hex and requires exactly 32 bytes, so an id of any other shape
        // throws.
        return Sha256Hash.wrap(mTxId);
    }

    @Override
    public String getHashAsString() {
        return mTxId;
    }

    @Override
    public byte[] getHashBytes() {

        return Hex.decode(mTxId);
    }

    /**
     * Internal is checked first because an internal transaction is also a send; for example,
     * sending 10 with a fee of 2 gives -12, internal gives -2, and receiving 10 gives 10 with no
     * fee taken.
     */
    @Override
    public Value getValue() {
        if (isInternal()) {
            // For internal transactions, it's just the fioFee burnt
            return getFee().negate();
        }

        if (isSend()) {
            Value fioFee = getFee();
            Value negativeValue = mAmount.negate();
            return negativeValue.subtract(fioFee);
        } else {
            return mAmount;
        }
    }

    @Override
    @Nullable
    public Value getFee() {
        return mFee;
    }

    public void setFee(Value fee) {
        this.mFee = fee;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        // One output to the receiver whatever the direction.
        return ImmutableList.of(new CryptoTransaction.CryptoOutput(mReceiver, mAmount));
    }

    /**
     * When the account's actor signed the primary action the counterparty is the receiver,
     * otherwise the first sender; an empty sender list throws.
     */
    @Override
    public AbstractAddress getAddress() {
        AbstractAddress address = null;

        String userActor = getWalletAccount().getActorForAccount();

        if (getPrimaryActionTrace().isAnActor(userActor)) {
            address = mReceiver;
        } else {
            address  = mSenders.get(0);
        }

        return address;
    }

    /**
     * Internal gives no outputs and a send gives one; a receive gives one output per authorization
     * actor, each carrying the full amount and fee.
     */
    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        if (isInternal()) {
            return ImmutableList.of();
        }

        if (isSend()) {
            return ImmutableList.of(new CryptoTransaction.CryptoOutput(mReceiver, mAmount, getFee()));
        }

        List<CryptoTransaction.CryptoOutput> cryptoOutputs = new ArrayList<>();
        for (FioAuthorization auth : getPrimaryActionTrace().getAct().getAuthorizations()) {
            CryptoTransaction.CryptoOutput output = new CryptoTransaction.CryptoOutput(
                    new FioActorAddress(getCoinType(), auth.getActor()),
                    mAmount,
                    getFee()
            );
            cryptoOutputs.add(output);
        }
        return cryptoOutputs;
    }

    @Override
    public boolean isSend() {
        String userActor = getWalletAccount().getActorForAccount();

        return (getPrimaryActionTrace().isAnActor(userActor));
    }

    /**
     * With no senders this returns false.
     */
    @Override
    public boolean isInternal() {

        // A sender that is also the receiver makes the transaction internal
        for (FioActorAddress sender : mSenders) {
            if (sender.getActorString().equals(mReceiver.getActorString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * While a processor is attached the bytes come from its current serialization, otherwise from
     * what sign() saved.
     */
    @Override
    public byte[] getRawTx() {
        if (mTxProcessor == null) {
            return mRawTx;
        }
        return getSerializedTx().getBytes();
    }

    public String getSerializedTx() {
        if (mTxProcessor == null) {
            return mSerializedTx;
        }
        return mTxProcessor.getSerializedTransaction();
    }

    public String getSignature() {
        return mSignature;
    }

    private void setSignature(String signature) {
        this.mSignature = signature;
    }

    public String getTxId() {
        return mTxId;
    }

    public void setTxId(String txId) {
        this.mTxId = txId;
    }

    TransactionProcessor mTxProcessor;

    /**
     * If the balance cannot cover amount plus fee, the fee is taken out of the amount: balance
     * 100, amount 100, fee 2 gives a total of 102, so the amount becomes 98. Prepare errors are
     * only logged, so the caller gets no error from this method, and mTxProcessor must be
     * non-null.
     */
    public void prepare(FioTransferActionPrepareObject abiData) {
        try {
            Value totalAmount = mAmount.add(mFee);
            if (abiData.getCurrentBalance().getBigInt().compareTo(totalAmount.getBigInt()) < 0) {
                mAmount = mAmount.subtract(mFee);
            }

            TransferTokensPubKeyAction action = new TransferTokensPubKeyAction(
                    abiData.getTo().getAddress(),
                    mAmount.getBigInt(),
                    mFee.getBigInt(),
                    abiData.getTechnologyProvider(),
                    abiData.getFrom().getAddress()
            );

            ArrayList<IAction> actions = Lists.newArrayList(new IAction[]{action});
            mTxProcessor.prepare(actions);

        } catch (TransactionPrepareError error) {
            log.error("error while preparing transaction", error);
        }
    }

    /**
     * Must follow a successful prepare; only the first signature is kept, and an empty list
     * throws.
     */
    public void sign() throws TransactionSignError {
        mTxProcessor.sign();

        ArrayList<String> signatures = mTxProcessor.getSignatures();
        setSignature(signatures.get(0));

        mSerializedTx = mTxProcessor.getSerializedTransaction();
        mRawTx = mSerializedTx.getBytes();
    }

    public void setTxProcessor(TransactionProcessor txProcessor) {
        mTxProcessor = txProcessor;
    }

    /**
     * After this, getRawTx and getSerializedTx fall back to the values saved by sign().
     */
    public void removeTxProcessor() {
        mTxProcessor = null;
    }

    @Override
    public void saveToNitrite(WalletAccountNitriteMapper mapper, Document document) {
        MapperFacade facade = new JacksonFacade();
        // Only the JSON is stored; the sending flag is not, so on read the fee source follows the
        // flag of the instance doing the reading.
        document.put("txJson", facade.asDocument(mFioTransactionJson));
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {

        // Any failure is logged and printed, and the instance keeps whatever state it had before.
        try {
            mFioTransactionJson = mapper.asObject(document.get("txJson", Document.class), FioTransactionJson.class);
            parseFioTransactionJSON();
        } catch (Exception e) {
            log.info("error reading fio transaction from db");
            e.printStackTrace();
        }
    }

    public List<FioActionTrace> getActionTraces() {
        return mActionTraces;
    }

    public FioActionTrace getPrimaryActionTrace() {
        // The first trace is treated as the primary action; an empty list throws.
        return mActionTraces.get(0);
    }

    public boolean isTransferTransactionType() {
        // mPrimaryAct is set during parsing, so calling this before parsing completes throws a
        // NullPointerException.
        return this.mPrimaryAct.equals(TRANSFER_TRANSACTION_TYPE);
    }

    public boolean hasJsonData() {
        return mFioTransactionJson != null;
    }

    public Value getAmount() {
        return mAmount;
    }

    @Override
    public String toString() {
        return "FioTransaction{" +
                "mPrimaryAct='" + mPrimaryAct + '\'' +
                ", mSenders=" + mSenders +
                ", mReciever=" + mReceiver +
                '}';
    }
}
