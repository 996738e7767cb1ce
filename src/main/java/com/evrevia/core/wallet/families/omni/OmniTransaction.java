/*
 * Wraps a Bitcoin transaction together with Omni token details parsed from a JSON record. The
 * constructor copies the base transaction, checks the JSON txid against its hash, and reads the
 * sending address, reference address and amount. getValue and getSubTypeCryptoOutputs then report
 * the token amount, signed by whether the account owns the sending address.
 */
package com.evrevia.core.wallet.families.omni;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.bitcoin.BitTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OmniTransaction extends BitTransaction {

    private Value omniValue;
    private BitAddress sendingaddress;
    private BitAddress referenceaddress;

    public OmniTransaction(CoinType type, BitTransaction bitTx, JSONObject txJson) throws JSONException, AddressMalformedException {
        super( bitTx );
        if (!(type instanceof OmniProperty))
            throw new JSONException("wrong omniproperty type");

        // Replaces the coin type copied from the base transaction with the token type, so values
        // and addresses below use the token.
        mCoinType = type;
        // Guards against pairing JSON with the wrong transaction: the JSON txid must equal the
        // wrapped transaction's hash string.
        Preconditions.checkArgument( bitTx.getHashAsString().equals( txJson.getString("txid")));
        sendingaddress = (BitAddress) type.newAddress( txJson.getString("sendingaddress") );
        referenceaddress = (BitAddress) type.newAddress( txJson.getString("referenceaddress") );
        omniValue = type.value( txJson.getString("amount"));

    }

    @Override
    public Value getValue() {
        if (omniValue != null) {
            // The omni amount counts as negative when it was sent from one of our addresses
            if (mAccount != null && mAccount.isAddressMine( sendingaddress ))
                return omniValue.negate();
            else
                return omniValue;
        } else {
            // Reached only when omniValue is null; callers get the token type's zero instead of
            // null.
            return mCoinType.zeroCoin();
        }
    }


    @Override
    public List<CryptoTransaction.CryptoOutput> getSubTypeCryptoOutputs () {
        List<CryptoOutput> outputs = new ArrayList<>();

        // Without an attached account the list stays empty.
        if (mAccount != null) {
            if (isSend()) {
                // For a send from an owned address getValue() is negative, so negating it gives a
                // positive amount: an amount of 5 reported as -5 becomes a +5 output to the
                // reference address.
                outputs.add(new CryptoOutput(referenceaddress, getValue().negate()));
            } else {
                outputs.add(new CryptoOutput(sendingaddress, getValue()));
            }
        }

        return outputs;
    }

}
