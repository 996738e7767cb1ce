/*
 * Exercises BitSendRequest offline. Funding transactions are built in memory to produce
 * UnspentOutput objects; a request is completed against them, which selects inputs and adds change
 * and fee, and is then signed through a KeyBag holding only the given keys. The tests reparse the
 * serialized result and check three things: each input spends its output under bitcoinj
 * verification plus extra witness checks, Bitcoin Cash signs with the fork-id digest, and input
 * selection skips do-not-spend outputs, prefers the larger output and reports the shortfall in
 * InsufficientMoneyException.
 */
package com.evrevia.core.wallet.families.bitcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.app.AppConfig;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.BitcoinCashMain;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.WalletAccount;
import com.google.common.collect.ImmutableMap;

import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.TransactionWitness;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.Script.ScriptType;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.wallet.KeyBag;
import org.bitcoinj.wallet.RedeemData;
import org.junit.BeforeClass;
import org.junit.Test;

public class BitSendRequestTest {
    /**
     * Keys 2 to 5 are small fixed private keys; OTHER only receives payments and is never put in a
     * key bag.
     */
    private static final ECKey A = ECKey.fromPrivate(BigInteger.valueOf(2));
    private static final ECKey B = ECKey.fromPrivate(BigInteger.valueOf(3));
    private static final ECKey C = ECKey.fromPrivate(BigInteger.valueOf(4));
    private static final ECKey OTHER = ECKey.fromPrivate(BigInteger.valueOf(5));
    /** One P2PKH input and one P2PKH output: 4 + 4 + 1 + 1 + 148 + 34 bytes. */
    private static final int ONE_IN_ONE_OUT_SIZE = 192;

    @BeforeClass
    public static void database() throws Exception {
        // If another test class in the same JVM has already chosen a database directory, that
        // directory is kept.
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("bit-send-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    /**
     * The input's outpoint is built from the script's hash, with the value as output index, so
     * funding transactions with different scripts or amounts get different ids and outpoints;
     * output 0 becomes the UnspentOutput.
     */
    private static UnspentOutput fund(CoinType type, Script scriptPubKey, long value) {
        Transaction funding = new Transaction(type);
        funding.addInput(Sha256Hash.of(scriptPubKey.getProgram()), value, ScriptBuilder.createEmpty());
        funding.addOutput(Coin.valueOf(value), scriptPubKey);
        return new UnspentOutput(funding.getOutput(0), 100, false);
    }

    /**
     * Lookups scan the given keys in order and return null when none matches, so any input whose
     * key is missing is left unsigned.
     */
    private static KeyBag keyBag(ECKey... keys) {
        return new KeyBag() {
            @Override
            public ECKey findKeyFromPubKeyHash(byte[] pubKeyHash, ScriptType scriptType) {
                for (ECKey key : keys) {
                    if (Arrays.equals(key.getPubKeyHash(), pubKeyHash)) return key;
                }
                return null;
            }

            @Override
            public ECKey findKeyFromPubKey(byte[] pubKey) {
                for (ECKey key : keys) {
                    if (Arrays.equals(key.getPubKey(), pubKey)) return key;
                }
                return null;
            }

            @Override
            public RedeemData findRedeemDataFromScriptHash(byte[] scriptHash) {
                // Each key's P2WPKH script is tried as the redeem script whose hash160 matches the
                // P2SH hash, which is the nested-segwit layout the first test funds.
                for (ECKey key : keys) {
                    Script redeemScript = ScriptBuilder.createP2WPKHOutputScript(key);
                    if (Arrays.equals(Utils.sha256hash160(redeemScript.getProgram()), scriptHash)) {
                        return RedeemData.of(key, redeemScript);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Returns the value of the first output paying to the address's script; fail throws, so the
     * return 0 after it is never reached.
     */
    private static long outputTo(Transaction tx, BitAddress address) {
        for (TransactionOutput output : tx.getOutputs()) {
            if (Arrays.equals(output.getScriptBytes(), ForkCompat.outputScript(address).getProgram())) return output.getValue().value;
        }
        fail("No output to " + address);
        return 0;
    }

    @Test
    public void signedLegacyAndSegwitInputsSpendCorrectly() throws Exception {
        BitcoinMain btc = BitcoinMain.get();
        // C's P2WPKH script, wrapped in P2SH, makes the third input nested segwit.
        Script redeemScript = ScriptBuilder.createP2WPKHOutputScript(C);
        // The inputs hold 40000 + 50000 + 60000 = 150000, and even the two largest together
        // (110000) fall short of the 120000 sent, so all three must be spent.
        UnspentOutput[] funded = {
                fund(btc, ScriptBuilder.createP2PKHOutputScript(A), 40_000),
                fund(btc, ScriptBuilder.createP2WPKHOutputScript(B), 50_000),
                fund(btc, ScriptBuilder.createP2SHOutputScript(redeemScript), 60_000)};
        BitAddress to = BitAddress.from(btc, OTHER, ScriptType.P2PKH);
        // A null account means no do-not-spend marks apply to this request.
        BitSendRequest request = BitSendRequest.to(null, to, btc.value(120_000), ChainContext.GENESIS);
        request.changeAddress = BitAddress.from(btc, A, ScriptType.P2WPKH);
        // A base fee of 2 is the rate of 2 per virtual byte that is checked at the end.
        request.setBaseFee(btc.value(2));
        request.complete(Arrays.asList(funded));
        request.sign(keyBag(A, B, C));

        Transaction signed = request.getTx().getRawTransaction();
        // Checks run on the reparsed bytes, which is what would be broadcast, rather than on the
        // in-memory objects.
        Transaction parsed = new Transaction(btc, signed.bitcoinSerialize());
        assertEquals(3, parsed.getInputs().size());
        for (int i = 0; i < 3; i++) {
            // The parsed copy has no connected outputs, so the spent amount and script come from
            // the signed in-memory transaction.
            TransactionOutput spent = signed.getInput(i).getConnectedOutput();
            TransactionInput input = parsed.getInput(i);
            // correctlySpends throws on failure, so reaching the next line means the input
            // verified.
            input.getScriptSig().correctlySpends(parsed, i, input.getWitness(), spent.getValue(),
                    spent.getScriptPubKey(), Script.ALL_VERIFY_FLAGS);
            Script program = spent.getScriptPubKey();
            if (program.getScriptType() == ScriptType.P2SH) {
                // bitcoinj accepts a bad witness behind P2SH: check it against the redeem script too
                ScriptBuilder.createEmpty().correctlySpends(parsed, i, input.getWitness(), spent.getValue(),
                        redeemScript, Script.ALL_VERIFY_FLAGS);
                // From here on, the P2SH input is checked the same way as a native P2WPKH one.
                program = redeemScript;
            }
            // Witness push 1 is the public key, and its hash160 must equal the program's key hash.
            if (program.getScriptType() == ScriptType.P2WPKH) {
                // nor does it match the witness key with the program
                assertArrayEquals(program.getPubKeyHash(), Utils.sha256hash160(input.getWitness().getPush(1)));
            }
        }

        long fee = request.getFee().getValue();
        // The change is 150000 - 120000 - fee, so no amount is lost apart from the fee.
        assertEquals(150_000 - 120_000 - fee, outputTo(parsed, request.changeAddress));
        assertEquals(120_000, outputTo(parsed, to));
        // the fee pays 2 sat per virtual byte of the signed transaction (signatures may come out a byte shorter)
        Transaction stripped = new Transaction(btc, signed.bitcoinSerialize());
        // With every witness cleared, the serialization has the base size without witness data.
        for (TransactionInput input : stripped.getInputs()) input.setWitness(TransactionWitness.EMPTY);
        // This computes vsize as the ceiling of weight / 4, where weight is base * 3 + total; for
        // example, base 300 and total 400 give (900 + 400 + 3) / 4 = 325.
        long vsize = (stripped.bitcoinSerialize().length * 3L + parsed.bitcoinSerialize().length + 3) / 4;
        // The upper bound allows 3 vbytes of slack, one for each of the three signatures.
        assertTrue(fee + " for " + vsize + " vbytes", fee >= 2 * vsize && fee <= 2 * (vsize + 3));
    }

    @Test
    public void bitcoinCashSignsWithForkId() throws Exception {
        BitcoinCashMain bch = BitcoinCashMain.get();
        UnspentOutput funded = fund(bch, ScriptBuilder.createP2PKHOutputScript(A), 10_000);
        // emptyWallet sends everything, so the single output is the funded amount minus the fee.
        BitSendRequest request = BitSendRequest.emptyWallet(null, BitAddress.from(bch, OTHER, ScriptType.P2PKH),
                ChainContext.GENESIS);
        request.complete(Arrays.asList(funded));
        request.sign(keyBag(A));

        Transaction parsed = new Transaction(bch, request.getTx().getRawTransaction().bitcoinSerialize());
        // With no base fee set, the fee comes to 192, one unit per byte of a one-in, one-out
        // transaction.
        assertEquals(10_000 - ONE_IN_ONE_OUT_SIZE, parsed.getOutput(0).getValue().value);
        Script scriptSig = parsed.getInput(0).getScriptSig();
        // The first scriptSig push is decoded as a signature with a canonical S value required.
        TransactionSignature signature = TransactionSignature.decodeFromBitcoin(scriptSig.getChunks().get(0).data, false, true);
        // 0x41 is SIGHASH_ALL (0x01) combined with the fork-id bit (0x40).
        assertEquals(0x41, signature.sighashFlags);
        assertArrayEquals(A.getPubKey(), scriptSig.getChunks().get(1).data);
        // The segwit-style digest commits to the spent 10000, and that digest is the one the
        // signature must verify against.
        Sha256Hash forkIdHash = parsed.hashForWitnessSignature(0, funded.getScriptPubKey().getProgram(),
                Coin.valueOf(10_000), (byte) 0x41);
        assertTrue(A.verify(forkIdHash, signature));
        // not Bitcoin's legacy digest
        assertFalse(A.verify(parsed.hashForSignature(0, funded.getScriptPubKey().getProgram(), (byte) 0x41), signature));
    }

    @Test
    public void selectionTakesTheLargestOutputsFirstSkipsDoNotSpendOnesAndReportsTheMissingAmount() throws Exception {
        BitcoinMain btc = BitcoinMain.get();
        WalletAccount account = btc.createWalletAccount(ImmutableMap.of(
                KeyScheme.DEFAULT, HDKeyDerivation.createMasterPrivateKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}),
                KeyScheme.SEGWIT_COMPAT, HDKeyDerivation.createMasterPrivateKey(new byte[]{2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}),
                KeyScheme.SEGWIT_NATIVE, HDKeyDerivation.createMasterPrivateKey(new byte[]{3, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16})),
                null, null);
        UnspentOutput kept = fund(btc, ScriptBuilder.createP2PKHOutputScript(A), 30_000);
        UnspentOutput spendable = fund(btc, ScriptBuilder.createP2PKHOutputScript(B), 20_000);
        // The mark is stored through WalletConfig.getInstance() for this account and output, and
        // selection must then skip the output.
        WalletConfig.getInstance().setOutputDoNotSpend(account, kept, true);
        BitAddress to = BitAddress.from(btc, OTHER, ScriptType.P2PKH);

        BitSendRequest empty = BitSendRequest.emptyWallet(account, to, ChainContext.GENESIS);
        empty.complete(Arrays.asList(kept, spendable));
        Transaction tx = empty.getTx().getRawTransaction();
        // The 30000 output is skipped despite being the largest, so only the 20000 is spent.
        assertEquals(1, tx.getInputs().size());
        assertEquals(spendable.getOutPoint(), tx.getInput(0).getOutpoint());
        // The fee is the coin's fee rate times the 192-byte one-in, one-out size.
        assertEquals(btc.getFeeValue().multiply(ONE_IN_ONE_OUT_SIZE), empty.getFee());
        assertEquals(20_000 - empty.getFee().getValue(), tx.getOutput(0).getValue().value);

        // 15000 is paid from the 20000 alone, not from the 1000 beside it too
        UnspentOutput small = fund(btc, ScriptBuilder.createP2PKHOutputScript(C), 1_000);
        // Adding 1000 to the 20000 is not needed to cover 15000 plus the fee, so the smaller
        // output stays out.
        BitSendRequest part = BitSendRequest.to(account, to, btc.value(15_000), ChainContext.GENESIS);
        part.setBaseFee(btc.value(1));
        part.complete(Arrays.asList(small, kept, spendable));
        tx = part.getTx().getRawTransaction();
        assertEquals(1, tx.getInputs().size());
        assertEquals(spendable.getOutPoint(), tx.getInput(0).getOutpoint());

        // With 30000 held back, 25000 cannot be paid from the remaining 20000.
        BitSendRequest tooMuch = BitSendRequest.to(account, to, btc.value(25_000), ChainContext.GENESIS);
        tooMuch.setBaseFee(btc.value(1));
        try {
            tooMuch.complete(Arrays.asList(kept, spendable));
            fail("30000 of the 50000 may not be spent");
        } catch (InsufficientMoneyException e) {
            // The missing amount includes the fee: 25000 + 192 - 20000 = 5192 at a rate of 1 per
            // byte.
            assertEquals(btc.value(25_000 + ONE_IN_ONE_OUT_SIZE - 20_000), e.missing);
        }
    }
}
