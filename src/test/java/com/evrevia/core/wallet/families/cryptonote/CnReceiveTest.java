/*
 * Builds Monero RingCT transactions in the test and passes each through serialization, parsing and
 * hashing before handing it to a CnAccount. The tests check that the account finds its own outputs
 * and amounts and refuses an amount its commitment does not hold. They also cover address encoding
 * with its prefixes and encrypting the account keys through protobuf. A new account from PHRASE is
 * created before every test. Random keys come from mRandom with a fixed seed, so each test sees
 * the same sequence.
 */
package com.evrevia.core.wallet.families.cryptonote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.MoneroMain;
import com.evrevia.core.coins.MoneroStage;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.Wallet;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Monero outputs to an account of a fixed phrase, in transactions built here as a Monero wallet builds them. */
public class CnReceiveTest {
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    /**
     * Monero amounts have 12 decimals, so 1_000_000_000_000 atomic units are 1 XMR.
     */
    private static final MoneroMain XMR = MoneroMain.get();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CnAccount mAccount;
    /**
     * JUnit makes a new instance per test, so every test starts this seed-7 sequence from the
     * beginning.
     */
    private final java.util.Random mRandom = new java.util.Random(7);

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        // The assertion also loads CoreConfig, so the coins it lists are set up before the
        // database starts.
        assertTrue(CoreConfig.SUPPORTED_COINS.contains(XMR));
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("wallet-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    @Before
    public void createAccount() throws Exception {
        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        // A fresh database folder per test; findsItsOutputsAndAmounts still resets the account
        // first.
        wallet.setDbFolder(tmp.newFolder());
        mAccount = (CnAccount) wallet.createAccount(DerivationSpec.of(XMR), true, null);
    }

    /** An address: spend and view public keys, as a subaddress or not. */
    private static class Dest {
        final byte[] spend, view;
        final boolean subaddress;
        final long amount;

        Dest(byte[] spend, byte[] view, boolean subaddress, long amount) {
            this.spend = spend;
            this.view = view;
            this.subaddress = subaddress;
            this.amount = amount;
        }
    }

    private Dest mine(long amount) {
        // The account's own public spend and view keys as a main address, so build pays the
        // account.
        return new Dest(mAccount.getSecretSpendKey().getPubKey(), mAccount.getSecretViewKey().getPubKey(), false, amount);
    }

    private Dest other(boolean subaddress, long amount) {
        // Random scalars multiplied by the base point give public keys that belong to no account
        // here.
        return new Dest(Crypto.scalarmultBase(bytes()), Crypto.scalarmultBase(bytes()), subaddress, amount);
    }

    private byte[] bytes() {
        byte[] b = new byte[32];
        mRandom.nextBytes(b);
        return b;
    }

    private KeyV keys(int n) {
        // n random 32-byte entries, used where build needs only well-formed key vectors.
        KeyV v = new KeyV();
        v.m = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            v.m.add(bytes());
        }
        return v;
    }

    /**
     * A one-input transaction (ring of 11) of the RingCT type paying the destinations: one transaction key rG, or with
     * a subaddress among them one key per output (r_i D for a subaddress, r_i G otherwise), as Monero does. The range
     * proof and ring signatures are well-formed random keys: the receiver reads only the amounts and commitments.
     */
    private Transaction build(int type, Dest... dests) {
        Transaction tx = new Transaction();
        // Version 2 is the transaction version Monero uses for RingCT.
        tx.version = 2;
        TxInToKey in = new TxInToKey();
        // Ring members are the offsets 1000 to 1010, eleven in all.
        for (int i = 0; i < 11; i++) {
            in.key_offsets.add(1000L + i);
        }
        in.k_image = Crypto.scalarmultBase(bytes());
        tx.vin.add(in);
        // One subaddress destination switches every output to its own transaction key.
        boolean additional = Arrays.stream(dests).anyMatch(d -> d.subaddress);
        byte[] r = Crypto.hash_to_scalar(bytes());
        TxExtraPubKey txKey = new TxExtraPubKey();
        txKey.pub_key = new PublicKey(Crypto.scalarmultBase(r));
        tx.extra.add(txKey);
        TxExtraAdditionalPubKeys additionalKeys = new TxExtraAdditionalPubKeys();
        additionalKeys.pub_keys = new ArrayList<>();
        RctSig rv = new RctSig();
        rv.type = type;
        // 30,000,000 atomic units; receive checks that parsing gives back the same fee.
        rv.txnFee = 30_000_000L;
        rv.outPk = new CtkeyV();
        rv.outPk.m = new ArrayList<>();
        for (int i = 0; i < dests.length; i++) {
            Dest d = dests[i];
            // With per-output keys each output gets a fresh ri; otherwise all share r, so R = rG
            // alone lets the receiver derive them.
            byte[] ri = additional ? Crypto.hash_to_scalar(bytes()) : r;
            if (additional) {
                // For a subaddress the key is ri times its spend key D, otherwise ri·G, matching
                // the rule in the build comment.
                additionalKeys.pub_keys.add(new PublicKey(d.subaddress ? Crypto.scalarmultKey(d.spend, ri) : Crypto.scalarmultBase(ri)));
            }
            // Monero's key derivation from the destination's view key and ri, which the receiver
            // redoes from its secret view key and the published key.
            byte[] derivation = Crypto.generate_key_derivation(new PublicKey(d.view), new SecretKey(ri));
            TxOutToKey target = new TxOutToKey();
            // The one-time output key for index i, derived from the derivation and the
            // destination's spend key.
            target.key = new PublicKey(Crypto.derive_public_key(derivation, i, new PublicKey(d.spend)));
            TxOut out = new TxOut();
            out.target = target;
            tx.vout.add(out);
            byte[] sharedSec = Crypto.derivation_to_scalar(derivation, i);
            RctSig.EcdhTuple t = new RctSig.EcdhTuple();
            // From Bulletproof2 on, the mask is derived from the shared secret; earlier types use
            // a random mask, which ecdh v1 then carries encrypted with the amount.
            t.mask = type >= Constants.RCTTypeBulletproof2 ? Crypto.genCommitmentMask(sharedSec) : Crypto.hash_to_scalar(bytes());
            t.amount = Crypto.d2h(d.amount);
            Ctkey c = new Ctkey();
            // The commitment to the amount under mask t.mask, which the receiver checks after
            // decoding.
            c.mask = Crypto.commit(d.amount, t.mask);
            rv.outPk.m.add(c);
            // The flag selects the compact encoding used from Bulletproof2 on.
            Crypto.ecdhEncode(t, sharedSec, type >= Constants.RCTTypeBulletproof2);
            rv.ecdhInfo.add(t);
        }
        if (additional) {
            // Added after the transaction key, and only when outputs have their own keys.
            tx.extra.add(additionalKeys);
        }
        rv.p = new RctSig.Prunable();
        // One V entry per output; all contents are random, since the receiver reads only amounts
        // and commitments.
        rv.p.bulletproofs.add(new Bulletproof(keys(dests.length), bytes(), bytes(), bytes(), bytes(), bytes(), bytes(),
                keys(7), keys(7), bytes(), bytes(), bytes()));
        if (type == Constants.RCTTypeCLSAG) {
            Clsag clsag = new Clsag();
            // Eleven s values, one per ring member.
            clsag.s = keys(11);
            clsag.c1 = bytes();
            clsag.D = bytes();
            rv.p.CLSAGs.add(clsag);
        } else {
            RctSig.MgSig mg = new RctSig.MgSig();
            for (int i = 0; i < 11; i++) {
                // Each of the 11 ring rows has two keys.
                mg.ss.add(keys(2));
            }
            mg.cc = bytes();
            rv.p.MGs.add(mg);
        }
        // One pseudo-output for the single input.
        rv.p.pseudoOuts = keys(1);
        tx.rctSig = rv;
        return tx;
    }

    /** The transaction as the server hands it over: serialized, read back and hashed the same, then processed. */
    private void receive(Transaction tx) throws Exception {
        byte[] raw = tx.serialize();
        Transaction read = Transaction.deserialize(raw);
        // Both bytes and hash must survive the round trip, so the account sees the transaction
        // exactly as the server would hand it over.
        assertArrayEquals(raw, read.serialize());
        Hash hash = tx.calcHash();
        assertEquals(hash, read.calcHash());
        assertEquals(tx.rctSig.txnFee, read.getFee());
        mAccount.onTransactionUpdate(new CnTransaction(mAccount, XMR, hash, raw, 2_300_000, 0, 1_600_000_000_000L), null);
    }

    @Test
    public void findsItsOutputsAndAmounts() throws Exception {
        mAccount.resetAccount(); // the account of the phrase may have kept another test's transactions
        // 1_250_000_000_000 atomic units are 1.25 XMR; the 5 XMR to another address is not
        // counted.
        receive(build(Constants.RCTTypeCLSAG, other(false, 5_000_000_000L), mine(1_250_000_000_000L)));
        assertEquals(XMR.value("1.25"), mAccount.getBalance());
        // a subaddress among the destinations: our output is found with its own transaction key (ecdh v1 here)
        receive(build(Constants.RCTTypeBulletproof, other(true, 7_000_000L), mine(500_000_000_000L)));
        assertEquals(XMR.value("1.75"), mAccount.getBalance());
        // another address's outputs are not ours
        receive(build(Constants.RCTTypeBulletproof2, other(false, 3_000_000_000_000L)));
        assertEquals(XMR.value("1.75"), mAccount.getBalance());
    }

    @Test
    public void refusesAnAmountItsCommitmentDoesNotHold() throws Exception {
        Transaction tx = build(Constants.RCTTypeCLSAG, mine(1_000_000_000_000L));
        RctSig.EcdhTuple t = tx.rctSig.ecdhInfo.get(0);
        // Flipping the low bit of the first encoded amount byte changes the decoded amount, so it
        // no longer matches the commitment built in build.
        t.amount[0] ^= 1;
        try {
            // Decodes output 0 with the account's view key; the error must come from the
            // commitment check.
            Crypto.decodeRct(tx.rctSig, ((TxExtraPubKey) tx.extra.get(0)).pub_key,
                    mAccount.getSecretViewKey().getPrivateSecretKey(), 0, new byte[32]);
            fail("decoded a changed amount");
        } catch (Error.RingCtError expected) {
        }
        Value balance = mAccount.getBalance();
        receive(tx);
        // The changed output adds nothing, so the balance stays where it was.
        assertEquals(balance, mAccount.getBalance());
    }

    @Test
    public void addressRoundTripsWithItsPrefixes() throws Exception {
        // the wallet of Monero's functional tests: its spend key, the view key Hs(spend) and its address
        byte[] spend = Utils.toByteArray("148d78d2aba7dbca5cd8f6abcfb0b3c009ffbdbea1ff373d50ed94d78286640e");
        // The expected address is built from the fixed spend key and the view key derived from it.
        assertEquals("42ey1afDFnn4886T7196doS9GPMzexD9gXpsZJDwVjeRVdFCSoHnv7KPbBeGpzJBzHRCAs9UxqeoyFQMYbqSWYTfJJQAWDm",
                new CnAddress(XMR, false, null, Crypto.getPublicKey(spend),
                        Crypto.getPublicKey(Crypto.getSecretViewKeyFromSecretSpendKey(spend))).toString());
        CnAddress address = mAccount.getReceiveAddress();
        assertTrue(address.toString().startsWith("4"));
        // Parsing the account's address and printing it again gives the same string.
        assertEquals(address.toString(), new CnAddress(XMR, address.toString()).toString());
        byte[] pid = {1, 2, 3, 4, 5, 6, 7, 8};
        // An integrated address with an 8-byte payment id uses version 19 and returns the id as
        // hex.
        CnAddress integrated = new CnAddress(XMR, address.getAddress(pid));
        assertEquals(19, integrated.getVersion());
        assertEquals("0102030405060708", integrated.getPaymentId());
        // The flag true encodes the same keys as a subaddress, whose string starts with 8.
        String sub = new CnAddress(XMR, true, null, mAccount.getSecretSpendKey().getPubKey(),
                mAccount.getSecretViewKey().getPubKey()).toString();
        assertTrue(sub.startsWith("8"));
        assertTrue(new CnAddress(XMR, sub).isSubaddress());
        String stage = new CnAddress(MoneroStage.get(), false, null, mAccount.getSecretSpendKey().getPubKey(),
                mAccount.getSecretViewKey().getPubKey()).toString();
        assertTrue(stage.startsWith("5"));
        try {
            // A stagenet address, starting with 5, must not parse as a mainnet address.
            new CnAddress(XMR, stage);
            fail("a stagenet address on mainnet");
        } catch (AddressMalformedException expected) {
        }
    }

    @Test
    public void keysEncryptAndComeBackFromProtobuf() throws Exception {
        // The first keychain entry is read back without a crypter, giving the plain keys.
        CnFamilyKey keys = CnFamilyKey.fromProtobuf(mAccount.serializeKeychainToProtobuf().get(0), null);
        // The small scrypt parameter keeps key derivation fast in a test.
        KeyCrypterScrypt crypter = new KeyCrypterScrypt(2);
        KeyParameter aesKey = crypter.deriveKey("password");
        CnFamilyKey encrypted = CnFamilyKey.fromProtobuf(keys.toEncrypted(crypter, aesKey).toProtobuf(), crypter);
        assertTrue(encrypted.isEncrypted());
        // After encryption the private spend key is gone while its public key stays the same.
        assertFalse(encrypted.getSecretSpendKey().hasPrivKey());
        assertArrayEquals(keys.getSecretSpendKey().getPubKey(), encrypted.getSecretSpendKey().getPubKey());
        // The view key comes back unchanged from the encrypted form.
        assertEquals(keys.getSecretViewKey(), encrypted.getSecretViewKey());
        assertNotNull(encrypted.getSecretExtraKey().getPrivateSecretKey());
        assertEquals(keys.getSecretSpendKey(), encrypted.toDecrypted(aesKey).getSecretSpendKey());
        try {
            // A key from another password must make toDecrypted throw, not return wrong keys.
            encrypted.toDecrypted(crypter.deriveKey("wrong"));
            fail("decrypted with another password");
        } catch (RuntimeException expected) {
        }
    }
}
