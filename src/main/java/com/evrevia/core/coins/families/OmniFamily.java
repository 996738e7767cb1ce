package com.evrevia.core.coins.families;

/**
 * Marks a Bitcoin-family coin that carries Omni Layer properties: its accounts are OmniFamilyWallets (one DEFAULT
 * chain, the properties as sub-types). An interface because such a coin extends another coin (OmniMain is a
 * BitcoinMain).
 */
public interface OmniFamily {
}
