/*
 * Wraps one address encoding (Base58, Bech32 SegWit or CashAddr) behind a single AddressScript,
 * and builds it from strings, hash bytes, scripts or keys. Parsing a string tries Base58 first,
 * then SegWit if the coin allows it, then CashAddr for cash-family coins, and rethrows the last
 * failure. Key-based factories pick a script type, run the SegWit checks and derive the hash.
 * getAddressFormat then maps coin and script type to an encoding, and the five-argument factory
 * switches on that encoding to build the wrapper. Every AddressScript getter delegates to the
 * wrapped object, and a derivation path is kept only when a deterministic key is passed.
 */
package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.DigibyteMain;
import com.evrevia.core.coins.LitecoinMain;
import com.evrevia.core.coins.families.BitCashFamily;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.families.bitcoin.bech32.SegwitAddress;
import com.evrevia.core.wallet.families.bitcoincash.CashAddr;

import org.bitcoinj.core.Base58Address;
import org.bitcoinj.core.AddressFormat;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.AddressScript;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.Script.ScriptType;
import org.bitcoinj.script.ScriptBuilder;

import static com.evrevia.core.Preconditions.checkArgument;
import static com.evrevia.core.Preconditions.checkNotNull;
import static org.bitcoinj.script.Script.ScriptType.P2PKH;
import static org.bitcoinj.script.Script.ScriptType.P2SH;
import static org.bitcoinj.script.Script.ScriptType.P2WPKH;
import static org.bitcoinj.script.Script.ScriptType.P2WSH;

public class BitAddress extends AbstractAddress implements AddressScript {

    /**
     * The wrapped encoding: getScriptType, getVersion, getValue, getParameters, getAddressFormat
     * and toString all read from it.
     */
    private AddressScript mAddressScript;
    /**
     * Package-private, and null unless the two-argument constructor received a non-null
     * DeterministicKey.
     */
    String mDerivationPath;

    /**
     * The wrapped object's parameters are cast to CoinType, so it must have been built with a
     * CoinType or a ClassCastException follows; mAddress caches the encoded string.
     */
    protected BitAddress(AddressScript addressScript) {
        mAddressScript = checkNotNull(addressScript);
        mCoinType = (CoinType) addressScript.getParameters();
        mAddress = mAddressScript.toString();
    }

    /**
     * Same as the one-argument constructor, but also records the key's path as text via
     * HDUtils.formatPath when a key is given.
     */
    protected BitAddress(AddressScript addressScript, DeterministicKey deterministicKey) {
        mAddressScript = checkNotNull(addressScript);
        mCoinType = (CoinType) addressScript.getParameters();
        mAddress = mAddressScript.toString();
        if (deterministicKey != null) {
            mDerivationPath = HDUtils.formatPath(deterministicKey.getPath());
        }
    }

    public static BitAddress from(CoinType type, String string) throws AddressMalformedException {
        // Litecoin and Digibyte main-net strings beginning with "3" are rejected before any
        // decoding is tried.
        if ((type instanceof LitecoinMain||type instanceof DigibyteMain) && string.startsWith("3")) {
            throw new AddressMalformedException("Addresses starting with 3 are no longer supported");
        }

        AddressScript addr = null;
        AddressMalformedException lastError = null;
        try {
            // A Base58 failure is stored rather than thrown, so the later decoders still get a
            // chance.
            addr = Base58Address.fromBase58(type, string);
        } catch (AddressFormatException e) {
            lastError = new AddressMalformedException(e);
        }

        // Runs only if Base58 failed. For a SegWit coin, a Bech32 string fails Base58, then
        // succeeds here, and the earlier error is dropped.
        if (addr == null && type.isSegWit()) {
            try {
                addr = SegwitAddress.from(type, string);
            } catch (AddressMalformedException e) {
                lastError = e;
            }
        }

        // Last attempt, only for cash-family coins whose string neither earlier decoder accepted.
        if (addr == null && type instanceof BitCashFamily) {
            try {
                addr = CashAddr.from((BitCashFamily) type, string);
            } catch (AddressMalformedException e) {
                lastError = e;
            }
        }

        if (addr == null) {
            // lastError holds the most recent decoder failure, so the caller sees the error from
            // the last format tried.
            throw lastError;
        } else {
            return new BitAddress(addr);
        }
    }

    public static BitAddress from(CoinType type, byte[] pubKeyHash, Script.ScriptType scriptType) {
        // The encoding is chosen from coin and script type, e.g. P2PKH on a cash-family coin
        // becomes CashAddr.
        return from(type, pubKeyHash, scriptType, getAddressFormat(type, scriptType));
    }

    static BitAddress from(CoinType type, byte[] pubKeyHash, Script.ScriptType scriptType,
                           AddressFormat addressFormat) {
        return from(type, pubKeyHash, scriptType, addressFormat, null);
    }

    /**
     * The single place where wrappers are built; every other hash, script or key factory ends here
     * or in the overloads that forward to it.
     */
    static BitAddress from(CoinType type, byte[] pubKeyHash, Script.ScriptType scriptType,
                           AddressFormat addressFormat, DeterministicKey deterministicKey) {
        switch (addressFormat) {
            case BASE58:
                return new BitAddress(new Base58Address(type, scriptType, pubKeyHash), deterministicKey);
            case BECH32:
                return new BitAddress(new SegwitAddress(type, scriptType, pubKeyHash), deterministicKey);
            case CASHADDR:
                return new BitAddress(new CashAddr(type, scriptType, pubKeyHash), deterministicKey);
            default:
                throw new IllegalArgumentException("Unknown address format: " + addressFormat);
        }
    }

    /**
     * Create address from pub key hash
     * <p>
     * Always creates a P2PKH address. Cash addresses are also P2PKH
     */
    @Deprecated
    public static BitAddress from(CoinType type, byte[] pubKeyHash) throws AddressMalformedException {
        return from(type, pubKeyHash, P2PKH, getAddressFormat(type, P2PKH));
    }

    /**
     * Create address from pub key hash
     * <p>
     * Always creates a P2PKH address regardless of {@code addressFormat}
     */
    @Deprecated
    public static BitAddress from(CoinType type, byte[] pubKeyHash, AddressFormat addressFormat)
            throws AddressMalformedException {
        return from(type, pubKeyHash, P2PKH, addressFormat);
    }

    /**
     * Script type and hash both come from the script, and the encoding is inferred from them.
     */
    public static BitAddress from(CoinType type, Script script) {
        ScriptType scriptType = script.getScriptType();
        return from(type, script.getPubKeyHash(), scriptType, getAddressFormat(type, scriptType));
    }

    public static BitAddress from(CoinType type, Script script, AddressFormat addressFormat) {
        ScriptType scriptType = script.getScriptType();
        switch (addressFormat) {
            case BASE58:
            case CASHADDR:
                // Base58 and CashAddr accept only P2PKH or P2SH; Bech32 accepts only P2WPKH or
                // P2WSH. An unknown format raises a RuntimeException here rather than an
                // IllegalArgumentException.
                checkArgument(scriptType == P2PKH || scriptType == P2SH, "Unsupported script/format combination");
                break;
            case BECH32:
                checkArgument(scriptType == P2WPKH || scriptType == P2WSH, "Unsupported script/format combination");
                break;
            default:
                throw new RuntimeException("Unknown address format: " + addressFormat);
        }
        return from(type, script.getPubKeyHash(), scriptType, addressFormat);
    }

    public static BitAddress from(CoinType type, ECKey key, Script.ScriptType scriptType) {
        // Validation runs before any hashing, so a P2SH or SegWit request with an uncompressed key
        // fails early.
        checkSegWitCompatibility(type, scriptType, key);

        switch (scriptType) {
            case P2PKH:
            case P2WPKH:
                return from(type, key.getPubKeyHash(), scriptType, getAddressFormat(type, scriptType));
            case P2SH:
                // P2WPKH output script wrapped into P2SH for SegWit compatibility
                Script inner = ScriptBuilder.createP2WPKHOutputScript(key);
                // For P2SH the address hashes the P2WPKH script instead of the key, so it commits
                // to the witness program.
                Script p2shScript = ScriptBuilder.createP2SHOutputScript(inner);
                return from(type, p2shScript.getPubKeyHash(), scriptType, getAddressFormat(type, scriptType));
            default:
                throw new IllegalArgumentException("Unsupported script type for key: " + scriptType);
        }
    }

    @Override
    public String getDerivationPathAsString() {
        return mDerivationPath;
    }

    /**
     * P2SH falls through into the SegWit checks, so it needs SEGWIT_COMPAT support, a SegWit coin
     * and a compressed key. P2PKH and any other type pass with no checks.
     */
    private static void checkSegWitCompatibility(CoinType type, ScriptType scriptType, ECKey key) {
        switch (scriptType) {
            case P2SH:
                checkArgument(type.getKeySchemes().contains(KeyScheme.SEGWIT_COMPAT),
                        "Type must be support SEGWIT_COMPAT");
                // continue
            case P2WPKH:
            case P2WSH:
                checkArgument(type.isSegWit(), "Type must be SegWit");
                checkArgument(key.isCompressed(), "For SegWit compressed keys are mandatory");
                break;
        }
    }

    public static BitAddress from(CoinType type, ECKey key, AddressFormat addressFormat) {
        // The encoding fixes the script type: BECH32 gives P2WPKH, and the others give P2PKH.
        ScriptType scriptType = getPubKeyHashScriptType(addressFormat);
        checkSegWitCompatibility(type, scriptType, key);
        return from(type, key.getPubKeyHash(), scriptType, addressFormat);
    }

    private static ScriptType getPubKeyHashScriptType(AddressFormat addressFormat) {
        switch (addressFormat) {
            case BASE58:
            case CASHADDR:
                return P2PKH;
            case BECH32:
                return P2WPKH;
            default:
                throw new IllegalArgumentException("Unknown address format: " + addressFormat);
        }
    }

    public static BitAddress from(CoinType type, KeyScheme keyScheme, ECKey key) {
        DeterministicKey deterministicKey;
        // Only a DeterministicKey supplies a derivation path; for plain keys the path stays null.
        if (key instanceof DeterministicKey) {
            deterministicKey = (DeterministicKey) key;
        } else {
            deterministicKey = null;
        }
        switch (keyScheme) {
            case DEFAULT:
                // DEFAULT skips the SegWit checks and yields P2PKH.
                return from(type, key.getPubKeyHash(), P2PKH,
                        getAddressFormat(type, P2PKH), deterministicKey);
            case SEGWIT_COMPAT:
                // SEGWIT_COMPAT validates as P2SH and then wraps a P2WPKH script, the same as the
                // P2SH branch of the script-type factory.
                checkSegWitCompatibility(type, P2SH, key);
                // P2WPKH output script wrapped into P2SH for SegWit compatibility
                Script inner = ScriptBuilder.createP2WPKHOutputScript(key);
                Script p2shScript = ScriptBuilder.createP2SHOutputScript(inner);
                return from(type, p2shScript.getPubKeyHash(), P2SH,
                        getAddressFormat(type, P2SH), deterministicKey);
            case SEGWIT_NATIVE:
                checkSegWitCompatibility(type, P2WPKH, key);
                return from(type, key.getPubKeyHash(), P2WPKH,
                        getAddressFormat(type, P2WPKH), deterministicKey);
            default:
                throw new IllegalArgumentException("Unknown scheme: " + keyScheme);
        }
    }

    /**
     * Always creates a P2PKH address.
     */
    @Deprecated
    public static BitAddress from(CoinType type, ECKey key) {
        return from(type, key.getPubKeyHash(), P2PKH, getAddressFormat(type, P2PKH));
    }

    public static BitAddress from(AbstractAddress address) throws AddressMalformedException {
        // An existing BitAddress is returned as is. Any other address is re-parsed from its string
        // under its own coin type, so it can throw AddressMalformedException.
        if (address instanceof BitAddress) {
            return (BitAddress) address;
        }
        return BitAddress.from(address.getCoinType(), address.toString());
    }

    public static BitAddress from(Base58Address address) {
        return new BitAddress(address);
    }

    private static AddressFormat getAddressFormat(CoinType type, ScriptType scriptType) {
        switch (scriptType) {
            case P2PKH:
            case P2SH:
                // P2PKH and P2SH use CashAddr for cash-family coins and Base58 for all others.
                return type instanceof BitCashFamily ? AddressFormat.CASHADDR : AddressFormat.BASE58;
            case P2WPKH:
            case P2WSH:
                // A SegWit script type on a coin whose isSegWit is false fails this check, e.g.
                // requesting P2WPKH for a non-SegWit coin.
                checkArgument(type.isSegWit(), "SegWit flag must be set for P2WPKH and P2WSH");
                return AddressFormat.BECH32;
            default:
                throw new IllegalArgumentException("Script type not supported" + scriptType);
        }
    }

    @Deprecated
    public byte[] getHash160() {
        // Returns the wrapped payload bytes, the same as getValue.
        return getValue();
    }

    public AddressScript getAddressScript() {
        return mAddressScript;
    }

    @Override
    public ScriptType getScriptType() {
        return mAddressScript.getScriptType();
    }

    @Override
    public int getVersion() {
        return mAddressScript.getVersion();
    }

    @Override
    public byte[] getValue() {
        return mAddressScript.getValue();
    }

    @Override
    public NetworkParameters getParameters() {
        return mAddressScript.getParameters();
    }

    @Override
    public AddressFormat getAddressFormat() {
        return mAddressScript.getAddressFormat();
    }

    @Override
    public String toString() {
        return mAddressScript.toString();
    }
}
