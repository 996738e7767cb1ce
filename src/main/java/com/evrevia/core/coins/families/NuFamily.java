/*
 * Bitcoin-family base for NuBits coins, differing from BitFamily only in its family tag.
 */
package com.evrevia.core.coins.families;

public abstract class NuFamily extends BitFamily {
    public NuFamily() {
        this.family = Families.NUBITS;
    }
}
