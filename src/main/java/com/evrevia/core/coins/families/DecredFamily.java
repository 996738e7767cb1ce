/*
 * Decred variant of the Bitcoin family. It swaps in DecredTransaction and its serializer, turns on
 * script-hash server methods, reads block time from Decred's header layout and names BLAKE-256
 * based hash algorithms in place of Bitcoin's.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.wallet.ChainContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bitcoinj.core.BitcoinSerializer;
import org.bitcoinj.core.DecredTransaction;
import org.bitcoinj.core.Transaction;

public abstract class DecredFamily extends BitFamily {
    public DecredFamily() {
        this.family = Families.DECRED;
        // Address and private-key version prefixes are both two bytes long.
        this.addressVersionLength = 2;
        this.dumpedPrivKeyVersionLength = 2;
        this.isSegWit = true;
        this.addressPrefix = "";
    }


    @Override
    public long getTimestampFromBlockHeader(byte[] rawHeaderBytes) {
        try {
            ByteBuffer bf = ByteBuffer.wrap(rawHeaderBytes);
            bf.order(ByteOrder.LITTLE_ENDIAN);
            // The timestamp is read as a little-endian 32-bit value at byte 136 of the header. A
            // shorter header or a null array is logged and yields 0.
            return bf.getInt(136);
        } catch (Exception ex) {
            CrashReporter.getInstance().logException(ex);
            return 0;
        }
    }


    @Override
    public boolean useScriptHashMethods() {
        return true;
    }
    @Override
    public Transaction newTransaction(ChainContext context) {
        return new DecredTransaction(this);
    }
    @Override
    public BitcoinSerializer getSerializer(boolean parseRetain) {
        return new DecredTransaction.DecredSerializer(this, parseRetain);
    }
    @Override
    public Transaction parseTransaction(byte[] bytes) {
        return new DecredTransaction(this, bytes);
    }

    /**
     * Each algorithm hook below returns a name string that overrides the inherited default, and
     * callers use it to pick the hash function for that purpose.
     */
    @Override
    public String getBaseHashAlgorithm() {
        return "BLAKE256";
    }
    @Override
    public String getTransactionHashAlgorithm() {
        return "BLAKE256";
    }
    @Override
    public String getBase58CheckHashAlgorithm() {
        return "BLAKE256D";
    }
    @Override
    public String getPrivKeyBase58CheckHashAlgorithm() {
        return "BLAKE256";
    }
    @Override
    public String getSignedMessageAlgorithm() {
        return "BLAKE256";
    }
    @Override
    public String getPubKeyHashAlgorithm() {
        return "BLAKE256RIPEMD160";
    }

}
