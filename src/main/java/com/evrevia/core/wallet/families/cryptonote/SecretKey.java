/*
 * A secret key in the Bytes32 base whose copy returns a new SecretKey built from get().
 */
package com.evrevia.core.wallet.families.cryptonote;

public class SecretKey extends Bytes32 {
    public SecretKey(byte[] bytes) {
        super(bytes);
    }

    @Override
    public SecretKey copy() {
        return new SecretKey(get());
    }
}
