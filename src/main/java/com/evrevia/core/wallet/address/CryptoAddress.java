package com.evrevia.core.wallet.address;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.PaymentIdException;
import com.evrevia.core.wallet.AbstractAddress;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Ordering is defined against AbstractAddress, so every implementation must be comparable with
 * that base class rather than only with its own type.
 */
public interface CryptoAddress extends Serializable, Comparable<AbstractAddress> {

    /**
     * Returns the byte value of this address.  The length of this byte array
     * will be 20 bytes for a standard Bitcoin receiving address,
     * but may be of any length for other address types.
     */
    byte[] getValue();

    /**
     * Get the type of the coin's address
     * @return  CoinType
     */
    CoinType getCoinType();

    int getVersion();

    long getId();

    void generatePaymentId();

    void setPaymentId(String paymentId) throws PaymentIdException;

    String getPaymentId();

    /**
     * Returns a BigInteger, so a destination tag can be larger than a long.
     */
    BigInteger getDestinationTag();
}
