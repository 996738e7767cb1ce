package com.evrevia.core.wallet;

import com.google.common.base.Optional;

public enum KeyScheme {
    // Always use the bip43 index to reference a key scheme, because the
    // Protos.KeyChain.Scheme values are looked up by it.
    DEFAULT(44),
    SEGWIT_NATIVE(84),
    SEGWIT_COMPAT(49),
    AUTH(13);

    // bip43 index of the purpose part of the derivation path
    public final int bip43Index;

    KeyScheme(int bip43Index) {
        this.bip43Index = bip43Index;
    }

    /**
     * Linear search over all schemes. An unknown index gives absent, and 13 gives AUTH.
     */
    public static Optional<KeyScheme> fromBip43Index(int index) {
        for (KeyScheme scheme : values()) {
            if (scheme.bip43Index == index) return Optional.of(scheme);
        }
        return Optional.absent();
    }
}
