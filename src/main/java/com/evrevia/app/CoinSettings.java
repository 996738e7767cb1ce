/*
 * Serializable value holding a coin type, with an optional description, derivation path and wallet
 * coin entity.
 */
package com.evrevia.app;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.CoinEntity;

import java.io.Serializable;

public class CoinSettings implements Serializable {

    /**
     * Fields are package-private, so code in this package can read them directly.
     */
    CoinType  mCoinType;
    CoinEntity mCoinEntity;
    String    mDescription;
    String    mDerivationPath;

    /**
     * Leaves the coin entity null; the single-argument type constructor also leaves the
     * description and path null.
     */
    public CoinSettings(CoinType coinType, String description, String derivationPath) {
        mCoinType = coinType;
        mDescription = description;
        mDerivationPath = derivationPath;
    }

    public CoinSettings(CoinType coinType) {
        mCoinType = coinType;
    }

    /**
     * The type is taken from the entity, so the entity must not be null, and the description and
     * path stay null.
     */
    public CoinSettings(CoinEntity coinEntity) {
        mCoinEntity = coinEntity;
        mCoinType = coinEntity.getCoinType();
    }

    public CoinType getCoinType() {
        return mCoinType;
    }

    public CoinEntity getCoinEntity() {
        return mCoinEntity;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDerivationPath() {
        return mDerivationPath;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDerivationPath(String derivationPath) {
        mDerivationPath = derivationPath;
    }
}
