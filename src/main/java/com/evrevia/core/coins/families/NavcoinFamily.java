/*
 * Bitcoin-family base for Navcoin coins, differing from BitFamily only in its family tag.
 */
package com.evrevia.core.coins.families;

public abstract class NavcoinFamily extends BitFamily {
    public NavcoinFamily() {
        this.family = Families.NAVCOIN;
    }
}
