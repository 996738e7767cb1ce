/*
 * Bitcoin-family base for Gridcoin coins, differing from BitFamily only in its family tag.
 */
package com.evrevia.core.coins.families;

public abstract class GridcoinFamily extends BitFamily {
    public GridcoinFamily() {
        this.family = Families.GRIDCOIN;
    }
}
