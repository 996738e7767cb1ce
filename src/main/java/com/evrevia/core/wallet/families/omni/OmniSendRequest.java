/*
 * Builds Bitcoin-family send requests that can carry an Omni token transfer. The to factory splits
 * on destination type: a plain coin destination gets the requested amount, while an OmniProperty
 * destination gets a dust-minimum output in the parent coin and the token amount is kept in
 * subTypeValue. resetImpl turns the destinations into outputs and, when subTypeValue is set,
 * appends a zero-value OP_RETURN output encoding the property id and amount. subTypeValue must be
 * set before reset runs, or that output is missing.
 */
package com.evrevia.core.wallet.families.omni;

import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.bitcoin.BitSendRequest;
import com.evrevia.core.wallet.families.bitcoin.BitTransaction;
import com.google.common.base.Preconditions;

import org.bitcoinj.core.AddressFormat;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bouncycastle.util.encoders.Hex;

public class OmniSendRequest extends BitSendRequest {

    /**
     * Token amount for a subtype transfer; it is null for plain coin sends, which keeps the
     * OP_RETURN output out of the transaction.
     */
    private Value subTypeValue;

    public OmniSendRequest(WalletAccount account, CoinType type) {
        super(account, type);
        // Keep the outputs in the order they were added and don't enforce the minimum fee
        shuffleOutputs = false;
        ensureMinRequiredFee = false;
    }

    public static OmniSendRequest to(WalletAccount walletAccount, BitAddress destination,
                                     Value amount, ChainContext context) throws WalletAccount.WalletAccountException {
        Preconditions.checkNotNull(destination.getCoinType(), "Address is for an unknown network");
        checkTypeCompatibility(destination.getCoinType());
        OmniSendRequest req;

        if (destination.getCoinType().isSubType()) {

            if (destination.getAddressFormat() == AddressFormat.BECH32) {
                throw new WalletAccount.WalletAccountException("Bech32 address is not supported by OmniLayer tokens.");
            }

            // The request uses the parent coin type, so resetImpl's BitFamily cast works on the
            // base chain, and the token type reaches the transaction only through subTypeValue.
            req = new OmniSendRequest(walletAccount, destination.getCoinType().getParentType() );
            com.evrevia.core.Preconditions.checkState( destination.getCoinType() instanceof OmniProperty, "subtype is not an omniproperty type");

            // The destination output carries only the minimum non-dust amount of BitcoinMain, not
            // the token amount.
            req.destinations.add(new Destination<BitAddress>(destination,
                                                            BitcoinMain.get().getMinNonDust()));

            req.setSubTypeValue( amount );

        } else {
            req = new OmniSendRequest(walletAccount, destination.getCoinType());
            req.destinations.add(new Destination<BitAddress>(destination, amount));
        }

        // Runs after setSubTypeValue so the rebuilt transaction already includes the OP_RETURN
        // output.
        req.reset(context);
        return req;
    }

    public static OmniSendRequest emptyWallet(WalletAccount walletAccount, BitAddress destination, ChainContext context) {
        Preconditions.checkNotNull(destination.getCoinType(), "Address is for an unknown network");
        checkTypeCompatibility(destination.getCoinType());
        OmniSendRequest req = new OmniSendRequest(walletAccount, destination.getCoinType());
        req.emptyWallet = true;
        // Empty-wallet sends start from a zero amount with the emptyWallet flag set and never set
        // subTypeValue, so they get no OP_RETURN output.
        req.destinations.add(new Destination<BitAddress>(destination, destination.getCoinType().zeroCoin()));
        req.reset(context);
        return req;
    }

    @Override
    protected void resetImpl( ChainContext context) {
        Transaction tx = ((BitFamily) type).newTransaction( context );
        for (Destination<BitAddress> destination : destinations) {
            tx.addOutput(destination.amount.toCoin(), ForkCompat.outputScript(destination.to));
        }

        // Outputs are appended in destination order with the OP_RETURN last, and the constructor
        // cleared shuffleOutputs to keep that order.
        if (subTypeValue != null) { //add the OP_RETURN script

            tx.addOutput( type.zeroCoin().toCoin(), getOpReturnScript() );
        }

        setTransaction(new BitTransaction(mAccount, tx));
    }

    /**
     * The payload is a fixed-width hex string: %08x pads the property id to 4 bytes and %016x pads
     * the amount's long value to 8 bytes. For example, property 31 and amount 100 end in
     * 0000001f0000000000000064, which gives 20 bytes after Hex.decode.
     */
    private Script getOpReturnScript() {

        // "omni" marker, version and transaction type, then property id and amount
        String s = String.format("6f6d6e6900000000%08x%016x",
                ((OmniProperty) subTypeValue.type).getPropertyid(),
                subTypeValue.getBigInt().longValue());

        byte[] raw = Hex.decode(s);
        return ScriptBuilder.createOpReturnScript(raw);
    }

    /**
     * Accepts Bitcoin-family coins and Omni properties; any other type fails fast with an
     * unchecked RuntimeException.
     */
    private static void checkTypeCompatibility( CoinType type) {
        if (!(type instanceof BitFamily) && !(type instanceof OmniProperty) ) {
            throw new RuntimeException("Unsupported type: " + type);
        }
    }

    public void setSubTypeValue(Value subTypeValue) {
        this.subTypeValue = subTypeValue;
    }
}
