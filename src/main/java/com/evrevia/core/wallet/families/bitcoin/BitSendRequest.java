/*
 * Funds and signs a Bitcoin-family payment in an enforced order. The factory methods add
 * destinations and reset, which builds an input-less transaction with one output per destination.
 * complete() then picks inputs from the caller's candidates, sizes the fee and may add change.
 * sign() last fills scriptSigs and witnesses for inputs connected to their spent outputs. The
 * public fields are read by complete(), so they must be set before it.
 */
package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.FeePolicy;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.BitCashFamily;
import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.TransactionWitness;
import org.bitcoinj.core.VarInt;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.Script.ScriptType;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.wallet.KeyBag;
import org.bitcoinj.wallet.RedeemData;

import static com.evrevia.core.Preconditions.checkArgument;
import static com.evrevia.core.Preconditions.checkNotNull;
import static com.evrevia.core.Preconditions.checkState;

/**
 * A Bitcoin-family send. resetImpl builds the unsigned tx with the destinations; complete() adds the inputs, the
 * change and the fee (and the txMessage); sign() signs the inputs: P2PKH, P2WPKH and P2SH-P2WPKH, with
 * SIGHASH_ALL|FORKID for Bitcoin Cash.
 */
public class BitSendRequest extends SendRequest<BitTransaction, BitAddress> {
    /** Bitcoin Cash's sighash flag (fork id 0). */
    private static final int SIGHASH_FORKID = 0x40;
    /** A DER signature with low S and its sighash byte, at most. */
    private static final int SIGNATURE_SIZE = 72;
    /** Witness of a P2WPKH spend: item count, signature, compressed public key. */
    private static final int P2WPKH_WITNESS_SIZE = 1 + 1 + SIGNATURE_SIZE + 1 + 33;
    /** Outpoint, sequence and the script length byte of an input. */
    private static final int INPUT_BASE_SIZE = 32 + 4 + 4 + 1;

    /**
     * May be null: every candidate is then selectable, change needs changeAddress, error messages
     * use the coin name, and P2PKH keys are sized as compressed.
     */
    protected WalletAccount mAccount;
    /**
     * Applied in complete() after the change output is added, so change does not always sit last.
     */
    public boolean shuffleOutputs = true;
    /** Pays at least the coin's minimum fee rate and refuses dust outputs. */
    public boolean ensureMinRequiredFee = true;
    /** Picks the inputs; by default greedily, leaving out the outputs marked do-not-spend in WalletConfig. */
    public CoinSelector coinSelector;
    /** Where change goes; the account's change address when null. */
    @Nullable public BitAddress changeAddress;

    /**
     * Null until complete() runs; resetImpl clears it so a rebuilt transaction does not report an
     * old fee.
     */
    @Nullable private Value mFee;

    public BitSendRequest(WalletAccount account, CoinType type) {
        super(type);
        mAccount = account;
        coinSelector = new WalletCoinSelector() {
            @Override
            protected boolean shouldSelect(UnspentOutput utxo) {
                // mAccount is read each time a UTXO is checked, not when the selector is built.
                return mAccount == null || !WalletConfig.getInstance().isOutputDoNotSpend(mAccount, utxo);
            }
        };
    }

    public static BitSendRequest to(WalletAccount account, BitAddress destination, Value amount, ChainContext context)
            throws WalletAccount.WalletAccountException {
        checkTypes(account, destination);
        if (!amount.isOfType(destination.getCoinType())) {
            throw new WalletAccount.WalletAccountException("Cannot send " + amount + " to " + destination.getCoinType());
        }
        BitSendRequest request = new BitSendRequest(account, destination.getCoinType());
        request.destinations.add(new Destination<>(destination, amount));
        // Builds the unsigned transaction holding this destination's output, ready for complete().
        request.reset(context);
        return request;
    }

    public static BitSendRequest emptyWallet(WalletAccount account, BitAddress destination, ChainContext context) {
        checkTypes(account, destination);
        BitSendRequest request = new BitSendRequest(account, destination.getCoinType());
        request.emptyWallet = true;
        // Zero is a placeholder: complete() overwrites this output with everything gathered less
        // the fee.
        request.destinations.add(new Destination<>(destination, destination.getCoinType().zeroCoin()));
        request.reset(context);
        return request;
    }

    private static void checkTypes(@Nullable WalletAccount account, BitAddress destination) {
        checkArgument(destination.getCoinType() instanceof BitFamily, "Not a Bitcoin-family address: " + destination);
        checkArgument(account == null || account.isType(destination),
                "Cannot send from " + (account == null ? null : account.getCoinType()) + " to " + destination);
    }

    @Override
    protected void resetImpl(ChainContext context) {
        mFee = null;
        Transaction tx = ((BitFamily) type).newTransaction(context);
        for (Destination<BitAddress> destination : destinations) {
            // One output per destination, in list order; complete() derives its target and fee
            // from this output list.
            tx.addOutput(destination.amount.toCoin(), ForkCompat.outputScript(destination.to));
        }
        setTransaction(new BitTransaction(mAccount, tx));
    }

    /**
     * Adds inputs chosen by coinSelector among candidates (all of them when emptyWallet), a change output to
     * changeAddress above dust, and the fee from getBaseFee() and the type's FeePolicy; marks the request completed.
     *
     * @throws InsufficientMoneyException with the missing amount
     */
    public void complete(List<UnspentOutput> candidates) throws InsufficientMoneyException {
        checkState(!isCompleted(), "The request is completed already");
        BitTransaction bitTx = checkNotNull(getTx(true), "The request has no transaction: reset it first");
        Transaction tx = bitTx.getRawTransaction();
        // Refuses a transaction that already has inputs, since complete() sizes the fee only from
        // the inputs it adds itself.
        checkState(tx.getInputs().isEmpty(), "The transaction has inputs already");
        if (txMessage != null) {
            txMessage.serializeTo(bitTx);
        }
        Value feeRate = getBaseFee();
        // A rate below the coin's minimum is raised to it; with ensureMinRequiredFee false, the
        // base fee is used as is, even if lower.
        if (ensureMinRequiredFee && feeRate.isLessThan(type.getMinFeeValue())) {
            feeRate = type.getMinFeeValue();
        }
        List<TransactionOutput> outputs = tx.getOutputs();

        CoinSelection selection;
        if (emptyWallet) {
            checkState(outputs.size() == 1, "Emptying the wallet pays one destination");
            // Targets the coin's maximum value so the selector gathers as much as it will; the fee
            // is then sized for exactly those inputs and the single output.
            selection = coinSelector.select(type.maxCoin(), candidates);
            Value fee = feeFor(feeRate, selection.gathered, outputs, null);
            Value amount = selection.valueGathered.subtract(fee);
            // Example: 1000 gathered and a fee of 700 leave 300; with a minimum of 546 this
            // throws, reporting 246 missing.
            if (amount.isLessThan(type.getMinNonDust())) {
                throw new InsufficientMoneyException(type.getMinNonDust().subtract(amount), accountName());
            }
            outputs.get(0).setValue(amount.toCoin());
            mFee = fee;
        } else {
            if (ensureMinRequiredFee) {
                for (TransactionOutput output : outputs) {
                    // Outputs whose script type bitcoinj does not recognise (null) are exempt from
                    // the dust check.
                    checkArgument(output.getScriptPubKey().getScriptType() == null
                            || !type.value(output.getValue().value).isDust(), "Output of " + output.getValue() + " is dust");
                }
            }
            Value target = type.value(tx.getOutputSum().value);
            Value fee = type.zeroCoin();
            // Reselects until the inputs cover the outputs plus the fee those same inputs cost.
            // Example: target 10000, and the first pick gathers 10500 but needs a fee of 800;
            // 10500 covers 10000, so fee becomes 800 and the next pick aims at 10800. A pick that
            // falls short even of the amount requested throws.
            while (true) {
                selection = coinSelector.select(target.add(fee), candidates);
                Value feeNoChange = feeFor(feeRate, selection.gathered, outputs, null);
                if (selection.valueGathered.isGreaterOrEqualThan(target.add(feeNoChange))) {
                    break;
                }
                if (selection.valueGathered.isLessThan(target.add(fee))) {
                    throw new InsufficientMoneyException(target.add(feeNoChange).subtract(selection.valueGathered), accountName());
                }
                fee = feeNoChange;
            }
            // An explicit changeAddress wins over the account's change address; with neither, no
            // change output is made.
            BitAddress change = changeAddress != null ? changeAddress
                    : mAccount != null ? (BitAddress) mAccount.getChangeAddress() : null;
            // Priced with the extra change output, so in per-byte mode it is at least the
            // no-change fee.
            Value feeWithChange = feeFor(feeRate, selection.gathered, outputs, change);
            Value changeValue = selection.valueGathered.subtract(target).subtract(feeWithChange);
            if (change != null && !changeValue.isDust()) {
                tx.addOutput(changeValue.toCoin(), ForkCompat.outputScript(change));
                mFee = feeWithChange;
            } else {
                // Without a change output the whole surplus becomes the fee: a target of 10000 and
                // 10950 gathered give a fee of 950.
                mFee = selection.valueGathered.subtract(target);
            }
        }
        // Inputs are attached only after sizing, from the final selection; the fee math used the
        // UnspentOutputs' scripts.
        for (UnspentOutput output : selection.gathered) {
            tx.addInput(output.getOutput());
        }
        if (shuffleOutputs) {
            tx.shuffleOutputs();
        }
        setCompleted(true);
    }

    private String accountName() {
        return mAccount != null ? mAccount.getDescriptionOrCoinName() : type.getName();
    }

    /** The fee of the transaction with these inputs and outputs (and a change output to change when not null). */
    private Value feeFor(Value feeRate, Collection<UnspentOutput> inputs, List<TransactionOutput> outputs,
                         @Nullable BitAddress change) {
        // Under any other policy the rate is the fee for the whole transaction, whatever its size.
        if (type.getFeePolicy() != FeePolicy.FEE_PER_BYTE) {
            return feeRate;
        }
        int outputCount = outputs.size() + (change != null ? 1 : 0);
        // Version and locktime take 4 bytes each, plus the varint counts of inputs and outputs
        // (change included).
        long base = 4 + 4 + VarInt.sizeOf(inputs.size()) + VarInt.sizeOf(outputCount);
        long witness = 0;
        int witnessless = 0;
        for (UnspentOutput input : inputs) {
            Script script = input.getScriptPubKey();
            ScriptType scriptType = script.getScriptType();
            if (scriptType == ScriptType.P2PKH) {
                // P2PKH scriptSig: push byte, signature, push byte and public key, all counted at
                // full weight.
                base += INPUT_BASE_SIZE + 1 + SIGNATURE_SIZE + 1 + pubKeySize(script);
                witnessless++;
            } else if (scriptType == ScriptType.P2WPKH) {
                base += INPUT_BASE_SIZE;
                witness += P2WPKH_WITNESS_SIZE;
            } else if (scriptType == ScriptType.P2SH) {
                // P2SH-P2WPKH: the scriptSig pushes the 22-byte P2WPKH script
                base += INPUT_BASE_SIZE + 23;
                // Witness bytes are counted apart and weigh a quarter of base bytes in vsize.
                witness += P2WPKH_WITNESS_SIZE;
            } else {
                throw new IllegalArgumentException("Cannot spend a " + scriptType + " output");
            }
        }
        for (TransactionOutput output : outputs) {
            base += outputSize(output.getScriptBytes().length);
        }
        if (change != null) {
            base += outputSize(ForkCompat.outputScript(change).getProgram().length);
        }
        if (witness > 0) {
            // Segwit transactions add the 2-byte marker and flag, plus one empty witness-count
            // byte for each non-witness input.
            witness += 2 + witnessless;
        }
        // Rounds base*4+witness up to whole vbytes. Example: one P2WPKH input and two outputs with
        // 22-byte scripts give base 113 and witness 110, so vsize is (452+110+3)/4 = 141.
        long vsize = (base * 4 + witness + 3) / 4;
        return feeRate.multiply(vsize);
    }

    private static int outputSize(int scriptLength) {
        return 8 + VarInt.sizeOf(scriptLength) + scriptLength;
    }

    /** 33, or 65 when the account holds the key uncompressed (an imported key). */
    private int pubKeySize(Script p2pkh) {
        // Only a KeyBag account can show the key; otherwise a compressed key is assumed.
        if (mAccount instanceof KeyBag) {
            ECKey key = ((KeyBag) mAccount).findKeyFromPubKeyHash(p2pkh.getPubKeyHash(), ScriptType.P2PKH);
            if (key != null && !key.isCompressed()) return 65;
        }
        return 33;
    }

    /**
     * Signs every input with the keys of keyBag (decrypted with aesKey when set): P2PKH, P2WPKH, P2SH-P2WPKH;
     * SIGHASH_ALL|FORKID for BitCashFamily. Each input must be connected to the output it spends.
     */
    public void sign(KeyBag keyBag) {
        Transaction tx = checkNotNull(getTx(true), "The request has no transaction").getRawTransaction();
        for (int i = 0; i < tx.getInputs().size(); i++) {
            TransactionInput input = tx.getInput(i);
            // The spent output's script picks the signing path and its value enters the BIP143
            // digests; addInput in complete() makes this connection.
            TransactionOutput spent = checkNotNull(input.getConnectedOutput(), "Input " + i + " is not connected");
            Script scriptPubKey = spent.getScriptPubKey();
            Coin value = spent.getValue();
            ScriptType scriptType = scriptPubKey.getScriptType();
            if (scriptType == ScriptType.P2PKH) {
                ECKey key = keyFor(keyBag.findKeyFromPubKeyHash(scriptPubKey.getPubKeyHash(), ScriptType.P2PKH), i);
                // Bitcoin Cash coins sign with the fork-id digest; other coins use the legacy
                // sighash.
                TransactionSignature signature = type instanceof BitCashFamily
                        ? forkIdSignature(tx, i, key, scriptPubKey, value)
                        : tx.calculateSignature(i, key, aesKey, scriptPubKey, Transaction.SigHash.ALL, false);
                input.setScriptSig(ScriptBuilder.createInputScript(signature, key));
            } else if (scriptType == ScriptType.P2WPKH) {
                ECKey key = keyFor(keyBag.findKeyFromPubKeyHash(scriptPubKey.getPubKeyHash(), ScriptType.P2WPKH), i);
                // Native segwit spends carry an empty scriptSig; the signature and the key go in
                // the witness.
                input.setScriptSig(ScriptBuilder.createEmpty());
                input.setWitness(witness(tx, i, key, value));
            } else if (scriptType == ScriptType.P2SH) {
                // For a P2SH script, getPubKeyHash yields the 20-byte script hash, which locates
                // the redeem data.
                RedeemData redeemData = keyBag.findRedeemDataFromScriptHash(scriptPubKey.getPubKeyHash());
                checkState(redeemData != null && redeemData.redeemScript.getScriptType() == ScriptType.P2WPKH,
                        "No P2SH-P2WPKH key for input " + i);
                ECKey key = redeemData.keys.get(0);
                // The scriptSig only pushes the P2WPKH redeem script; the signature lives in the
                // witness.
                input.setScriptSig(new ScriptBuilder().data(redeemData.redeemScript.getProgram()).build());
                input.setWitness(witness(tx, i, key, value));
            } else {
                throw new IllegalStateException("Cannot sign input " + i + " spending a " + scriptType + " output");
            }
        }
    }

    private static ECKey keyFor(@Nullable ECKey key, int input) {
        checkState(key != null, "No key for input " + input);
        return key;
    }

    /** The P2WPKH witness (BIP143 signature and public key) of input index. */
    private TransactionWitness witness(Transaction tx, int index, ECKey key, Coin value) {
        // Under BIP143, a P2WPKH input signs with the key's P2PKH script as its script code.
        Script scriptCode = ScriptBuilder.createP2PKHOutputScript(key);
        TransactionSignature signature = tx.calculateWitnessSignature(index, key, aesKey, scriptCode, value,
                Transaction.SigHash.ALL, false);
        return TransactionWitness.redeemP2WPKH(signature, key);
    }

    /** Bitcoin Cash: the BIP143 digest with the sighash type ALL|FORKID. */
    private TransactionSignature forkIdSignature(Transaction tx, int index, ECKey key, Script scriptPubKey, Coin value) {
        // ALL (0x01) with the fork-id bit gives 0x41.
        int sigHash = Transaction.SigHash.ALL.value | SIGHASH_FORKID;
        // Bitcoin Cash also uses this BIP143-style digest, with the output's own script as the
        // script code.
        Sha256Hash hash = tx.hashForWitnessSignature(index, scriptPubKey.getProgram(), value, (byte) sigHash);
        ECKey.ECDSASignature signature = key.sign(hash, aesKey);
        return new TransactionSignature(signature.r, signature.s, sigHash);
    }

    /** The fee the completed tx pays. */
    public Value getFee() {
        // Fails before complete() has run and after resetImpl has cleared the fee.
        checkState(isCompleted() && mFee != null, "The request is not completed");
        return mFee;
    }
}
