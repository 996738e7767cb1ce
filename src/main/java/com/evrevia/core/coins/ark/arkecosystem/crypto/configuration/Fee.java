/*
 * Maps an ARK transaction type to its fixed fee in arktoshi through a switch.
 */
package com.evrevia.core.coins.ark.arkecosystem.crypto.configuration;

import com.evrevia.core.coins.ark.arkecosystem.crypto.enums.Types;

/** The static fees of ARK v1 transactions, in arktoshi (10^-8 ARK). */
public class Fee {
    public static long get(Types type) {
        switch (type) {
            case TRANSFER:
                // 10,000,000 arktoshi is 0.1 ARK.
                return 10_000_000L;
            case SECOND_SIGNATURE_REGISTRATION:
            case MULTI_SIGNATURE_REGISTRATION:
                return 500_000_000L;
            case DELEGATE_REGISTRATION:
                return 2_500_000_000L;
            case VOTE:
                return 100_000_000L;
            default:
                // IPFS, timelock transfer, multi-payment and delegate resignation all land here
                // with no fee.
                return 0L;
        }
    }
}
