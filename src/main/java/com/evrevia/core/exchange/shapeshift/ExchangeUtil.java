package com.evrevia.core.exchange.shapeshift;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.util.AddressUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;

public class ExchangeUtil {

    /**
     * The address of an account that an exchange sends the coins of a type to: the account's receive (or refund)
     * address, as an address of that type (a token of the account's coin, or the coin itself), since the
     * exchange reads the pair from the addresses' types. The same form serves every exchange.
     *
     * @return null without an account
     */
    public static AbstractAddress exchangeFriendlyAddress(String exchangeId, AbstractWallet account, CoinType type,
                                                          boolean isRefund, boolean isManualAddressManagement) {
        // Without an account this returns null rather than throwing, so callers must check for
        // null.
        if (account == null) {
            return null;
        }
        // The manual-address flag goes straight to the account, which picks the address.
        AbstractAddress address = isRefund ? account.getRefundAddress(isManualAddressManagement)
                : account.getReceiveAddress(isManualAddressManagement);
        return AddressUtils.asType(address, type);
    }
}
