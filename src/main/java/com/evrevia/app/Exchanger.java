/*
 * Holds the state of one exchange order: a source wallet entry, a target entry, the amounts on
 * each side, and the latest market quote from the exchange client. updateSupportedCoins must run
 * first. It fetches the supported coins, builds and sorts the source and target lists, picks a
 * starting pair through checkPairs, and loads market info. After that, the index setters change
 * the selection, and checkPairs/syncPairs keep pairFrom and pairTo in step with fromIndex and
 * toIndex. Amounts entered on either side are converted with the latest rate. check() validates
 * them, and getNormalTx or getFixedAmountTx place the order, whose progress getExchangeStatus then
 * polls.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.OmniMain;
import com.evrevia.core.coins.TronMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exchange.shapeshift.ShapeShift;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftAmountTx;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftCoins;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftException;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftMarketInfo;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftNormalTx;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftTxStatus;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores information about the exchange
 */
public class Exchanger {
    private static final Logger log = LoggerFactory.getLogger(Exchanger.class);

    /**
     * Error codes carried in the AppException that updateSupportedCoins returns when one of the
     * two lists comes out empty.
     */
    public static final String ERR_NO_SUPPORTED_ACCOUNT = "ERR_NO_SUPPORTED_ACCOUNT";
    public static final String ERR_NO_SUPPORTED_COIN_TYPE = "ERR_NO_SUPPORTED_COIN_TYPE";

    private transient WalletApplication mWalletApplication;
    private String mExchangeId;
    private transient ShapeShift mShapeShift;
    private ShapeShiftCoins mShapeShiftCoins;
    private ShapeShiftMarketInfo mLatestInfo;
    private Value mLatestInfoValue;
    /**
     * Set to true as soon as the coin list has been fetched, even if both lists are empty; reset()
     * does nothing until then.
     */
    boolean mIsInitialized = false;

    /**
     * Source entries: supported wallet accounts and their supported favourite subtypes, kept in
     * sortAccounts order.
     */
    private List<AccountCoinTypePair> mAccountsFrom;
    /**
     * Target entries: accounts and subtypes like the source list, plus bare coin types that the
     * app knows but no wallet account holds.
     */
    private List<AccountCoinTypePair> mAccountsOrCoinTypesTo;
    /**
     * Derived from fromIndex/toIndex by syncPairs; change the indices rather than these fields.
     */
    AccountCoinTypePair pairFrom;
    AccountCoinTypePair pairTo;
    private boolean isFixedAmountExchange = false;
    private boolean isEmptyWallet = false;
    /**
     * A value of -1 means no selection; checkPairs selects entry 0 on both sides when both are -1.
     */
    private int fromIndex = -1;
    private int toIndex = -1;
    /**
     * The two amounts are linked through mLatestInfo.rate: the side set last drives the other, and
     * isFixedAmountExchange records which side that was.
     */
    private Value mExchangeValueFrom;
    private Value mExchangeValueTo;
    private AppExchangeTransaction mExchangeInfo;
    ShapeShiftTxStatus mStatus;

    private AbstractAddress mAirdropAddress = null;

    /**
     * The exchange id taken from the client decides the feature flags below, and readObject uses
     * it to look up the client again.
     */
    public Exchanger(ShapeShift shapeShift) {
        mWalletApplication = WalletApplication.factory();
        mShapeShift = shapeShift;
        mExchangeId = mShapeShift.getExchange();
    }

    /**
     * When true, updateMarketInfo quotes and check() sends the whole source balance instead of the
     * entered amount.
     */
    public void setEmptyWallet(Boolean emptyWallet) {
        isEmptyWallet = emptyWallet;
    }

    public boolean isEmptyWallet() {
        return isEmptyWallet;
    }

    public boolean isFixedAmountExchange() {
        return isFixedAmountExchange;
    }

    public AccountCoinTypePair getFrom() {
        return pairFrom;
    }

    public AccountCoinTypePair getTo() {
        return pairTo;
    }

    public ShapeShiftMarketInfo getMarketInfo() {
        return mLatestInfo;
    }

    /**
     * Builds both lists from mShapeShiftCoins and then replaces them with sorted copies; fromIndex
     * and toIndex are not adjusted, so after a rebuild they may point at different entries.
     */
    public void updateAccountsToAndFrom() {
        createAccountsToExchangeFrom();
        createAccountsForExchangeTo();

        mAccountsFrom = sortAccounts(mAccountsFrom);
        mAccountsOrCoinTypesTo = sortAccounts(mAccountsOrCoinTypesTo);
    }

    private List<AccountCoinTypePair> sortAccounts(List<AccountCoinTypePair> sourceAccounts) {
        final ArrayList<AccountCoinTypePair> accountsSorted = new ArrayList<AccountCoinTypePair>(sourceAccounts);
        if (sourceAccounts.size() > 0) {
            // Plain Bitcoin (BitcoinMain but not OmniMain) sorts first, then Ethereum, then all
            // others by upper-cased name; for example, Litecoin, Ethereum, Bitcoin becomes
            // Bitcoin, Ethereum, Litecoin.
            Collections.sort(accountsSorted, new Comparator<AccountCoinTypePair>() {
                public int compare(AccountCoinTypePair o1, AccountCoinTypePair o2) {
                    if (o2.coinType instanceof BitcoinMain && !(o2.coinType instanceof OmniMain))
                        return 1;
                    else if (o1.coinType instanceof BitcoinMain && !(o1.coinType instanceof OmniMain))
                        return -1;
                    else if (o2.coinType instanceof EthereumMain)
                        return 1;
                    else if (o1.coinType instanceof EthereumMain)
                        return -1;
                    return o1.coinType.getName().toUpperCase()
                            .compareTo(o2.coinType.getName().toUpperCase());
                }
            });
        }
        // An empty source list yields an empty copy.
        return accountsSorted;
    }

    /**
     * Returns an error result carrying an ERR_ code when either list is empty, and wraps any
     * exception from the client or the list building in the result; a failed market-info fetch at
     * the end does not change the success result.
     */
    public AppResult updateSupportedCoins() {
        try {
            mShapeShiftCoins = mShapeShift.getCoins();

            updateAccountsToAndFrom();

            mIsInitialized  = true;
            if (mAccountsFrom.size() == 0) {
                return new AppResult(new AppException("No supported accounts found", ERR_NO_SUPPORTED_ACCOUNT));
            } else if (mAccountsOrCoinTypesTo.size() == 0) {
                return new AppResult(new AppException("No supported coins found", ERR_NO_SUPPORTED_COIN_TYPE));
            }
            // The pair must be selected before market info is requested, because updateMarketInfo
            // needs pairFrom and pairTo to build the pair string.
            checkPairs();

            updateMarketInfo();
        } catch (ShapeShiftException e) {
            e.printStackTrace();
            return new AppResult(e);
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
        return new AppResult(true);
    }

    /**
     * Picks the amount to quote: the full source balance in empty-wallet mode, else the entered
     * source amount, else one coin of the source type; returns ERR_INITIALIZED when no pair is
     * selected.
     */
    public AppResult<ShapeShiftMarketInfo> updateMarketInfo() {
        if (pairFrom != null && pairTo != null)
            return updateMarketInfo(isEmptyWallet ? pairFrom.account.getBalance(pairFrom.coinType) :
                        (mExchangeValueFrom != null) ? mExchangeValueFrom : pairFrom.coinType.oneCoin());
        return new AppResult(new AppException("Not yet initialized", "ERR_INITIALIZED"));
    }

    /**
     * Asks the client for a quote on the current pair and amount. A reply for a different pair is
     * rejected and the previous quote is kept. A failure clears mLatestInfo, so getExchange
     * returns null until the next successful call. With no pair selected, the result is false.
     */
    public AppResult<ShapeShiftMarketInfo> updateMarketInfo(Value value) {
        try {
            if (pairFrom != null && pairTo != null) {
                final ShapeShiftMarketInfo info = mShapeShift.getMarketInfo(getPair(), value.toPlainString());
                if (!info.isPair(pairFrom.coinType, pairTo.coinType))
                    return new AppResult(new Exception("Pair changed"));
                mLatestInfo = info;
                mLatestInfoValue = value;
                return new AppResult(mLatestInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLatestInfo = null;
            return new AppResult(e);
        }
        return new AppResult(false);
    }

    /**
     * Both feature flags are true only for one specific exchange id.
     */
    public boolean supportFixedAmountExchange() {
        return mExchangeId.equals("shapeshift");
    }

    public boolean ratesIncludeFees() {
        return mExchangeId.equals("shapeshift");
    }

    /**
     * Always the TronMain instance.
     */
    public CoinType getAirdropCoinType() {
        return TronMain.get();
    }

    /**
     * Switches to source-driven mode; the target amount is null until a quote with a rate exists.
     */
    public void setExchangeValueFrom(Value value) {
        isFixedAmountExchange = false;
        mExchangeValueFrom = value;
        mExchangeValueTo = getExchange(value);
    }

    /**
     * Ignored when the exchange does not support fixed amounts. It turns off empty-wallet mode,
     * since a fixed target amount and sending the whole balance cannot both drive the order.
     */
    public void setExchangeValueTo(Value value) {
        if (supportFixedAmountExchange()) {
            isEmptyWallet = false;
            isFixedAmountExchange = true;
            mExchangeValueTo = value;
            mExchangeValueFrom = getExchange(value);
        }
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public int getToIndex() {
        return toIndex;
    }

    public Value getExchangeValueFrom() {
        return mExchangeValueFrom;
    }

    public Value getExchangeValueTo() {
        return mExchangeValueTo;
    }

    /**
     * An index at or past the list size is ignored. If the new source is an alias of the current
     * target coin, the old fromIndex is copied into toIndex before the change. checkPairs then
     * moves the target away from any remaining alias of the source.
     */
    public void setFromIndex(int from) {
        if (mAccountsFrom != null && from < mAccountsFrom.size()) {
            final AccountCoinTypePair newFrom = mAccountsFrom.get(from);
            if (newFrom != null && pairTo != null && newFrom.coinType.isAliasOf(pairTo.coinType))
                toIndex = fromIndex;
            fromIndex = from;
            checkPairs();
        }
    }

    /**
     * Mirror of setFromIndex: on an alias clash with the current source, the old toIndex is copied
     * into fromIndex.
     */
    public void setToIndex(int to) {
        if (mAccountsOrCoinTypesTo != null && to < mAccountsOrCoinTypesTo.size()) {
            final AccountCoinTypePair newTo = mAccountsOrCoinTypesTo.get(to);
            if (newTo != null && pairFrom != null && newTo.coinType.isAliasOf(pairFrom.coinType))
                fromIndex = toIndex;
            toIndex = to;
            checkPairs();
        }
    }

    /**
     * Swapping is possible only when the target is bound to a wallet account and an entry with the
     * same id exists in the source list.
     */
    public boolean canSwapPairs() {
        if (pairTo != null && pairFrom != null && pairTo.isAccount())
            for (AccountCoinTypePair pair : mAccountsFrom)
                if (pair.id.equals(pairTo.id))
                    return true;
        return false;
    }

    /**
     * Looks up the new source by the target's id and the new target by the source's id. If the
     * source's id is not in the target list, toIndex keeps its value and checkPairs may still move
     * it.
     */
    public void swapPairs() {
        if (canSwapPairs()) {
            for (int i=0; i<mAccountsFrom.size(); i++) {
                AccountCoinTypePair tmpPair = mAccountsFrom.get(i);
                if (tmpPair.id.equals(pairTo.id)) {
                    fromIndex = i;
                    break;
                }
            }
            for (int i=0; i<mAccountsOrCoinTypesTo.size(); i++) {
                AccountCoinTypePair tmpPair = mAccountsOrCoinTypesTo.get(i);
                if (pairFrom.id.equals(tmpPair.id)) {
                    toIndex = i;
                    break;
                }
            }
            checkPairs();
        }
    }

    /**
     * Copies another exchanger's selection by matching entry ids; setting i to the size ends the
     * loop after the first match. Each setter runs checkPairs, so the alias rules apply after each
     * step.
     */
    public void syncFromExchager(Exchanger exchanger) {
        if (mAccountsFrom != null) {
            AccountCoinTypePair from = exchanger.getFrom();
            if (from != null && mAccountsFrom != null) {
                for (int i=0; i<mAccountsFrom.size(); i++)
                    if (from.id.equals(mAccountsFrom.get(i).id)) {
                        setFromIndex(i);
                        i = mAccountsFrom.size();
                    }
            }
            AccountCoinTypePair to = exchanger.getTo();
            if (to != null) {
                for (int i=0; i<mAccountsOrCoinTypesTo.size(); i++)
                    if (to.id.equals(mAccountsOrCoinTypesTo.get(i).id)) {
                        setToIndex(i);
                        i = mAccountsOrCoinTypesTo.size();
                    }
            }
            checkPairs();
        }
    }

    /**
     * For a bare coin-type target, binds the first wallet account of that coin type, which also
     * changes the pair's id. pairTo must be non-null.
     */
    public void updateCoinTypeToAccount() {
        if (pairTo.account == null) {
            List<WalletAccount> accounts = mWalletApplication.getWallet().getAccounts(pairTo.coinType);
            if (accounts.size() > 0)
                pairTo.updateAccount(accounts.get(0));
        }
    }

    public List<AccountCoinTypePair> getAccountsFrom() {
        return mAccountsFrom;
    }

    public List<AccountCoinTypePair> getAccountsOrCoinTypesTo() {
        return mAccountsOrCoinTypesTo;
    }

    /**
     * Returns an empty string when no pair is selected or when building the pair string throws.
     */
    private String getPair() {
        if (pairFrom != null && pairTo != null)
            try {
                return ShapeShift.getPair(pairFrom.coinType, pairTo.coinType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return "";
    }

    /**
     * Clearing mLatestInfo stops a quote for the old pair from being used with the new one. An
     * index out of range throws; both indices are then reset to -1 and checkPairs selects entry 0
     * again.
     */
    private void syncPairs() {
        try {
            if (fromIndex >= 0)
                pairFrom = mAccountsFrom.get(fromIndex);
            else
                pairFrom = null;
            if (toIndex >= 0)
                pairTo = mAccountsOrCoinTypesTo.get(toIndex);
            else
                pairTo = null;
            mLatestInfo = null;
        } catch (Exception e) {
            e.printStackTrace();
            fromIndex = -1;
            toIndex = -1;
            checkPairs();
        }
    }

    /**
     * Clears the selection and both amounts; checkPairs then selects the first entries again.
     */
    public void reset() {
        if (mIsInitialized) {
            fromIndex = -1;
            toIndex = -1;
            mExchangeValueFrom = null;
            mExchangeValueTo = null;
            checkPairs();
        }
    }

    /**
     * Does nothing while the source list is empty. If source and target are aliases, the target
     * moves to the first entry that is not an alias; for example, a Bitcoin source with targets
     * [Bitcoin, Ethereum] moves toIndex to 1. If no such entry exists, the pair stays as it is.
     */
    private void checkPairs() {
        if (mAccountsFrom.size() == 0)
            return;
        if (fromIndex == -1 && toIndex == -1) {
            fromIndex = 0;
            toIndex = 0;
            syncPairs();
        }
        try {
            syncPairs();
            if (pairFrom != null && pairTo != null)
                if (pairFrom.coinType.isAliasOf(pairTo.coinType))
                    for (int i=0; i<mAccountsOrCoinTypesTo.size(); i++)
                        if (!mAccountsOrCoinTypesTo.get(i).coinType.isAliasOf(pairFrom.coinType)) {
                            toIndex = i;
                            syncPairs();
                            return;
                        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An account whose main coin type is unsupported is skipped together with its subtypes; each
     * kept account is followed directly by its supported favourite subtypes.
     */
    private void createAccountsToExchangeFrom() {
        final ImmutableList.Builder<AccountCoinTypePair> builder = ImmutableList.builder();
        if (mShapeShiftCoins != null && mShapeShiftCoins.availableCoinTypes != null) {
            List<WalletAccount> walletAccounts = mWalletApplication.getWallet().getAllAccounts();
            for (WalletAccount account : walletAccounts) {
                if (mShapeShiftCoins.availableCoinTypes.contains(account.getCoinType())) {
                    builder.add(new AccountCoinTypePair(account));
                    final List<CoinType> subTypes = account.favoriteSubTypes();
                    for (CoinType subType : subTypes)
                        if (mShapeShiftCoins.availableCoinTypes.contains(subType))
                            builder.add(new AccountCoinTypePair(account, subType));
                }
            }
        }
        mAccountsFrom = builder.build();
    }

    /**
     * Coin types already covered by an account or subtype are taken out of typesToAdd. Only those
     * left that the app itself knows become account-less entries at the end of the list.
     */
    private void createAccountsForExchangeTo() {
        final ImmutableList.Builder<AccountCoinTypePair> builder = ImmutableList.builder();
        if (mShapeShiftCoins != null && mShapeShiftCoins.availableCoinTypes != null) {
            ArrayList<CoinType> typesToAdd = Lists.newArrayList(mShapeShiftCoins.availableCoinTypes);
            List<WalletAccount> walletAccounts = mWalletApplication.getWallet().getAllAccounts();
            for (WalletAccount account : walletAccounts) {
                if (mShapeShiftCoins.availableCoinTypes.contains(account.getCoinType())) {
                    builder.add(new AccountCoinTypePair(account));
                    typesToAdd.remove(account.getCoinType());
                    final List<CoinType> subTypes = account.availableSubTypesOrdered();
                    for (CoinType subType : subTypes)
                        if (mShapeShiftCoins.availableCoinTypes.contains(subType)) {
                            builder.add(new AccountCoinTypePair(account, subType));
                            typesToAdd.remove(subType);
                        }
                }
            }
            for (CoinType type : typesToAdd)
                if (mWalletApplication.applicationCoins().contains(type))
                    builder.add(new AccountCoinTypePair(type));
        }
        mAccountsOrCoinTypesTo = builder.build();
    }

    /**
     * Returns null when the amount, the quote or the rate is missing, or when conversion throws,
     * so callers must allow a null amount.
     */
    public Value getExchange(Value value) {
        if (value != null && mLatestInfo != null && mLatestInfo.rate != null)
            try {
                return mLatestInfo.rate.convert(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    /**
     * A detailed error is produced only when an amount is invalid and a quote exists. Any other
     * case, including an amount above the balance, ends in the success result.
     */
    public AppResult check() {
        // In empty-wallet mode, the source amount is refreshed to the current balance, which also
        // recomputes the target amount.
        if (isEmptyWallet)
            setExchangeValueFrom(pairFrom.account.getBalance(pairFrom.coinType));

        if (mExchangeValueFrom == null)
            return new AppResult(new Exception("The provided exchange value is not valid"));

        if (!isAmountValid(mExchangeValueFrom) || !isAmountValid(mExchangeValueTo)) {
            if (mLatestInfo != null) {
                // The message gives the minimum in the source coin and, when a target amount
                // exists, in the target coin in parentheses.
                if (isAmountTooSmall(mExchangeValueFrom) || ((mExchangeValueTo != null) && isAmountTooSmall(mExchangeValueTo))) {
                    Value minimumDeposit = getLowestAmount(mExchangeValueFrom);
                    Value minimumWithdraw = (mExchangeValueTo != null) ? getLowestAmount(mExchangeValueTo) : null;
                    return new AppResult(new Exception("The minimum amount is at least "
                            + minimumDeposit.toFriendlyString()
                            + (minimumWithdraw != null ? " (" + minimumWithdraw.toFriendlyString() + ")" : "")));
                } else if (Value.canCompare(mLatestInfo.limit, mExchangeValueFrom) && mExchangeValueFrom.compareTo(mLatestInfo.limit) > 0) {
                    String maxDepositString = mLatestInfo.limit.toFriendlyString();
                    if (mLatestInfo.rate != null && mLatestInfo.rate.canConvert(mLatestInfo.limit.type, pairTo.coinType))
                        maxDepositString += " (" + mLatestInfo.rate.convert(mLatestInfo.limit).toFriendlyString() + ")";

                    return new AppResult(new Exception("The supplied amount exceeds the limit of " + maxDepositString
                            + ". Please use a smaller amount."));
                }
            }
        }

        return new AppResult(true);
    }

    /**
     * Limits and balance are checked only for amounts in the source coin type; a target amount
     * only has to be non-null and not dust.
     */
    private boolean isAmountValid(Value amount) {
        boolean isValid = (amount != null) && !amount.isDust();
        if (isValid && amount.isOfType(pairFrom.coinType)) {
            isValid = isAmountWithinLimits(amount);
        }
        return isValid;
    }

    /**
     * Verifies that a given amount is within the sending limits imposed by the currently set exchange
     * and wallet balance.
     *
     * @param amount The value to verify.
     * @return True if the amount is within the limits. False otherwise.
     */
    private boolean isAmountWithinLimits(Value amount) {
        // The exchange range is applied only when both bounds share the amount's type, and the
        // balance check only when the two values are comparable. For example, with minimum 0.001,
        // limit 2 and balance 1.5, an amount of 1.8 passes the range but fails the balance check.
        boolean isWithinLimits = !amount.isDust();
        if (isWithinLimits && mLatestInfo != null && mLatestInfo.minimum != null && mLatestInfo.limit != null) {
            if (mLatestInfo.minimum.isOfType(amount) && mLatestInfo.limit.isOfType(amount)) {
                isWithinLimits = amount.within(mLatestInfo.minimum, mLatestInfo.limit);
            }
        }

        final Value balance = pairFrom.account.getBalance(pairFrom.coinType);
        if (isWithinLimits && Value.canCompare(balance, amount))
            isWithinLimits = amount.compareTo(balance) <= 0;

        return isWithinLimits;
    }

    private boolean isAmountTooSmall(Value amount) {
        return (amount.compareTo(getLowestAmount(amount)) < 0);
    }

    /**
     * Starts at the coin's smallest non-dust value and raises it to the exchange minimum. The
     * minimum is used directly when the types match, or converted through the rate when the amount
     * is on the other side.
     */
    private Value getLowestAmount(Value amount) {
        Value min = amount.type.getMinNonDust();
        if (mLatestInfo != null && mLatestInfo.minimum != null) {
            if (mLatestInfo.minimum.isOfType(min))
                min = Value.max(mLatestInfo.minimum, min);
            else if (mLatestInfo != null && mLatestInfo.rate != null && mLatestInfo.rate.canConvert(amount.type, mLatestInfo.minimum.type))
                min = Value.max(mLatestInfo.rate.convert(mLatestInfo.minimum), min);
        }
        return min;
    }

    public String getExchangeId() {
        return mExchangeId;
    }

    /**
     * The rate id is sent as null in empty-wallet mode unless the destination coin is a subtype. A
     * quote must exist, and an error reply is rethrown with the server's message.
     */
    public ShapeShiftNormalTx getNormalTx(AbstractAddress sendToAddress, AbstractAddress refundAddress, boolean isEmptyWallet) throws Exception {
        final ShapeShiftNormalTx normalTx = mShapeShift.exchange(sendToAddress, refundAddress,
                mExchangeValueFrom, isEmptyWallet && !sendToAddress.getCoinType().isSubType() ? null : mLatestInfo.rateId, mLatestInfo.offerId,
                mAirdropAddress);
        if (normalTx.isError)
            throw new Exception(normalTx.errorMessage);

        return normalTx;
    }

    /**
     * Orders by target amount (mExchangeValueTo), using the rate and offer ids of the current
     * quote.
     */
    public ShapeShiftAmountTx getFixedAmountTx(AbstractAddress sendToAddress, AbstractAddress refundAddress) throws Exception {
        final ShapeShiftAmountTx fixedAmountTx = mShapeShift.exchangeForAmount(mExchangeValueTo,
                sendToAddress, refundAddress, mAirdropAddress, mLatestInfo.rateId, mLatestInfo.offerId);

        if (fixedAmountTx.isError)
            throw new Exception(fixedAmountTx.errorMessage);

        return fixedAmountTx;
    }

    /**
     * Retries up to three times on general exceptions and returns the last one if all three fail.
     * A ShapeShiftException stops at once and yields a FAILED status built from its message, which
     * is not stored in mStatus. With no exchange info set, the result holds a null exception.
     */
    public AppResult getExchangeStatus() {
        ShapeShiftTxStatus status = null;
        Exception exception = null;
        if (mExchangeInfo != null ) {
            int tries = 3;
            while (tries > 0) {
                try {
                    log.info("Polling status for deposit: {}", mExchangeInfo.depositAddress);
                    status = mShapeShift.getTxStatus(mExchangeInfo);
                    mStatus = status;
                    break;
                } catch (ShapeShiftException e) {
                    log.warn("Error occurred while polling", e);
                    status = new ShapeShiftTxStatus(mShapeShift.getExchange(), ShapeShiftTxStatus.Status.FAILED, null,
                            null, null, null, null, null, e.getLocalizedMessage());
                    break;
                } catch (Exception e) {
                    exception = e;
                    tries--;
                }
            }
        }
        if (status != null)
            return new AppResult<>(status);
        return new AppResult<>(exception);
    }

    /**
     * Fills the withdraw coin's explorer template with the transaction id; returns null without a
     * status, a transaction id or a template.
     */
    public String getExchangeBlockExplorerUrl() {
        String url = null;
        if (mStatus != null && mStatus.transactionId != null) {
            CoinType withdrawType = mStatus.withdraw.getCoinType();
            if (withdrawType != null && CoreConfig.COINS_BLOCK_EXPLORERS.containsKey(withdrawType))
                url = String.format(CoreConfig.COINS_BLOCK_EXPLORERS.get(withdrawType), mStatus.transactionId);
        }
        return url;
    }

    public void setExchangeInfo(AppExchangeTransaction exchangeInfo) {
        mExchangeInfo = exchangeInfo;
    }

    public AppExchangeTransaction getExchangeInfo() {
        return mExchangeInfo;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * One selectable entry: an account with its main coin or a subtype, or a coin type with no
     * account. The id is the account id, a dash, and the coin id (or the coin id alone), and ids
     * are what entries are matched on across lists and exchangers.
     */
    public static class AccountCoinTypePair implements Serializable {
        public String id;
        public transient WalletAccount account;
        public final CoinType coinType;
        public final boolean isSubtype;

        public AccountCoinTypePair(WalletAccount account) {
            this.account = account;
            this.coinType = account.getCoinType();
            this.isSubtype = false;
            id = createId();
        }

        public AccountCoinTypePair(WalletAccount account, CoinType coinType) {
            this.account = account;
            this.coinType = coinType;
            this.isSubtype = coinType.isSubType();
            id = createId();
        }

        public AccountCoinTypePair(CoinType coinType) {
            this.account = null;
            this.coinType = coinType;
            this.isSubtype = coinType.isSubType();
            id = createId();
        }

        public boolean isAccount() {
            return account != null;
        }

        private String createId() {
            return (account != null ? account.getId() + "-" : "") + coinType.getId();
        }

        /**
         * The id is rebuilt because it includes the account id.
         */
        public void updateAccount(WalletAccount account) {
            this.account = account;
            id = createId();
        }

        /**
         * The account id is written after the default fields, and readObject reads it back in the
         * same order.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.defaultWriteObject();
            oos.writeObject(account != null ? account.getId() : null);
        }

        private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
            ois.defaultReadObject();
            String accountId = (String)ois.readObject();
            if (accountId != null)
                account = WalletApplication.factory().getWalletAccount(accountId);
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    /**
     * The transient client is looked up again by the saved exchange id.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();

        mShapeShift = AppExchange.getInstance().getShapeShift(mExchangeId);
    }

    /**
     * Passed to both order calls; null unless set.
     */
    public void setAirdropAddress(AbstractAddress airdropAddress) {
        mAirdropAddress = airdropAddress;
    }
}
