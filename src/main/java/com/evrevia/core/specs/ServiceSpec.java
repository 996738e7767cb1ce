/*
 * Serializable service configurations, each reporting which fixed ServiceType kind it is.
 */
package com.evrevia.core.specs;

import java.io.Serializable;

import javax.annotation.Nonnull;

public interface ServiceSpec extends Serializable {

    @Nonnull
    ServiceSpec.ServiceType getServiceType();

    enum ServiceType {
        COLD_STAKE, DIGI_ID, BINANCE_DEX, COLLECTIBLES, WALLET_CONNECT, DAPP
    }
}
