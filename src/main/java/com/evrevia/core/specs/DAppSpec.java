/*
 * Marker spec that only reports the DAPP service type.
 */
package com.evrevia.core.specs;

import javax.annotation.Nonnull;

public class DAppSpec implements ServiceSpec {
    public DAppSpec() {
    }

    @Override
    @Nonnull
    public ServiceSpec.ServiceType getServiceType() {
        return ServiceType.DAPP;
    }
}
