/*
 * Concrete Bitcoin-family type for Litecoin Cash that changes only the family tag.
 */
package com.evrevia.core.coins.families;

public class LitecoinCashFamily extends BitFamily {
    public LitecoinCashFamily() {
        this.family = Families.LITECOINCASH;
    }
}
