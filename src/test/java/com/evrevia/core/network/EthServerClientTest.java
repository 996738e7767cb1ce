package com.evrevia.core.network;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.app.AppResult;
import com.evrevia.core.coins.AionMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.families.aion.AionFamilyWallet;
import com.evrevia.core.wallet.families.aion.AionTransaction;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.math.BigInteger;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.junit.Test;

import standin.EthFamilyServer;

/**
 * Ethereum and Aion accounts of a wallet against the stand-in server, connected as the program connects them
 * (EthServerClient / AionServerClient).
 */
public class EthServerClientTest extends ServerClientTestBase {

    /** Two accounts of the phrase's wallet, the first one funded, both connected to the stand-in. */
    private void connect(EthFamilyServer server, CoinType type, Value funds) throws Exception {
        // Each account's address is funded on the server as it connects.
        connect(server, type, address -> server.fund(address, funds.getBigInt()));
        // Waiting for the balance too ensures the funding reached the client before anything is
        // sent.
        await("the funds", () -> mSender.isConnected() && mReceiver.isConnected() && mSender.getBalance().equals(funds));
    }

    /** A payment from the sender to the receiver, completed (gas from the server) and signed if sign. */
    private SendRequest request(Value amount, @Nullable BigInteger nonce, boolean sign) throws Exception {
        SendRequest request = mSender.getSendToRequest(mReceiver.getReceiveAddress(), amount, null);
        // A null nonce lets completion take the account's own nonce.
        request.setNonce(nonce);
        request.signTransaction = sign;
        mSender.completeTransaction(request);
        return request;
    }

    /**
     * Funds the sender with one coin and connects both accounts; sends 0.25 to the receiver (both balances move,
     * both accounts get the mined transaction, the nonce moves to 1); a second send with nonce 0 is refused.
     */
    private void sendThenReuseTheNonce(EthFamilyServer server, CoinType type, Supplier<BigInteger> nonce)
            throws Exception {
        connect(server, type, type.oneCoin());
        assertEquals(BigInteger.ZERO, nonce.get());
        Value amount = type.value("0.25");
        AbstractTransaction tx = request(amount, null, true).getTx();
        AppResult<?> result = mSender.broadcastTxSync(tx);
        assertTrue(result.getErrorMessage(), result.isSuccess());
        // A plain transfer uses 21000 gas, so the left balance is 1 - 0.25 - 21000 * gas price.
        Value left = type.oneCoin().subtract(amount).subtract(type.getFeeValue().multiply(21000));
        String hash = tx.getHashAsString();
        await("the new balances", () -> mSender.getBalance().equals(left) && mReceiver.getBalance().equals(amount));
        // A chain height above 0 means the transaction was mined, not just accepted.
        await("the mined transaction", () -> mSender.getTransaction(hash).getAppearedAtChainHeight() > 0
                && mReceiver.getTransaction(hash) != null);
        await("the nonce", () -> nonce.get().equals(BigInteger.ONE));

        // Nonce 0 is reused once the account is at 1; the refusal must leave the balance as it
        // was.
        assertRefused(request(type.value("0.1"), BigInteger.ZERO, true).getTx(), "nonce too low");
        assertEquals(left, mSender.getBalance());
    }

    private void assertRefused(AbstractTransaction tx, String reason) {
        AppResult<?> result = mSender.broadcastTxSync(tx);
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorMessage(), result.getErrorMessage().contains(reason));
    }

    @Test
    public void ethereumAccountSendsAndTheServerRefusesStaleNoncesAndOtherSigners() throws Exception {
        sendThenReuseTheNonce(EthFamilyServer.ethereum(1, 0), EthereumMain.get(),
                () -> ((EthFamilyWallet) mSender).getNonce());

        // built by the sender, signed with the receiver's key: the server recovers the receiver as sender
        SendRequest otherKey = request(EthereumMain.get().value("0.1"), null, false);
        mReceiver.signTransaction(otherKey);
        // The refusal names the address the server recovered from the signature.
        assertRefused(otherKey.getTx(), mReceiver.getReceiveAddress().toString());
        // A refused transaction must not move the nonce.
        assertEquals(BigInteger.ONE, ((EthFamilyWallet) mSender).getNonce());
    }

    @Test
    public void aionAccountSendsAndTheServerRefusesStaleNoncesAndForeignSignatures() throws Exception {
        AionMain aion = AionMain.get();
        sendThenReuseTheNonce(EthFamilyServer.aion(0), aion, () -> ((AionFamilyWallet) mSender).getNonce());
        AionFamilyWallet sender = (AionFamilyWallet) mSender;

        // the receiver's signature under the sender's public key
        SendRequest forged = request(aion.value("0.1"), null, false);
        mReceiver.signTransaction(forged);
        byte[] raw = forged.getTx().getRawTx();
        // The raw transaction ends in the 32-byte public key followed by the 64-byte signature.
        // This puts the sender's key in front of the receiver's signature.
        System.arraycopy(sender.getKeys().getPublicKey(), 0, raw, raw.length - 96, 32);
        AionTransaction claimsSender = new AionTransaction(aion, raw);
        // The sender is read from the embedded key, so only the signature check can tell the
        // forgery apart.
        assertEquals(sender.getReceiveAddress(), claimsSender.getReceivedFrom().get(0));
        assertRefused(claimsSender, "invalid signature");
        assertEquals(BigInteger.ONE, sender.getNonce());
    }
}
