/*
 * Derives the first Ethereum account of a fixed BIP39 phrase with bitcoinj and checks what it
 * signs by recovering the signer's address. A legacy EIP-155 transaction is decoded from its raw
 * RLP bytes, its signing payload is rebuilt from them, and the payload must recover to the
 * account. personal_sign (EIP-191) and EIP-712 typed-data signatures, made with an encrypted
 * account, must recover to the same address.
 */
package com.evrevia.core.wallet.families.ethereum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.eth.util.RLP;
import com.evrevia.core.coins.eth.util.RLPElement;
import com.evrevia.core.coins.eth.util.RLPList;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.SignedMessage;
import com.evrevia.core.wallet.families.ethereum.eip712.TypedDataTest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bitcoinj.crypto.MnemonicCode;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class EthFamilyWalletTest {
    private static final String MNEMONIC =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    /** m/44'/60'/0'/0/0 of the mnemonic, the address every BIP44 Ethereum wallet shows for it. */
    private static final String ADDRESS = "0x9858effd232b4033e47d90003d41ec34ecaeda94";

    /** The first Ethereum account of the mnemonic, encrypted when a crypter is given. */
    private static EthFamilyWallet account(@Nullable KeyCrypterScrypt crypter, @Nullable KeyParameter aesKey) {
        // Seed with an empty passphrase.
        byte[] seed = MnemonicCode.toSeed(Arrays.asList(MNEMONIC.split(" ")), "");
        DeterministicKey root = new DeterministicHierarchy(HDKeyDerivation.createMasterPrivateKey(seed))
                .get(EthereumMain.get().getDerivationPath(KeyScheme.DEFAULT, 0), false, true);
        // With a null crypter and key the account is unencrypted. With both given it is encrypted
        // under aesKey.
        return new EthFamilyWallet(root, EthereumMain.get(), crypter, aesKey);
    }

    /** The address whose key made the signature, recovered by bitcoinj. */
    private static String signer(byte[] hash, BigInteger r, BigInteger s, int recId) {
        ECKey key = ECKey.recoverFromSignature(recId, new ECKey.ECDSASignature(r, s), Sha256Hash.wrap(hash), false);
        byte[] pub = key.getPubKey();
        return "0x" + Hex.toHexString(HashUtil.sha3omit12(Arrays.copyOfRange(pub, 1, pub.length)));
    }

    /** Same, from a 65-byte hex signature r ‖ s ‖ v (v = 27 + recovery id). */
    private static String signer(byte[] hash, String signature) {
        byte[] sig = Hex.decode(signature);
        assertEquals(65, sig.length);
        // Bytes 0–31 are r and 32–63 are s. The last byte minus 27 gives the recovery id: 27 gives
        // 0, 28 gives 1.
        return signer(hash, new BigInteger(1, Arrays.copyOfRange(sig, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)), (sig[64] & 0xff) - 27);
    }

    private static BigInteger number(RLPElement item) {
        byte[] data = item.getRLPData();
        // RLP encodes zero as an empty item, for which getRLPData gives null. That is read as
        // ZERO, and other bytes as an unsigned number.
        return data == null ? BigInteger.ZERO : new BigInteger(1, data);
    }

    @Test
    public void sendRequestSignsAnEip155TransactionFromTheAccount() throws Exception {
        EthFamilyWallet account = account(null, null);
        assertEquals(ADDRESS, account.getReceiveAddress().toString());
        EthereumMain eth = EthereumMain.get();
        Value amount = eth.value(new BigInteger("500000000000000000"));
        EthSendRequest request = EthSendRequest.to(account,
                new EthAddress(eth, "0x3535353535353535353535353535353535353535"), amount, null);
        request.setBaseFee(eth.feeValue(30));
        request.setNonce(BigInteger.valueOf(7));
        request.updateGasLimit(BigInteger.valueOf(21000));
        // The request is marked completed before signTransaction.
        request.setCompleted(true);
        account.signTransaction(request);
        byte[] raw = request.getTx().getRawTx();

        // Decoded from the raw bytes alone: nonce, gasPrice, gas, to, value, data, v, r, s
        RLPList fields = (RLPList) RLP.decode2(raw).get(0);
        // Nine fields means a legacy transaction, not a typed envelope.
        assertEquals(9, fields.size());
        assertEquals(BigInteger.valueOf(7), number(fields.get(0)));
        assertEquals(new BigInteger("30000000000"), number(fields.get(1)));
        assertEquals(BigInteger.valueOf(21000), number(fields.get(2)));
        assertEquals("3535353535353535353535353535353535353535", Hex.toHexString(fields.get(3).getRLPData()));
        assertEquals(amount.getBigInt(), number(fields.get(4)));
        long v = number(fields.get(6)).longValue();
        // EIP-155 v is chainId·2 + 35 + recId. With chain 1, v is 37 or 38, and both give 1 under
        // integer division.
        assertEquals("EIP-155 v for chain 1", 1, (v - 35) / 2);
        // The signed payload is the first six fields as decoded, then chainId 1 and two empty
        // items in place of r and s.
        byte[][] unsigned = new byte[9][];
        for (int i = 0; i < 6; i++) {
            unsigned[i] = RLP.encodeElement(fields.get(i).getRLPData());
        }
        unsigned[6] = RLP.encodeLong(1);
        unsigned[7] = RLP.encodeElement(null);
        unsigned[8] = RLP.encodeElement(null);
        byte[] sigHash = HashUtil.sha3(RLP.encodeList(unsigned));
        // v − 37 gives the recovery id: 37 gives 0, 38 gives 1.
        assertEquals(ADDRESS, signer(sigHash, number(fields.get(7)), number(fields.get(8)), (int) (v - 37)));
        // The transaction hash is keccak of the whole signed raw transaction.
        assertEquals(Hex.toHexString(HashUtil.sha3(raw)), request.getTx().getHashAsString());
    }

    @Test
    public void personalSignAndTypedDataRecoverToTheAccount() {
        // The same aesKey encrypts the account and unlocks it for each signature.
        KeyCrypterScrypt crypter = new KeyCrypterScrypt(2);
        KeyParameter aesKey = crypter.deriveKey("password");
        EthFamilyWallet account = account(crypter, aesKey);

        // personal_sign (EIP-191) of hex data, as DApps send it
        byte[] text = "Hello, Evrevia".getBytes(StandardCharsets.UTF_8);
        SignedMessage personal = new SignedMessage(ADDRESS, Hex.toHexString(text));
        account.personalSign(personal, aesKey);
        // The prefix ends with the decimal byte length of the message: 14 for this text.
        byte[] prefix = ("\u0019Ethereum Signed Message:\n" + text.length).getBytes(StandardCharsets.UTF_8);
        byte[] personalHash = HashUtil.sha3(org.bouncycastle.util.Arrays.concatenate(prefix, text));
        assertEquals(ADDRESS, signer(personalHash, personal.getSignature()));
        // On an encrypted account, a null key throws NullPointerException.
        assertThrows(NullPointerException.class, () -> account.personalSign(new SignedMessage(ADDRESS, "00"), null));

        // eth_signTypedData (EIP-712) of the specification's "Mail" example, as DAppBrowser hands it over
        SignedMessage typed = new SignedMessage(ADDRESS, TypedDataTest.MAIL.replace("0x", ""));
        account.signTypedData(typed, aesKey);
        // The expected digest of the example is fixed here, so recovery also checks the typed-data
        // hashing.
        byte[] mailHash = Hex.decode("be609aee343fb3c4b28e1df9e632fca64fcfaede20f02e86244efddf30957bd2");
        assertEquals(ADDRESS, signer(mailHash, typed.getSignature()));
    }
}
