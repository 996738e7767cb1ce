/*
 * Bitcoin-family base for Horizen coins, which use two-byte address versions.
 */
package com.evrevia.core.coins.families;

public abstract class HorizenFamily extends BitFamily {
    public HorizenFamily() {
        this.family = Families.HORIZEN;
        this.addressVersionLength = 2;
    }
}
