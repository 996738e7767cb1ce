package com.evrevia.core.wallet;

import java.util.Collection;
import java.util.Set;

/**
 * Interface for HD accounts with multiple addresses.
 */
public interface MultiAddressAccount<A extends AbstractAddress> {

    /**
     * Returned as a set, so each used address appears once.
     */
    public Set<A> getUsedAddresses();

    public Collection<A> getIssuedReceiveAddresses();

    public void maybeLookAhead();

}
