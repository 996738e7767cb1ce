// Stands in for the bitcoinj fork's org.bitcoinj.core.AddressScript (absent from released bitcoinj 0.15.10):
// an address as its script type, version and hash (or witness program), in one of the AddressFormats.
package org.bitcoinj.core;

import org.bitcoinj.script.Script.ScriptType;

public interface AddressScript {
    ScriptType getScriptType();

    int getVersion();

    /** The hash (P2PKH, P2SH) or the witness program (P2WPKH, P2WSH). */
    byte[] getValue();

    NetworkParameters getParameters();

    AddressFormat getAddressFormat();

    /** The address text in its format. */
    String toString();
}
