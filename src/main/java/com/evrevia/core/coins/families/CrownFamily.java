/*
 * Bitcoin-family base for Crown coins, whose address versions are three bytes long.
 */
package com.evrevia.core.coins.families;

public abstract class CrownFamily extends BitFamily {
    public CrownFamily() {
        this.family = Families.CROWN;
        this.addressVersionLength = 3;
    }
}
