// Stands in for the bitcoinj fork's org.bitcoinj.core.AddressFormat (absent from released bitcoinj 0.15.10):
// the text form of an address.
package org.bitcoinj.core;

public enum AddressFormat {
    BASE58, BECH32, CASHADDR
}
