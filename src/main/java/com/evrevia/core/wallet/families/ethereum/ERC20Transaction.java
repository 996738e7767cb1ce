/*
 * Builds a token view of an Ethereum transaction. The constructor decodes the token contract's
 * Transfer and Approval events with the account's ABI, nets transfers to and from the wallet's
 * receive address into a signed amount, and picks a counterparty. For an unmined transfer or
 * approve call to the token, it decodes the call input instead. The resulting value and
 * counterparty back getValue, getAddress, getCryptoOutputs and isSend.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.CallTransaction;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account transaction seen as a token movement: the token's Transfer and Approval events in the logs of a
 * mined transaction, or the transfer/approve call in the input of a pending one.
 */
public class ERC20Transaction extends EthTransaction {
    /**
     * The selector as 8 hex chars, matched against the start of input with no 0x prefix, as
     * substring(8) below also expects.
     */
    private static final String TRANSFER = selector("transfer(address,uint256)");
    private static final String APPROVE = selector("approve(address,uint256)");

    private final boolean mApproval;
    private final Value mTokenValue;
    private final AbstractAddress mCounterparty;

    /**
     * super parses tx's JSON against the parent coin, and mCoinType is switched to the token
     * afterwards.
     */
    public ERC20Transaction(EthFamilyWallet account, ERC20Token token, EthTransaction tx) throws JSONException {
        super(account, token.getParentType(), tx.txJson);
        mCoinType = token;
        CallTransaction.Contract abi = account.getContract(token).getContract();
        String me = account.getReceiveAddress().toString();
        BigInteger amount = BigInteger.ZERO;
        boolean approval = false;
        // The default counterparty is the recipient, or the sender when to is null.
        String counterparty = to != null ? to.toString() : from.toString();
        for (Event event : events(abi, token.getAddress())) {
            approval |= event.name().equals("Approval");
            if (event.name().equals("Transfer")) {
                String sender = event.arg(0);
                String receiver = event.arg(1);
                BigInteger units = new BigInteger(event.arg(2));
                // A transfer to self takes both branches, so the amount nets to zero and the
                // counterparty ends as the receiver. Example: receiving 500 and then sending 200
                // gives +300.
                if (receiver.equalsIgnoreCase(me)) {
                    amount = amount.add(units);
                    counterparty = sender;
                }
                if (sender.equalsIgnoreCase(me)) {
                    amount = amount.subtract(units);
                    counterparty = receiver;
                }
            }
        }
        boolean callsToken = to != null && to.toString().equals(token.getAddress());
        if (mHeight <= 0 && callsToken && (input.startsWith(TRANSFER) || input.startsWith(APPROVE))) {
            // Not mined yet: the call itself says what moves (once mined, the logs do: none if it failed)
            approval = input.startsWith(APPROVE);
            CallTransaction.Function f = abi.getByName(approval ? "approve" : "transfer");
            // substring(8) drops the selector and leaves the encoded arguments, so arg(0) is the
            // recipient or spender and arg(1) the amount.
            Event call = new Event(f, f.resultToJSON(input.substring(8), f.inputs));
            counterparty = call.arg(0);
            // Only an outgoing pending transfer gets an amount; a pending approve or incoming
            // transfer leaves the amount at zero.
            if (!approval && from.toString().equals(me)) {
                amount = new BigInteger(call.arg(1)).negate();
            }
        }
        mApproval = approval;
        mTokenValue = token.value(amount);
        try {
            // A counterparty that is not a valid parent-chain address makes construction fail with
            // a JSONException carrying the cause's message.
            mCounterparty = token.getParentType().newAddress(counterparty);
        } catch (AddressMalformedException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** Whether the transaction is (or contains) an approval of the token. */
    public boolean isApproval() {
        return mApproval;
    }

    @Override
    public Value getValue() {
        return mTokenValue;
    }

    @Override
    public AbstractAddress getAddress() {
        return mCounterparty;
    }

    @Override
    public List<CryptoOutput> getCryptoOutputs() {
        return ImmutableList.of(new CryptoOutput(mCounterparty, mTokenValue));
    }

    @Override
    public boolean isSend() {
        // True when the net token value is negative, or when the account sent the transaction even
        // though no tokens left it, e.g. an approval.
        return mTokenValue.signum() < 0 || from.equals(mAccount.getReceiveAddress());
    }

    /** Whether the transaction touches the token: a call to its contract or one of its events. */
    static boolean concerns(EthTransaction tx, ERC20Token token) {
        // A direct call to the contract counts even if it emitted no event; otherwise any log from
        // the contract address counts.
        if (tx.to != null && tx.to.toString().equals(token.getAddress())) {
            return true;
        }
        for (int i = 0; i < tx.logs.length(); i++) {
            if (token.getAddress().equalsIgnoreCase(tx.logs.getJSONObject(i).optString("address"))) {
                return true;
            }
        }
        return false;
    }

    /** A decoded event or call: its function and its arguments by param name. */
    private record Event(CallTransaction.Function function, JSONObject args) {
        String name() {
            return function.name;
        }

        /** The i-th argument: addresses as "0x" hex, numbers in decimal. */
        String arg(int i) {
            // Looks the value up by the name of the i-th ABI input, so indices follow ABI order;
            // the constructor reads Transfer as 0 sender, 1 receiver, 2 value.
            return args.get(function.inputs[i].name).toString();
        }
    }

    /** The token's events in the logs (indexed params come from the topics, the others from the data). */
    private List<Event> events(CallTransaction.Contract abi, String contractAddress) {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            JSONArray topics = log.optJSONArray("topics");
            // Skips logs from other addresses and logs without topics; topic 0 selects the event.
            if (!contractAddress.equalsIgnoreCase(log.optString("address")) || topics == null || topics.length() == 0) {
                continue;
            }
            // Skips events that the token ABI does not know.
            CallTransaction.Function event = abi.getByTopic(topics.getString(0));
            if (event == null) {
                continue;
            }
            JSONObject args = new JSONObject();
            List<CallTransaction.Param> data = new ArrayList<>();
            // Indexed params take topics 1, 2, … in declaration order, and the others are decoded
            // together from data. Example: for Transfer with from and to indexed, from is topic 1,
            // to is topic 2 and value comes from data.
            int topic = 1;
            for (CallTransaction.Param param : event.inputs) {
                if (param.indexed) {
                    JSONObject value = event.resultToJSON(topics.getString(topic++), new CallTransaction.Param[]{param});
                    args.put(param.name, value.get(param.name));
                } else {
                    data.add(param);
                }
            }
            CallTransaction.Param[] dataParams = data.toArray(new CallTransaction.Param[0]);
            JSONObject values = event.resultToJSON(log.optString("data", ""), dataParams);
            for (CallTransaction.Param param : dataParams) {
                args.put(param.name, values.get(param.name));
            }
            events.add(new Event(event, args));
        }
        return events;
    }

    private static String selector(String signature) {
        // Hashes the signature text with HashUtil.sha3 and keeps the first 4 bytes as 8 lowercase
        // hex chars.
        return Hex.toHexString(HashUtil.sha3(signature.getBytes(StandardCharsets.US_ASCII))).substring(0, 8);
    }
}
