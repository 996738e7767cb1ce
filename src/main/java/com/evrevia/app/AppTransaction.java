/*
 * Holds the state of one outgoing payment: source and destination accounts, amount, fee, optional
 * payment ID, destination tag, invoice ID, message and FIO fields. It turns that state into a
 * SendRequest, which the source wallet account completes, signs and broadcasts. The category
 * selects the path. check() validates the fields that category needs, prepareTransaction() builds
 * the request (plain transfer, ERC20 contract call, token sale deposit or exchange deposit), the
 * fee methods rebuild it in place, and broadcastTransaction() signs and sends each resulting
 * transaction. For EXCHANGE, every check() copies accounts, coin types and amount from the
 * Exchanger, so those values come from the exchanger. Accounts, exchanger and request are
 * transient; serialization stores account IDs and looks the accounts up again on read.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.FioMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.CallTransaction;
import com.evrevia.core.coins.eth.Transaction;
import com.evrevia.core.coins.families.Families;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.exceptions.DestinationTagException;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.exceptions.InvoiceIdException;
import com.evrevia.core.exceptions.MessageException;
import com.evrevia.core.exceptions.PaymentIdException;
import com.evrevia.core.exchange.shapeshift.ExchangeUtil;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftAmountTx;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftBaseTx;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftMarketInfo;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftNormalTx;
import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ethereum.ERC20Token;
import com.evrevia.core.wallet.families.ethereum.EthContract;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.families.fio.FioSdkSingleton;
import com.evrevia.core.wallet.families.fio.FioWallet;
import com.evrevia.core.wallet.families.fio.pojos.request.FioObtDataRequest;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.sponsor.Sponsors;
import com.evrevia.sponsor.TokenSaleProxy;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Hex;

import static com.evrevia.app.AppTransaction.TransactionCategory.*;

/**
 * Expected call order: configure (usually through Builder), prepareTransaction(), optional fee
 * changes, then broadcastTransaction(). getSendValue and getTotalFee read from mSendRequest once
 * it exists and fall back to stored fields before that.
 */
public class AppTransaction implements Serializable {
    /**
     * A payment ID must be exactly 16 hex digits in either case, e.g. "0123456789abcdef". Fifteen
     * or seventeen characters, or any non-hex character, fail.
     */
    private static final Pattern PATTERN_HEX_16 = Pattern.compile("^[0-9a-fA-F]{16}$");
    /**
     * An invoice ID must be exactly 64 hex digits in either case.
     */
    private static final Pattern PATTERN_HEX_64 = Pattern.compile("^[0-9a-fA-F]{64}$");

    /**
     * Caller-supplied ordered key/value data; this class only stores and returns it, and it is
     * serialized with the object.
     */
    private LinkedHashMap<String, String> mExtra;
    /**
     * Transient, so readObject fetches it again through WalletApplication.factory().
     */
    private transient WalletApplication mWalletApplication;

    /**
     * TRANSFER_WITH_EXCHANGE has no branch in prepareTransaction or check, so both succeed for it
     * without building or validating anything.
     */
    public enum TransactionCategory {
        TRANSFER,
        TRANSFER_WITH_EXCHANGE,
        SWEEP,
        EXCHANGE,
        TOKEN_SALE,
        TRANSFER_WITH_FIO_DATA;

        /**
         * For each of the six constants the returned text equals the constant's name.
         */
        @Override
        public String toString() {
            switch (this) {
                case TRANSFER:
                    return "TRANSFER";
                case TRANSFER_WITH_EXCHANGE:
                    return "TRANSFER_WITH_EXCHANGE";
                case SWEEP:
                    return "SWEEP";
                case EXCHANGE:
                    return "EXCHANGE";
                case TOKEN_SALE:
                    return "TOKEN_SALE";
                case TRANSFER_WITH_FIO_DATA:
                    return "TRANSFER_WITH_FIO_DATA";
            }
            return super.toString();
        }
    }

    /**
     * Set by setSendValue when the amount equals the whole balance, and passed to
     * generateSendRequest so the wallet account builds a send-everything request.
     */
    private boolean mIsEmptyWallet = false;

    /**
     * Transient live references: after deserialization mExchanger and mSendRequest stay null, and
     * the two accounts are looked up by ID.
     */
    private transient Exchanger mExchanger;
    private transient WalletAccount mWalletAccountFrom;
    private CoinType mCoinTypeFrom;

    private transient WalletAccount mWalletAccountTo;
    private CoinType mCoinTypeTo;

    /**
     * Destination address. For EXCHANGE and TOKEN_SALE it is overwritten with the deposit address
     * returned by the exchanger or the sale proxy during prepareTransaction.
     */
    private AbstractAddress mAddressTo;

    /**
     * Address in the destination account where exchanged coins arrive; derived in
     * generateSendRequestWithExchange.
     */
    private AbstractAddress mExchangeReceiveAddress;
    private String mExchangeOrderId;

    /**
     * Amount the caller asked for, in mCoinTypeFrom units. Once a request exists, getSendValue
     * prefers the amount found in the built transactions.
     */
    private Value mSendValue;
    /**
     * Expected amount in mCoinTypeTo after an exchange. It is zeroed while a floating-rate request
     * is rebuilt and recalculated when completion succeeds.
     */
    private Value mReceiveValue;

    private Sponsors.TokenSale mTokenSale;

    /**
     * mFeeValue is non-null only for a custom fee applied through setCustomFee or for the initial
     * fee copied in generateSendRequest; setFee clears it and mHasCustomFee whenever it accepts a
     * fee.
     */
    private boolean mHasCustomFee = false;
    private Value mFeeValue;
    /**
     * Fee applied to each freshly generated request, if one was given.
     */
    private Value mInitialFee;
    /**
     * Priority used by updateFee. After a successful setFee, LOW turns the low-fee warning on and
     * every other priority turns it off.
     */
    private WalletAccount.FeePriority mFeePriority = WalletAccount.FeePriority.NORMAL;

    /**
     * Last fee problem reported by setFee or updateFee; cleared at the start of each setFee call.
     */
    private AppException mFeeError;
    private boolean mLowFeeWarning = false;

    private Value mSweepValue;
    /**
     * Deadline of a fixed-amount exchange quote. Null means no deadline; getExpirationInTime
     * reports 0 for it.
     */
    private Date mExpiration = null;

    /**
     * Overrides passed into the request only for the ETHEREUM and AION families. mContractData is
     * hex, with or without a 0x prefix.
     */
    private BigInteger mNonce;
    private BigInteger mGasLimit;
    private String mContractData;

    private String mPaymentId;
    private BigInteger mDestinationTag;
    private String mInvoiceId;
    private String mMessage;
    private String mEmail;

    /**
     * Metadata sent as FIO data after a TRANSFER_WITH_FIO_DATA broadcast. A missing sender FIO
     * address or public key is looked up at that point and cached here.
     */
    private String mFioMemo;
    private BigInteger mFioRequestId;
    private String mSenderFioPublicKey;
    private String mSenderFioAddress;
    private String mReceiverFioAddress;

    private TransactionCategory mCategory = TRANSFER;
    /**
     * Built by prepareTransaction, supplied directly through Builder.setSendRequest for SWEEP, and
     * reset and completed again by setFee.
     */
    private transient SendRequest mSendRequest;

    /**
     * Takes the application instance used for the token sale proxy, FIO lookups and account
     * lookups by ID.
     */
    public AppTransaction() {
        mWalletApplication = WalletApplication.factory();
    }

    public TransactionCategory getCategory() {
        return mCategory;
    }

    public boolean isExchange() {
        return mCategory == EXCHANGE;
    }

    public boolean isTokenSale() {
        return mCategory == TOKEN_SALE;
    }

    public boolean isTransfer() {
        return mCategory == TRANSFER;
    }

    public boolean isSweep() {
        return mCategory == SWEEP;
    }

    public boolean isTransferWithExchange() {
        return mCategory == TRANSFER_WITH_EXCHANGE;
    }

    public boolean isTransferWithFioData() {
        return mCategory == TRANSFER_WITH_FIO_DATA;
    }

    /**
     * Needs the source account set, as do getTotalValue, getFee and the fee methods.
     */
    public boolean isEncrypted() {
        return mWalletAccountFrom.isEncrypted();
    }

    /**
     * Deadline in milliseconds since the epoch, or 0 when there is none.
     */
    public long getExpirationInTime() {
        return mExpiration != null ? mExpiration.getTime() : 0;
    }

    public boolean hasSelectableFees() {
        return mCoinTypeFrom.hasSelectableFees();
    }

    public boolean isEmptyWallet() {
        return mIsEmptyWallet;
    }

    public Sponsors.TokenSale getTokenSale() {
        return mTokenSale;
    }

    public WalletAccount getWalletAccountFrom() {
        return mWalletAccountFrom;
    }

    public WalletAccount getWalletAccountTo() {
        return mWalletAccountTo;
    }

    public CoinType getCoinTypeFrom() {
        return mCoinTypeFrom;
    }

    public CoinType getCoinTypeTo() {
        return mCoinTypeTo;
    }

    public boolean hasFeeError() {
        return mFeeError != null;
    }

    public boolean hasLowFeeWarning() {
        return mLowFeeWarning;
    }

    public AppException getFeeError() {
        return mFeeError;
    }

    public Value getReceiveValue() {
        return mReceiveValue;
    }

    public String getPaymentId() {
        return mPaymentId;
    }

    public BigInteger getDestinationTag() {
        return mDestinationTag;
    }

    public String getInvoiceId() {
        return mInvoiceId;
    }

    public String getMessage() {
        return mMessage;
    }

    public Value getSweepValue() {
        return mSweepValue;
    }

    /**
     * Adds fee and sent amount in the account's own coin; e.g. send 1.0 with fees 0.001 gives
     * 1.001, and before a request exists only the amount is added. For a sub type nothing is added
     * and zero is returned. Exceptions from the getters are reported, and the partial total is
     * returned.
     */
    public Value getTotalValue() {
        Value total = mWalletAccountFrom.getCoinType().zeroCoin();
        if (!mCoinTypeFrom.isSubType()) {
            try {
                Value fee = getTotalFee();
                Value send = getSendValue();
                if (fee != null) total = total.add(fee);
                if (send != null) total = total.add(send);
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
            }
        }
        return total;
    }


    /**
     * Sums every output in every built transaction whose value type equals mCoinTypeFrom; e.g.
     * outputs of 0.5 and 0.2 give 0.7. Returns null without a request or for a sub type.
     */
    private Value getActualSendValue() {
        if (mSendRequest != null && !mCoinTypeFrom.isSubType()) {
            Value totalValue = mCoinTypeFrom.zeroCoin();
            ArrayList<AbstractTransaction> txs = mSendRequest.getTxs();
            for(AbstractTransaction tx: txs) {
                List<CryptoTransaction.CryptoOutput> outputs = tx.getCryptoOutputs();
                for(CryptoTransaction.CryptoOutput txo: outputs) {
                    if (mCoinTypeFrom.equals(txo.getValue().type)) {
                        totalValue = totalValue.add(txo.getValue());
                    }
                }
            }

            return totalValue;
        }

        return null;
    }

    /**
     * Before prepareTransaction, or for a sub type, this is the stored mSendValue and may be null.
     * Afterwards it is the amount the built transactions actually send, which can differ from
     * mSendValue for an empty-wallet send.
     */
    public Value getSendValue() {
        if (mSendRequest != null && !mCoinTypeFrom.isSubType()) {
            return getActualSendValue();
        }

        if (mSendValue != null)
            return mSendValue;

        return null;
    }

    /**
     * Fees are summed in the parent coin type for a sub type, otherwise in mCoinTypeFrom; e.g. two
     * transactions with fees 0.0004 and 0.0006 give 0.001. Returns null until a request exists.
     */
    public Value getTotalFee() {
        if (mSendRequest != null) {
            Value totalFeeValue = (mCoinTypeFrom.isSubType() ? mCoinTypeFrom.getParentType() : mCoinTypeFrom).zeroCoin();
            ArrayList<AbstractTransaction> txs = mSendRequest.getTxs();
            for(AbstractTransaction tx: txs) {
                totalFeeValue = totalFeeValue.add(tx.getFee());
            }
            return totalFeeValue;
        }
        return null;
    }

    public BigInteger getGasLimit() {
        return mGasLimit;
    }

    /**
     * An explicit nonce wins. Otherwise an EthFamilyWallet supplies its own, and any other wallet
     * gives null.
     */
    public BigInteger getNonce() {
        if (mNonce != null)
            return mNonce;

        if (mWalletAccountFrom instanceof EthFamilyWallet) {
            return ((EthFamilyWallet)mWalletAccountFrom).getNonce();
        }

        return null;
    }

    public String getContractData() {
        return mContractData;
    }

    /**
     * With built transactions, returns true if any one is internal. With a request but no
     * transactions, returns true when the destination belongs to the source account. Before a
     * request exists it returns false.
     */
    public boolean isInternalTransfer() {

        if (mSendRequest != null) {
            ArrayList<AbstractTransaction> txs = mSendRequest.getTxs();
            if (txs.size() > 0) {
                for (AbstractTransaction tx : txs) {
                    if (tx.isInternal()) return true;
                }
            }
            else {
                return mWalletAccountFrom.isAddressMine(mAddressTo);
            }
        }
        return false;
    }

    public SendRequest getSendRequest() {
        return mSendRequest;
    }

    /**
     * Runs the non-final check first, which for EXCHANGE also copies accounts and amount from the
     * exchanger, then builds mSendRequest for the category. SWEEP and TRANSFER_WITH_EXCHANGE
     * return success without building; SWEEP uses the request given to the builder.
     */
    public AppResult prepareTransaction() {
        AppResult checkResult = check(false);
        if (!checkResult.isSuccess()) return checkResult;

        switch (mCategory) {
            case TRANSFER:
            case TRANSFER_WITH_FIO_DATA:
                return generateSendRequest();
            case EXCHANGE:
                return generateSendRequestWithExchange();
            case TOKEN_SALE:
                return generateSendRequestForTokenSale();
            default:
                return new AppResult(true);
        }
    }

    public void setExtra(LinkedHashMap<String, String> extra) {
        this.mExtra = extra;
    }

    public LinkedHashMap<String, String> getExtra() {
        return mExtra;
    }

    public void setReceiverAddress(AbstractAddress address) {
        mAddressTo = address;
    }

    public AbstractAddress getReceiverAddress() {
        return mAddressTo;
    }

    public AbstractAddress getExchangeReceiveAddress() {
        return mExchangeReceiveAddress;
    }


    /**
     * Returns the same field as getReceiverAddress.
     */
    @Deprecated
    public AbstractAddress getAddressTo() {
        return mAddressTo;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Set the source account and coin type first: without mCoinTypeFrom nothing is stored. A value
     * of another coin type is ignored and the previous amount kept, but the empty-wallet flag is
     * still cleared and rechecked. Null clears the amount.
     */
    public void setSendValue(Value value) {
        mIsEmptyWallet = false;
        if (mCoinTypeFrom != null) {
            if (value == null || mCoinTypeFrom.equals(value.type)) {
                mSendValue = value;
            }

            if (mSendValue != null && mWalletAccountFrom != null && !mCoinTypeFrom.isSubType()) {
                // Only exact equality with the whole balance marks an empty-wallet send; e.g. with
                // balance 2.5, a value of 2.5 sets it and 2.4999 does not. Sub types never set it.
                if (mSendValue.compareTo(mWalletAccountFrom.getBalance(mCoinTypeFrom)) == 0) {
                    mIsEmptyWallet = true;
                }
            }
        }
    }

    public void setGasLimit(BigInteger limit) {
        mGasLimit = limit;
    }

    public void setNonce(BigInteger nonce) {
        mNonce = nonce;
    }

    public void setContractData(String data) {
        mContractData = data;
    }

    /**
     * Uses the whole balance of mCoinTypeFrom, which through setSendValue sets mIsEmptyWallet for
     * non-sub types. Does nothing until the source account and coin type are set.
     */
    public void setEmptyWallet() {
        if (mWalletAccountFrom != null && mCoinTypeFrom != null) {
            setSendValue(mWalletAccountFrom.getBalance(mCoinTypeFrom));
        }
    }

    @SuppressWarnings("WeakerAccess")
    public AppResult checkPaymentId(String paymentId) {
        if (PATTERN_HEX_16.matcher(paymentId).matches()) {
            return new AppResult(true);
        } else {
            return new AppResult(false);
        }
    }

    /**
     * The field is cleared first, so null or empty removes an earlier ID, and an invalid ID throws
     * and leaves it null.
     */
    public void setPaymentId(String paymentId) throws PaymentIdException {
        mPaymentId = null;

        if (paymentId == null || paymentId.isEmpty()) return;

        if (!checkPaymentId(paymentId).isSuccess()) {
            throw new PaymentIdException("Payment ID should have 16 characters length");
        }

        mPaymentId = paymentId;
    }

    @SuppressWarnings("WeakerAccess")
    public AppResult<BigInteger> checkDestinationTag(String destinationTag) {
        try {
            return new AppResult<>(new BigInteger(destinationTag));

        } catch (Exception ign) {
            return new AppResult<>(false);
        }
    }

    /**
     * Same clear-then-validate pattern as setPaymentId: null or empty removes the tag, and invalid
     * text throws and leaves it null.
     */
    public void setDestinationTag(String destinationTag) throws DestinationTagException {
        mDestinationTag = null;
        if (destinationTag == null || destinationTag.isEmpty()) return;

        if (!checkDestinationTag(destinationTag).isSuccess()) {
            throw new DestinationTagException("Destination Tag should be a numeric value");
        }

        mDestinationTag = new BigInteger(destinationTag);
    }

    public void setExpiration(Date expiration) {
        mExpiration = expiration;
    }

    /**
     * Stores the tag without validation; used for tags taken from an address or from an exchange's
     * extra ID.
     */
    public void setDestinationTag(BigInteger destinationTag) {
        mDestinationTag = destinationTag;
    }

    @SuppressWarnings("WeakerAccess")
    public AppResult checkInvoiceId(String invoiceId) {
        if (PATTERN_HEX_64.matcher(invoiceId).matches()) {
            return new AppResult(true);
        } else {
            return new AppResult(false);
        }
    }

    /**
     * Clears first, then accepts only a 64-hex-digit ID; anything else throws and leaves the field
     * null.
     */
    public void setInvoiceId(String invoiceId) throws InvoiceIdException {
        mInvoiceId = null;

        if (invoiceId == null || invoiceId.isEmpty()) return;

        if (!checkInvoiceId(invoiceId).isSuccess()) {
            throw new InvoiceIdException("Invoice ID should have 64 characters length");
        }

        mInvoiceId = invoiceId;
    }

    /**
     * Validation reads mCoinTypeFrom, so the source account or coin type must already be set.
     */
    public void setMessage(String message) throws MessageException {
        mMessage = null;

        if (message == null || message.isEmpty()) return;

        if (!checkMessage(message).isSuccess()) {
            throw new MessageException("Invalid Message");
        }

        mMessage = message;
    }

    /**
     * The limit is counted in UTF-8 bytes, not characters; with a 40-byte limit, twenty two-byte
     * characters fit and twenty-one do not. A coin without a message factory rejects every
     * message.
     */
    public AppResult checkMessage(String message) {
        if (message == null ||
                mCoinTypeFrom.getMessagesFactory() == null ||
                (message.getBytes(Charsets.UTF_8).length > mCoinTypeFrom.getMessagesFactory().maxMessageSizeBytes())) {
            return new AppResult<>(false);
        }

        return new AppResult(true);
    }

    public void setFioMemo(String fioMemo) throws MessageException {
        mFioMemo = null;

        if (fioMemo == null || fioMemo.isEmpty()) return;

        if (!checkFioMemo(fioMemo).isSuccess()) {
            throw new MessageException("Invalid FIO Message");
        }

        mFioMemo = fioMemo;
    }

    /**
     * At most 31 UTF-8 bytes: a 31-character ASCII memo passes and a 32-character one fails.
     */
    public AppResult checkFioMemo(String fioMemo) {
        if (fioMemo == null || fioMemo.getBytes(Charsets.UTF_8).length > 31) {
            return new AppResult<>(false);
        }

        return new AppResult(true);
    }

    public String getFioMemo() {
        return mFioMemo;
    }

    public void setFioRequestId(BigInteger requestId) {
        mFioRequestId = requestId;
    }

    public BigInteger getFioRequestId() {
        return mFioRequestId;
    }

    public String getSenderFioPublicKey() {
        return mSenderFioPublicKey;
    }

    public void setSenderFioPublicKey(String senderFioPublicKey) {
        mSenderFioPublicKey = senderFioPublicKey;
    }

    public String getSenderFioAddress() {
        return mSenderFioAddress;
    }

    public void setSenderFioAddress(String senderFioAddress) {
        mSenderFioAddress = senderFioAddress;
    }

    public String getReceiverFioAddress() {
        return mReceiverFioAddress;
    }

    public void setReceiverFioAddress(String receiverFioAddress) {
        mReceiverFioAddress = receiverFioAddress;
    }

    /**
     * Returns 0 for coins without a message factory, matching checkMessage, which rejects every
     * message for them.
     */
    public int getMaxMessageSize() {
        if (mCoinTypeFrom.getMessagesFactory() != null) {
            return mCoinTypeFrom.getMessagesFactory().maxMessageSizeBytes();
        }

        return 0;
    }

    /**
     * Keeps the CoinAccount's coin type, which may differ from the account's own type;
     * setWalletAccountFrom would replace it.
     */
    public void setCoinAccountFrom(CoinAccount coinAccount) {
        mWalletAccountFrom = coinAccount.getWalletAccount();
        mCoinTypeFrom = coinAccount.getCoinType();
    }

    public CoinAccount getCoinAccountFrom() {
        return new CoinAccount(mWalletAccountFrom, mCoinTypeFrom);
    }

    /**
     * Overwrites mCoinTypeFrom with the account's own type, so a different coin type must be set
     * after this call. The account must not be null.
     */
    public void setWalletAccountFrom(WalletAccount accountFrom) {
        mWalletAccountFrom = accountFrom;
        mCoinTypeFrom = mWalletAccountFrom.getCoinType();
    }

    /**
     * Null is accepted and clears the destination coin type as well.
     */
    public void setWalletAccountTo(WalletAccount accountTo) {
        mWalletAccountTo = accountTo;
        mCoinTypeTo = mWalletAccountTo != null ? mWalletAccountTo.getCoinType() : null;
    }

    public void setCoinTypeFrom(CoinType coinTypeFrom) {
        this.mCoinTypeFrom = coinTypeFrom;
    }

    public void setCoinTypeTo(CoinType coinTypeTo) {
        this.mCoinTypeTo = coinTypeTo;
    }

    public void setTransactionCategory(TransactionCategory category) {
        mCategory = category;
    }

    /**
     * Zeroes the expected amount for a floating-rate exchange, so the old figure does not survive
     * a rebuild that fails. Fixed-amount quotes keep the amount the exchanger gave.
     */
    private void resetExchangeReceiveAmount() {
        if (mCategory == EXCHANGE && mSendRequest != null && mExchanger != null) {
            if (!mExchanger.isFixedAmountExchange()) {
                mReceiveValue = mCoinTypeTo.zeroCoin();
            }
        }
    }

    /**
     * Converts the actual send value at the exchanger's market rate; e.g. rate 0.05 and send 2
     * gives 0.1. Without market info the amount falls back to zero.
     */
    private void calculateExchangeReceiveAmount() {
        if (mCategory == EXCHANGE && mSendRequest != null && mExchanger != null) {
            if (!mExchanger.isFixedAmountExchange()) {
                ShapeShiftMarketInfo info = mExchanger.getMarketInfo();
                if (info != null) {
                    mReceiveValue = info.rate.convert(getSendValue());
                } else {
                    resetExchangeReceiveAmount();
                }
            }
        }
    }


    /**
     * A custom or initial fee wins; otherwise the coin type's configured fee value is returned.
     */
    public Value getFee() {
        return this.mFeeValue != null ? mFeeValue : mWalletAccountFrom.getCoinType().getFeeValue();
    }

    public boolean hasCustomFee() {
        return mHasCustomFee;
    }

    /**
     * setFee clears mHasCustomFee and mFeeValue when it accepts a fee, so they are set only after
     * it reports success. Exceptions are returned in the result instead of being thrown.
     */
    public AppResult setCustomFee(Value fee) {
        AppResult result;

        try {
            result = setFee(fee);
            if (result.isSuccess()) {
                mHasCustomFee = true;
                mFeeValue = fee;
            }
        } catch (Exception e) {
            e.printStackTrace();

            result = new AppResult(e);
        }

        return result;
    }

    /**
     * Asynchronously compares mFeeValue with a NORMAL-priority estimate; e.g. custom 0.0001
     * against estimate 0.0002 raises the warning. The listener hears only successful estimates; a
     * failed one just clears the warning. mFeeValue must be set, as after setCustomFee.
     */
    public void isCustomFeeLow(final AppResult.AppResultListener listener) {
        mWalletAccountFrom.estimateFee(WalletAccount.FeePriority.NORMAL, (feePriority, feeEstimation) -> {
            if (feeEstimation.isSuccess()) {
                if (feeEstimation.isSuccess()) {
                    mLowFeeWarning = mFeeValue.isLessThan(feeEstimation.getResult());
                } else {
                    mLowFeeWarning = false;
                }

                if (listener != null) {
                    listener.onAppResult(feeEstimation);
                }
            } else {
                mLowFeeWarning = false;
            }
        });
    }

    public void setInitialFee(Value fee) {
        mInitialFee = fee;
    }

    public boolean hasInitialFee() {
        return mInitialFee != null;
    }

    public synchronized AppResult setFee(Value feeValue) {
        // Cleared first so each call reports only its own problem.
        mFeeError = null;

        if (feeValue == null) {
            return new AppResult<>(false);
        }

        // A negative or below-minimum fee is replaced by the coin's default fee, applied through a
        // recursive call that takes the accepting branch. The returned result then carries
        // ERR_FEE_ESTIMATION even though the default is in place; e.g. minimum 0.0001 and given
        // 0.00005 rebuild the request with the default.
        if (feeValue.isNegative() || feeValue.isLessThan(mWalletAccountFrom.getCoinType().getMinFeeValue())) {
            feeValue = mWalletAccountFrom.getCoinType().getDefaultFeeValue();

            AppResult result = setFee(feeValue);
            if (!result.isSuccess()) {
                return result;
            }

            mFeeError = new AppException(
                    "Could not estimate fees, using default",
                    "ERR_FEE_ESTIMATION"
            );

            return new AppResult<>(mFeeError);
        } else {
            // An accepted fee drops any custom fee; setCustomFee restores both fields after this
            // returns.
            mHasCustomFee = false;
            mFeeValue = null;
        }

        // Without a request there is nothing to rebuild, and the given fee is not stored anywhere.
        if (mSendRequest == null)
            return new AppResult<>(mFeeError);

        // Order matters: clear a floating exchange estimate, reset the request to a fresh chain
        // context, apply the base fee, then complete it again. The estimate is recomputed only if
        // completion succeeds.
        resetExchangeReceiveAmount();
        mSendRequest.reset(ChainContext.from(mWalletAccountFrom));
        mSendRequest.setBaseFee(feeValue);
        try {
            mWalletAccountFrom.completeTransaction(mSendRequest);
            calculateExchangeReceiveAmount();

            if (mFeePriority == WalletAccount.FeePriority.LOW) {
                mLowFeeWarning = true;
            } else {
                mLowFeeWarning = false;
            }

        } catch (WalletAccount.WalletAccountException e) {
            e.printStackTrace();

            Throwable cause = e.getCause();

            mFeeError = new AppException(
                    "An unknown error occured!",
                    "ERR_FEE_UNKNOWN"
            );

            // An InsufficientMoneyException cause produces a message naming the missing amount;
            // every other completion failure keeps ERR_FEE_UNKNOWN.
            if (cause != null && cause instanceof InsufficientMoneyException) {
                mFeeError = new AppException(
                        "Not enough funds, missing " + ((InsufficientMoneyException) cause).missing,
                        "ERR_FEE_INSUFFICIENT_BALANCE"
                );
            }

            return new AppResult<>(mFeeError);
        }

        return new AppResult<>(true);
    }

    /**
     * Synchronous: applies the coin's configured fee and passes the setFee result to the listener,
     * which may be null.
     */
    public void setDefaultFee(final AppResult.AppResultListener listener) {
        AppResult result = setFee(mWalletAccountFrom.getCoinType().getFeeValue());

        if (listener != null) {
            listener.onAppResult(result);
        }
    }

    /**
     * Asynchronous: asks the source account for an estimate at mFeePriority and applies it through
     * setFee when it arrives. A failed estimate sets ERR_FEE_ESTIMATION and passes the estimation
     * result on unchanged.
     */
    public void updateFee(final AppResult.AppResultListener listener) {
        mWalletAccountFrom.estimateFee(mFeePriority, (feePriority, feeEstimation) -> {
            AppResult result = feeEstimation;
            if (feeEstimation.isSuccess()) {
                result = setFee(feeEstimation.getResult());
            } else {
                mFeeError = new AppException(
                        "Could not estimate fees",
                        "ERR_FEE_ESTIMATION"
                );
            }
            if (listener != null) {
                listener.onAppResult(result);
            }
        });

    }

    /**
     * For an empty-wallet floating exchange, market info is refreshed with the current send value
     * before the receive amount is recomputed. Always reports success.
     */
    public AppResult updateExchangeReceiveAmount() {
        if (mCategory == EXCHANGE && mExchanger != null) {
            if (mIsEmptyWallet && !mExchanger.isFixedAmountExchange()) {
                mExchanger.updateMarketInfo(getSendValue());
            }
            calculateExchangeReceiveAmount();
        }
        return new AppResult(true);
    }

    private AppResult generateSendRequest() {
        // Hex.decode below needs bare hex digits, so the 0x marker is removed.
        String contractData = mContractData;
        if (contractData != null && contractData.startsWith("0x")) {
            contractData = contractData.replace("0x", "");
        }

        // A message is attached only when the coin has a message factory; otherwise mMessage is
        // left out of the request.
        TxMessage txMessage = null;
        if (mMessage != null) {
            MessageFactory mFactory = mCoinTypeFrom.getMessagesFactory();
            if (mFactory != null)
            {
                txMessage = mFactory.createPublicMessage(mMessage);
            }
        }

        // Local copies let the ERC20 branch redirect the request without changing the stored
        // destination and amount.
        AbstractAddress requestAddressTo = mAddressTo;
        Value requestSendValue = mSendValue;

        // Each rebuild starts from the initial fee and discards any custom fee.
        mHasCustomFee = false;
        mFeeValue = mInitialFee;

        try {
            // For an ERC20 token the request becomes a parent-coin call to the token contract.
            // transfer(mAddressTo, amount.getBigInt()) is encoded into contractData as hex, the
            // destination becomes the contract address, and the parent amount is zero. Only
            // tx.getData() is used, so the numeric arguments given here do not reach the request.
            if (mCoinTypeFrom instanceof ERC20Token) {
                CoinType parentCoinType = mCoinTypeFrom.getParentType();
                try {
                    EthContract contract = ((EthFamilyWallet) mWalletAccountFrom).getContract((ERC20Token) mCoinTypeFrom);
                    CallTransaction.Function function = contract.getContract().getByName("transfer");
                    String args[] = { mAddressTo.toString(),  requestSendValue.getBigInt().toString() };
                    Transaction tx = CallTransaction.createCallTransaction(0, 1, 1000000,
                                    ((ERC20Token) mCoinTypeFrom).getAddress().replace("0x", ""), 0,
                                    contract.getContract().getByName(function.name), (Object[]) args);
                    contractData = Hex.toHexString(tx.getData());
                    requestAddressTo = parentCoinType.newAddress(((ERC20Token) mCoinTypeFrom).getAddress());
                    requestSendValue = parentCoinType.zeroCoin();
                } catch (Exception e) {
                    e.printStackTrace();
                    return new AppResult(e);
                }
            }


            // Built unsigned: the request is completed here only to learn fees and outputs, and
            // broadcastTransaction signs it.
            SendRequest sendRequest = mWalletAccountFrom.generateSendRequest(
                    mCoinTypeFrom,
                    requestAddressTo,
                    requestSendValue,
                    mIsEmptyWallet,
                    contractData == null ? null : Hex.decode(contractData),
                    txMessage
            );

            sendRequest.txMessage = txMessage;
            sendRequest.signTransaction = false;
            // An explicit payment ID and destination tag win over those carried by the address;
            // the fallback needs mAddressTo to be non-null.
            sendRequest.setPaymentId(mPaymentId != null ? mPaymentId : mAddressTo.getPaymentId());
            sendRequest.destinationTag = mDestinationTag != null ? mDestinationTag : mAddressTo.getDestinationTag();
            sendRequest.invoiceID = mInvoiceId;

            if (mFeeValue != null)  {
                sendRequest.setBaseFee(mFeeValue);
            }

            // Gas limit and nonce overrides apply only to the ETHEREUM and AION families and are
            // ignored for every other coin.
            Object coinFromFamily = mCoinTypeFrom.getFamily();
            if (coinFromFamily.equals(Families.ETHEREUM) || coinFromFamily.equals(Families.AION)) {
                if (mGasLimit != null)
                    sendRequest.setGasLimit(mGasLimit);

                if (mNonce != null)
                    sendRequest.setNonce(mNonce);
            }

            // Coins with dynamic fees outside these families are completed later, by setDefaultFee
            // or setFee, once a fee is chosen.
            if (!mCoinTypeFrom.hasDynamicFees() || coinFromFamily.equals(Families.ETHEREUM) || coinFromFamily.equals(Families.AION)|| coinFromFamily.equals(Families.CRYPTONOTE) || coinFromFamily.equals(Families.RIPPLE))
                mWalletAccountFrom.completeTransaction(sendRequest);

            // Stored before setDefaultFee, because setFee returns early when there is no request.
            mSendRequest = sendRequest;

            // With selectable fees and no initial fee, the coin's default fee is applied now,
            // which also completes the request.
            if (mCoinTypeFrom.hasSelectableFees() && mFeeValue == null) {
                setDefaultFee(null);
            }

            return new AppResult(true);

        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
    }

    private AppResult generateSendRequestForTokenSale() {
        TokenSaleProxy proxy = mWalletApplication.getTokenSaleProxy();
        try {

            // A sale that uses an email may omit the destination account; a null receive address
            // is then passed to the proxy.
            if (mWalletAccountTo == null && !mTokenSale.email) {
                throw new Exception("WalletAccountTo is required");
            }

            AbstractAddress address = mWalletAccountTo != null ? mWalletAccountTo.getReceiveAddress() : null;
            // Network call through the sale proxy; a null answer is treated as a network error.
            TokenSaleProxy.SaleDeposit saleDeposit =
                    proxy.getDepositInfo(mTokenSale, address,
                                         mWalletAccountFrom.getReceiveAddress(), mEmail);

            if (saleDeposit == null) {
                throw new IllegalStateException("Could not proceed due to a network error.");
            }

            // The deposit address must be for the source account's coin, and the amount must be in
            // mCoinTypeFrom.
            if (!mWalletAccountFrom.getCoinType().equals(saleDeposit.address.getCoinType())) {
                throw new IllegalStateException("Destination type does not match the source account");
            }

            if (!mSendValue.type.equals(mCoinTypeFrom)) {
                throw new IllegalStateException("Amount does not have the expected type: " +
                        mSendValue.type);
            }

            // The deposit address and its extra data become the destination and contract data,
            // then the plain transfer path builds the request.
            mAddressTo = saleDeposit.address;
            mContractData = saleDeposit.extraData;

            return generateSendRequest();
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
    }

    private AppResult generateSendRequestWithExchange() {
        // Both the receive address in the destination account and the refund address in the source
        // account are derived for the exchange identified by getExchangeId().
        mExchangeReceiveAddress = ExchangeUtil.exchangeFriendlyAddress(mExchanger.getExchangeId(), (AbstractWallet)mWalletAccountTo, mCoinTypeTo, false, false);

        AbstractAddress refundAddress = ExchangeUtil.exchangeFriendlyAddress(mExchanger.getExchangeId(), (AbstractWallet)mWalletAccountFrom, mCoinTypeFrom, true, false);
        try {
            if (mWalletAccountTo == null) {
                throw new Exception("WalletAccountTo is required");
            }

            if (!mSendValue.type.equals(mCoinTypeFrom)) {
                throw new IllegalStateException("Amount does not have the expected type: " +
                        mSendValue.type);
            }

            ShapeShiftBaseTx baseExchange;

            // A fixed-amount quote sets the deposit address, exact deposit amount, receive amount
            // and expiry. A floating order gives only a deposit address and possibly an order ID,
            // so the caller's amount stays.
            if (mExchanger.isFixedAmountExchange()) {
                ShapeShiftAmountTx fixedAmountTx = mExchanger.getFixedAmountTx(mExchangeReceiveAddress, refundAddress);
                baseExchange = fixedAmountTx;
                mReceiveValue = mExchanger.getExchangeValueTo();
                mAddressTo = fixedAmountTx.deposit;
                mSendValue = fixedAmountTx.depositAmount;
                mExpiration = fixedAmountTx.expiration;
            } else {
                ShapeShiftNormalTx normalTx = mExchanger.getNormalTx(mExchangeReceiveAddress, refundAddress, mIsEmptyWallet);
                baseExchange = normalTx;

                if (normalTx.orderId != null) {
                    mExchangeOrderId = normalTx.orderId;
                }

                mAddressTo = normalTx.deposit;
            }

            // The exchange's extra ID goes through the first field the source coin supports:
            // destination tag, then payment ID, then message. For the first two, a value already
            // in the deposit address wins; e.g. extraId "12345" on a destination-tag coin whose
            // address has no tag becomes tag 12345.
            if (baseExchange.extraId != null) {
                try {
                    if (mCoinTypeFrom.hasDestinationTag()) {
                        BigInteger destinationTag = mAddressTo.getDestinationTag();
                        destinationTag = destinationTag != null ? destinationTag : new BigInteger(baseExchange.extraId);
                        setDestinationTag(destinationTag);
                    } else if(mCoinTypeFrom.hasPaymentId()){
                        String paymentId = mAddressTo.getPaymentId();
                        if (paymentId != null)
                            setPaymentId(paymentId);
                        else
                            setPaymentId(baseExchange.extraId);
                    } else if(mCoinTypeFrom.canHandleMessages()){
                        setMessage(baseExchange.extraId);
                    }
                } catch (Exception e) {
                    CrashReporter.getInstance().logException(e);
                    return new AppResult(e);
                }
            }

            // After the request is built, market info is refreshed with the actual send value, and
            // for a floating order the expected receive amount is recalculated.
            AppResult result = generateSendRequest();
            if (!result.isSuccess()) return result;

            result = mExchanger.updateMarketInfo(getSendValue());
            if (!result.isSuccess()) return result;

            if (result.isSuccess() && !mExchanger.isFixedAmountExchange()) {
                calculateExchangeReceiveAmount();
            }
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
    }

    /**
     * Signs and broadcasts for real; see the two-argument overload.
     */
    public AppResult<CryptoTransaction> broadcastTransaction(DECrypterElement deCrypterElement) {
        return broadcastTransaction(deCrypterElement, false);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public AppResult<CryptoTransaction> broadcastTransaction(DECrypterElement deCrypterElement, boolean emulate) {
        try {
            // The final check also verifies the destination account, the address and that any
            // quote has not expired; for EXCHANGE it copies exchanger data again.
            AppResult checkResult = check(true);
            if (!checkResult.isSuccess()) return checkResult;

            // A sweep's request is used as given. Every other category is completed and signed
            // here with the key from deCrypterElement, or with no key when it is null.
            if (mCategory != TransactionCategory.SWEEP) {
                mSendRequest.aesKey = deCrypterElement != null ? deCrypterElement.getKey() : null;
                mSendRequest.signTransaction = true;

                mWalletAccountFrom.completeAndSignTx(mSendRequest);
            }

            // Each transaction is sent in turn. The returned result is that of the last one, and a
            // failure on an earlier one does not stop the loop.
            AppResult result = new AppResult<>(false);
            ArrayList<AbstractTransaction> txs = mSendRequest.getTxs();
            for(AbstractTransaction tx: txs) {
                // Emulation wraps the signed transaction in a result without broadcasting it, so
                // the exchange history and FIO steps below still run.
                if(emulate)
                    result = new AppResult<>(tx);
                else
                    result = mWalletAccountFrom.broadcastTxSync(tx);

                if (result.isSuccess()) {
                    if (mCategory == EXCHANGE) {
                        Value amountDepositedForExchange = null;
                        // For an empty-wallet exchange the recorded deposit is the value of the
                        // output paying mAddressTo, the last such output if there are several;
                        // otherwise it is mSendValue.
                        if(mSendRequest.isEmptyWallet()){
                            List<CryptoTransaction.CryptoOutput> outputs = tx.getCryptoOutputs();
                            for(CryptoTransaction.CryptoOutput out: outputs) {
                                if (out.getAddress().equals(mAddressTo)){
                                    amountDepositedForExchange = out.getValue();
                                }
                            }
                        }
                        else {
                            amountDepositedForExchange = mSendValue;
                        }


                        // Records the exchange in the history with hash, order ID and any tag or
                        // payment ID, and passes the record to the exchanger.
                        AppExchangeTransaction exchangeTx = AppExchangeHistory.getInstance().createExchangeTransaction(
                                mExchanger.getExchangeId(),
                                mAddressTo,
                                amountDepositedForExchange,
                                tx.getHashAsString(),
                                mExchangeOrderId,
                                mDestinationTag,
                                mPaymentId);

                        mExchanger.setExchangeInfo(exchangeTx);

                        // A sub-type destination coin is added to the destination account's
                        // favorites.
                        if (mCoinTypeTo.isSubType()) {
                            mWalletAccountTo.addToFavorites(mCoinTypeTo);
                        }
                    }

                    if (mCategory == TRANSFER_WITH_FIO_DATA) {
                        try {
                            // The sender FIO address is looked up from the source account's zero
                            // address and chain and token symbols when not given. FIO data is sent
                            // only when both FIO addresses are non-empty.
                            if(mSenderFioAddress == null) {
                                mSenderFioAddress = mWalletApplication.getFioAddressParentCryptoAddress(mWalletAccountFrom.getZeroAddress().getAddress(),
                                    mCoinTypeFrom.isSubType() ? mCoinTypeFrom.getParentType().getSymbol() : mCoinTypeFrom.getSymbol(), mCoinTypeFrom.getSymbol() );
                            }
                            if (mReceiverFioAddress != null && !mReceiverFioAddress.isEmpty() && !mSenderFioAddress.isEmpty()) {
                                AbstractTransaction abstractTransaction = (AbstractTransaction) result.getResult();

                                // When absent, the sender public key is resolved through the FIO
                                // SDK; it also selects the FIO wallet that sends the data.
                                if(mSenderFioPublicKey == null ||mSenderFioPublicKey.isEmpty()) {
                                    mSenderFioPublicKey = FioSdkSingleton.getInstance().getFioPublicAddress(mSenderFioAddress).getPublicAddress();
                                }

                                // Accounts that can create new addresses report an empty sender
                                // crypto address. The OBT ID is the broadcast transaction's hash,
                                // and a missing request ID becomes zero.
                                FioObtDataRequest obtDataRequest = new FioObtDataRequest.FioObtDataRequestBuilder()
                                        .setSenderCryptoPublicAddress(mWalletAccountFrom.canCreateNewAddresses() ? "" : mWalletAccountFrom.getZeroAddress().getAddress())
                                        .setReceiverCryptoPublicAddress(mAddressTo.getAddress())
                                        .setChainCode(mCoinTypeFrom)
                                        .setTokenCode(mCoinTypeFrom)
                                        .setSenderFioAddress(mSenderFioAddress)
                                        .setReceiverFioAddress(mReceiverFioAddress)
                                        .setObtId(abstractTransaction.getHashAsString())
                                        .setFioMemo(mFioMemo)
                                        .setFioRequestId(mFioRequestId != null ? mFioRequestId : BigInteger.ZERO)
                                        .build();
                                FioWallet fioWallet = (FioWallet) mWalletApplication.getWalletForAddressAndType(mSenderFioPublicKey, FioMain.get());
                                // Uses mSendRequest.aesKey, which the finally block clears, so
                                // this step must stay inside the try.
                                fioWallet.sendFioObtData(mSendRequest.aesKey, obtDataRequest, mSendValue);
                            }
                        } catch (AppException e) {
                            result.setException(e);
                        } catch (NullPointerException e) {
                            result.setException(new AppException("Error occured on sending FIO data", "ERR_SEND_FIO_DATA"));
                        }
                    }
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        } finally {
            // The key is cleared on every exit, whether the broadcast succeeded or failed.
            mSendRequest.aesKey = null;
        }
    }

    public void setFeePriority(WalletAccount.FeePriority priority) {
        mFeePriority = priority;
    }

    /**
     * Order matters: setWalletAccountFrom and setWalletAccountTo reset the coin types, so the
     * exchanger's coin types are applied after each account, and setSendValue needs the coin type
     * already set. An empty-wallet exchanger then replaces the amount with the whole balance.
     */
    private void updateTransactionFromExchanger() {
        mExchanger.updateCoinTypeToAccount();

        setWalletAccountFrom(mExchanger.getFrom().account);
        setCoinTypeFrom(mExchanger.getFrom().coinType);

        setWalletAccountTo(mExchanger.getTo().account);
        setCoinTypeTo(mExchanger.getTo().coinType);

        setSendValue(mExchanger.getExchangeValueFrom());

        boolean isEmptyWallet = mExchanger.isEmptyWallet();
        if (isEmptyWallet) {
            setEmptyWallet();
        }
    }

    private void checkExchanger() throws AppException {
        if (mExchanger == null) {
            throw new AppException("Exchanger is required", "ERR_EXCHANGER");
        }
    }

    private void checkTokenSale() throws AppException {
        if (mTokenSale == null) {
            throw new AppException("TokenSale is required", "ERR_TOKEN_SALE");
        }
    }

    private void checkWalletAccountFrom() throws AppException {
        if (mWalletAccountFrom == null) {
            throw new AppException("WalletAccountFrom is required", "ERR_ACCOUNT_FROM");
        }
    }

    private void checkWalletAccountTo() throws AppException {
        if (mWalletAccountTo == null) {
            throw new AppException("WalletAccountTo is required", "ERR_ACCOUNT_TO");
        }
    }

    private void checkCoinTypeTo() throws AppException {
        if (mCoinTypeTo == null) {
            throw new AppException("CoinTypeTo is required", "ERR_COIN_TYPE_TO");
        }
    }

    /**
     * Only null is rejected here.
     */
    private void checkAddress() throws AppException {
        if (mAddressTo == null) {
            throw new AppException("The provided address is not valid.", "ERR_ADDRESS");
        }
    }

    private void checkExpiration() throws AppException {
        if (!isExpirationValid()) {
            throw new AppException("Exchange expired", "ERR_EXPIRED");
        }
    }

    /**
     * Empty and malformed emails share ERR_EMAIL but carry different messages.
     */
    private void checkEmail() throws AppException {
        if (mEmail == null || mEmail.isEmpty())
            throw new AppException("Email is required", "ERR_EMAIL");

        if (!GenericUtils.verifyEmail(mEmail))
            throw new AppException("Incorrect email address", "ERR_EMAIL");
    }

    /**
     * Compares against the unlocked balance for coins with locked funds, otherwise against the
     * balance of mCoinTypeFrom; fees are not part of this test. Checks run as null, negative, over
     * balance, then below dust; e.g. balance 1.0 and value 1.5 fail with
     * ERR_SEND_VALUE_ENOUGH_FUNDS.
     */
    public void checkSendValue() throws AppException {
        Value balance =  mCoinTypeFrom.hasLockedBalance() ?
                        mWalletAccountFrom.getUnlockedBalance() : mWalletAccountFrom.getBalance(mCoinTypeFrom);

        if (mSendValue == null) {
            throw new AppException("The provided value is not valid.", "ERR_SEND_VALUE");
        }
        if (mSendValue.isNegative()) {
            throw new AppException("Cannot send a negative amount", "ERR_SEND_VALUE_NEGATIVE");
        }
        if (mSendValue.compareTo(balance) > 0) {
            throw new AppException("Not enough funds, current balance is " + balance.toFriendlyString(), "ERR_SEND_VALUE_ENOUGH_FUNDS");
        }
        if (mCoinTypeFrom.getMinNonDust().compareTo(mSendValue) > 0) {
            throw new AppException("The minimum amount is at least " + mCoinTypeFrom.getMinNonDust().toFriendlyString(), "ERR_SEND_VALUE_MINIMUM");
        }
    }

    private void checkSendRequest() throws AppException {
        if (mSendRequest == null) {
            throw new AppException("The provided send request is not valid.", "ERR_SEND_REQUEST");
        }
    }

    public Exchanger getExchanger() {
        return mExchanger;
    }

    public String getExchangeOrderId() {
        return mExchangeOrderId;
    }

    /**
     * Valid up to and including the expiry instant; no expiry always counts as valid.
     */
    public boolean isExpirationValid() {
        if (mExpiration != null) {
            return !mExpiration.before(new Date());
        }

        return true;
    }

    /**
     * Succeeds only after a passing final check and with a completed request; without a request
     * the result carries an exception.
     */
    public AppResult isReady() {
        AppResult check = check(true);
        if (!check.isSuccess()) return check;

        if (mSendRequest != null) {
            return new AppResult(mSendRequest.isCompleted());
        }

        return new AppResult(new Exception("SendRequest is not Prepared!"));
    }

    public AppResult check() {
        return check(false);
    }

    /**
     * Each category checks only what it needs, and TRANSFER_WITH_EXCHANGE has no case, so it
     * passes. The first failing check's exception becomes the result.
     */
    private AppResult check(boolean isFinalCheck) {
        try {
            switch (mCategory) {
                case TRANSFER:
                case TRANSFER_WITH_FIO_DATA:
                    checkWalletAccountFrom();
                    checkAddress();
                    checkSendValue();

                    if (isFinalCheck) {
                        checkExpiration();
                    }
                    break;
                case SWEEP:
                    checkWalletAccountFrom();
                    checkSendRequest();
                    break;
                // This case has side effects: the exchanger's own check runs, then accounts, coin
                // types and amount are copied from it, overwriting values set directly on this
                // object. The final-only checks cover fields filled in by
                // generateSendRequestWithExchange.
                case EXCHANGE:
                    checkExchanger();
                    AppResult result = mExchanger.check();

                    if (!result.isSuccess()) return result;

                    updateTransactionFromExchanger();

                    checkWalletAccountFrom();
                    checkCoinTypeTo();
                    checkSendValue();

                    if (isFinalCheck) {
                        checkWalletAccountTo();
                        checkAddress();
                        checkExpiration();
                    }

                    break;
                case TOKEN_SALE:
                    checkTokenSale();
                    checkWalletAccountFrom();

                    // An email sale needs a valid email instead of a destination coin type, and
                    // skips the final destination checks.
                    if (mTokenSale.email) {
                        checkEmail();
                    } else {
                        checkCoinTypeTo();
                    }

                    checkSendValue();

                    if (isFinalCheck && !mTokenSale.email) {
                        checkWalletAccountTo();
                        checkAddress();
                        checkExpiration();
                    }
                    break;
            }

        } catch (Exception e) {
            return new AppResult(e);
        }

        return new AppResult(true);
    }

    /**
     * Account IDs are written after the default fields; readObject must read them back in the same
     * order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();

        oos.writeObject(mWalletAccountFrom != null ? mWalletAccountFrom.getId() : null);
        oos.writeObject(mWalletAccountTo != null ? mWalletAccountTo.getId() : null);
    }

    /**
     * Accounts are found again by ID through the application. The transient exchanger and send
     * request stay null after reading.
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        ois.defaultReadObject();

        mWalletApplication = WalletApplication.factory();

        String accountFromId = (String) ois.readObject();
        String accountToId = (String) ois.readObject();

        if (accountFromId != null) {
            mWalletAccountFrom = mWalletApplication.getWalletAccount(accountFromId);
        }

        if (accountToId != null) {
            mWalletAccountTo = mWalletApplication.getWalletAccount(accountToId);
        }
    }

    /**
     * Fills one AppTransaction through its setters; build() returns that same instance with no
     * checks, so validation waits for check() or prepareTransaction(). Set the source account
     * before the amount or the empty-wallet flag, which read it.
     */
    public static class Builder {
        private AppTransaction mAppTransaction;

        public Builder() {
            mAppTransaction = new AppTransaction();
        }

        public Builder setTransactionCategory(TransactionCategory category) {
            mAppTransaction.mCategory = category;
            return this;
        }

        /**
         * The coin type is applied after the account because setWalletAccountFrom overwrites it
         * with the account's own type.
         */
        public Builder setCoinAccountFrom(CoinAccount coinAccount) {
            mAppTransaction.setWalletAccountFrom(coinAccount.getWalletAccount());
            mAppTransaction.setCoinTypeFrom(coinAccount.getCoinType());
            return this;
        }

        public Builder setAccountFrom(WalletAccount from) {
            mAppTransaction.setWalletAccountFrom(from);
            return this;
        }

        public Builder setCoinTypeFrom(CoinType from) {
            mAppTransaction.setCoinTypeFrom(from);
            return this;
        }


        public Builder setAccountTo(WalletAccount to) {
            mAppTransaction.setWalletAccountTo(to);
            return this;
        }

        public Builder setCoinTypeTo(CoinType to) {
            mAppTransaction.setCoinTypeTo(to);
            return this;
        }

        public Builder setReceiverAddress(AbstractAddress address) {
            mAppTransaction.setReceiverAddress(address);
            return this;
        }

        public Builder setSendValue(Value sendValue) {
            mAppTransaction.setSendValue(sendValue);
            return this;
        }

        public Builder setGasLimit(BigInteger gasLimit) {
            mAppTransaction.setGasLimit(gasLimit);
            return this;
        }

        public Builder setPaymentId(String paymentId) throws PaymentIdException {
            mAppTransaction.setPaymentId(paymentId);
            return this;
        }

        public Builder setDestinationTag(BigInteger destinationTag) {
            mAppTransaction.setDestinationTag(destinationTag);
            return this;
        }

        public Builder setInvoiceId(String invoiceId) throws InvoiceIdException {
            mAppTransaction.setInvoiceId(invoiceId);
            return this;
        }

        /**
         * Validation reads the source coin type, so setAccountFrom or setCoinAccountFrom must come
         * first.
         */
        public Builder setMessage(String message) throws MessageException {
            mAppTransaction.setMessage(message);
            return this;
        }

        public Builder setContractData(String data) {
            mAppTransaction.setContractData(data);
            return this;
        }

        public Builder setEmptyWallet() {
            mAppTransaction.setEmptyWallet();
            return this;
        }

        public Builder setTokenSale(Sponsors.TokenSale tokenSale) {
            mAppTransaction.mTokenSale = tokenSale;
            return this;
        }

        public Builder setSweepValue(Value value) {
            mAppTransaction.mSweepValue = value;
            return this;
        }

        /**
         * Forces EXCHANGE; a later setTransactionCategory call overrides it.
         */
        public Builder setExchanger(Exchanger exchanger) {
            mAppTransaction.mCategory = EXCHANGE;
            mAppTransaction.mExchanger = exchanger;
            return this;
        }

        public Builder setInitialFee(Value fee) {
            mAppTransaction.setInitialFee(fee);
            return this;
        }

        /**
         * Used for SWEEP, where the request arrives already built and is only broadcast.
         */
        public Builder setSendRequest(SendRequest sendRequest) {
            mAppTransaction.mSendRequest = sendRequest;
            return this;
        }

        public AppTransaction build() {
            return mAppTransaction;
        }
    }
}
