package com.evrevia.core.coins.families;

/**
 * The family a coin type belongs to; coins of one family share the wallet account code.
 */
public enum Families {
    BITCOIN,
    NUBITS,
    CLAMS,
    CROWN,
    DECRED,
    HORIZEN,
    GRIDCOIN,
    LITECOINCASH,
    NAVCOIN,
    ETHEREUM,
    AION,
    NEM,
    RIPPLE,
    CRYPTONOTE,
    BINANCE,
    ARK,
    FIO,
    ALGORAND,
    /**
     * Each coin type sets its family in its constructor, as TronFamily sets TRON.
     */
    TRON
}
