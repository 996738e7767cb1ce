/*
 * Pairs a wallet account with one coin type, which is either the account's own coin or a subtype
 * held in it. Name, balance and favorites follow the chosen coin type when it is a subtype and
 * fall back to the account otherwise. The unlocked balance, transaction presence and addresses
 * always come from the account. toJSON gathers these for display and reports any failure to the
 * crash reporter instead of throwing.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.util.ExchangeRateBase;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.math.BigInteger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class CoinAccount {
    private final WalletAccount mAccount;
    private final CoinType mCoinType;

    public CoinAccount(@Nonnull WalletAccount account) {
        mAccount = account;
        mCoinType = mAccount.getCoinType();
    }

    public CoinAccount(@Nonnull WalletAccount account, CoinType coinType) {
        mAccount = account;
        // A null coin type falls back to the account's own coin.
        mCoinType = coinType != null ? coinType : mAccount.getCoinType();
    }


    public String getId() { return mAccount.getId(); }
    /**
     * Joins the account id and coin id with a dash, e.g. acc1 and usdt give acc1-usdt, which keeps
     * the subtypes of one account apart.
     */
    public String getCoinAccountId() { return getId() + "-" + mCoinType.getId(); }

    public String getName() {
        return isSubType() ? mCoinType.getName() : mAccount.getDescriptionOrCoinName();
    }

    public String getAccountName() {
        // A subtype gets a prefix, giving the subtype name, then " | ", then the account
        // description.
        return (isSubType() ? mCoinType.getName() + " | " : "") + mAccount.getDescriptionOrCoinName();
    }

    public CoinType getCoinType() {
        return mCoinType;
    }

    public CoinType getAccountCoinType() {
        return mAccount.getCoinType();
    }

    public WalletAccount getWalletAccount() { return mAccount; }

    public boolean isSubType() { return mCoinType.isSubType(); }

    public Value getBalance() {
        return mAccount.getBalance(mCoinType);
    }

    public Value getUnlockedBalance() {
        // Unlike getBalance, this is not scoped to the coin type.
        return mAccount.getUnlockedBalance();
    }


    public BigInteger getBalance(ExchangeRateBase rate){
        Value totalAmount = getBalance();
        // Without a rate this returns zero, not the unconverted amount.
        if (rate != null) {
            return rate.convert(totalAmount).getBigInt();
        }
        return BigInteger.ZERO;
    }


    public String getSymbol() {
        return mCoinType.getSymbol();
    }

    public boolean isFavorite() {
        // Favorites apply only to subtypes; a base coin is never a favorite.
        return isSubType() ? mAccount.isFavorite(mCoinType) : false;
    }

    public void addToFavorites() {
        if (isSubType()) {
            mAccount.addToFavorites(mCoinType);
        }
    }

    public void removeFromFavorites() {
        if (isSubType()) {
            mAccount.removeFromFavorites(mCoinType);
        }
    }

    /**
     * Takes CoinAccount rather than Object, so it overloads equals; hash-based collections and
     * Object-typed callers still compare by identity. Two instances match when both the account
     * and the coin type are equal.
     */
    public boolean equals(CoinAccount other) {
        return other != null &&
                mAccount != null && mCoinType != null &&
                mAccount.equals(other.getWalletAccount()) &&
                mCoinType.equals(other.getCoinType());
    }

    public AppCursor<AbstractTransaction> getTransactions() {
        return mAccount.getTransactions(mCoinType);
    }

    public boolean hasTransactions() {
        // Checks transactions of the whole account, not just this coin type.
        return mAccount.hasTransactions();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Any exception, such as a null receive or zero address, is logged, and the partly
            // filled object is returned.
            json.put("_type", "CoinAccount")
                    .put("id", mAccount.getId())
                    .put("name", getName())
                    .put("symbol", getSymbol())
                    .put("icon", mCoinType.getIcon())
                    .put("address", mAccount.getReceiveAddress().toString())
                    .put("zeroAddress", mAccount.getZeroAddress().toString())
                    .put("uri", mCoinType.getUriScheme())
                    .put("coinType", mCoinType.toJSON());
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
        return json;
    }
}
