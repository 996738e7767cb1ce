/*
 * Base for addresses that carry a coin type and a string form. The optional features (payment id,
 * destination tag, derivation path, version) default to empty values or no-ops, so subclasses
 * override only what their coin supports. Equality first checks class and coin type through
 * AddressUtils and then compares string forms. hashCode instead mixes coin type, version and the
 * bytes from getValue().
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.PaymentIdException;
import com.evrevia.core.util.AddressUtils;
import com.evrevia.core.wallet.address.CryptoAddress;
import com.google.common.base.Objects;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.HDUtils;

public abstract class AbstractAddress implements CryptoAddress {
    protected CoinType mCoinType;
    protected String mAddress;

    @Override @Nonnull public CoinType getCoinType() { return mCoinType; }
    public String getAddress() { return mAddress; }
    public List<ChildNumber> getDerivationPath() { return null; }
    /**
     * Returns null unless a subclass supplies a derivation path, in which case HDUtils formats it
     * as text.
     */
    public String getDerivationPathAsString() {
        List<ChildNumber> childNumbers = getDerivationPath();
        if (childNumbers != null) {
            return HDUtils.formatPath(childNumbers);
        }
        return null;
    }
    @Override public void setPaymentId(String paymentId) throws PaymentIdException { }
    @Override public String getPaymentId() { return null; }
    @Override public void generatePaymentId() { }
    @Override public BigInteger getDestinationTag() {return  null; }

    @Override
    public int getVersion() { return 0; }

    @Override
    public long getId() {
        // Without a string form this falls back to this object's own hashCode(). Widening an int
        // hash to long means distinct addresses can share an id.
        return mAddress != null ? mAddress.hashCode() : hashCode();
    }

    @Override
    public int compareTo(@Nonnull AbstractAddress other) {
        return AddressUtils.compareTo(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            // If the objects are identical they're equal
            return true;
        }

        // When AddressUtils reports a class or coin type mismatch, the string forms are never
        // compared.
        if (!AddressUtils.classAndTypeEquals(this, obj)) {
            return false;
        }

        // Addresses of the same class and coin type are equal when their string forms match.
        return this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return getAddress();
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode yields 0 for a null value array, so a missing value does not throw here.
        return Objects.hashCode(
                getCoinType().hashCode(),
                getVersion(),
                Arrays.hashCode(getValue()));
    }
}
