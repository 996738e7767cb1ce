package com.evrevia.core.network;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.app.AppResult;
import com.evrevia.core.coins.RippleMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.families.ripple.RippleTransaction;
import com.evrevia.core.wallet.families.ripple.RippleWallet;

import java.math.BigInteger;

import org.junit.Test;

import standin.RippleServer;

/**
 * XRP accounts of a wallet against the rippled stand-in, connected as the program connects them
 * (RippleServerClient).
 */
public class RippleServerClientTest extends ServerClientTestBase {

    private SendRequest payment(RippleWallet from, RippleWallet to, Value amount, boolean sign) throws Exception {
        SendRequest request = from.getSendToRequest(to.getReceiveAddress(), amount, null);
        // 4,294,967,295 is 2^32 - 1, the largest destination tag.
        request.destinationTag = BigInteger.valueOf(4_294_967_295L);
        request.signTransaction = sign;
        from.completeTransaction(request);
        return request;
    }

    private static void assertRefused(RippleWallet from, SendRequest request, String reason) {
        AppResult<?> result = from.broadcastTxSync((RippleTransaction) request.getTx());
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorMessage(), result.getErrorMessage().contains(reason));
    }

    /**
     * The first account of the phrase, funded with 50 XRP, sees 49 (1 XRP stays as reserve) and pays 20 XRP with
     * a destination tag to the second one: the sender has 49 - 20 - fee, the receiver 19, both histories have the
     * validated payment, the receiver's with the tag. The server refuses the sender's next payment signed by the
     * receiver's key, and one whose amount changed after it was signed; the balances stay.
     */
    @Test
    public void paymentWithTagReachesTheReceiverAndWrongSignaturesAreRefused() throws Exception {
        RippleMain xrp = RippleMain.get();
        RippleServer server = new RippleServer(0);
        // 50,000,000 drops are 50 XRP.
        connect(server, xrp, address -> server.fund(address, 50_000_000));
        RippleWallet sender = (RippleWallet) mSender;
        RippleWallet receiver = (RippleWallet) mReceiver;
        // 1 XRP of reserve is held off the balance. A positive sequence shows the account info has
        // arrived.
        await("the funds", () -> sender.isConnected() && receiver.isConnected()
                && sender.getBalance().equals(xrp.value("49")) && sender.getSequence().signum() > 0);
        BigInteger sequence = sender.getSequence();

        RippleTransaction tx = (RippleTransaction) payment(sender, receiver, xrp.value("20"), true).getTx();
        AppResult<?> result = sender.broadcastTxSync(tx);
        assertTrue(result.getErrorMessage(), result.isSuccess());
        String hash = tx.getHashAsString();
        // 49 - 20 = 29, less the fee; the receiver sees 20 - 1 reserve = 19.
        Value left = xrp.value("29").subtract(xrp.getFeeValue());
        await("the new balances and sequence", () -> sender.getBalance().equals(left)
                && receiver.getBalance().equals(xrp.value("19"))
                && sender.getSequence().equals(sequence.add(BigInteger.ONE)));
        await("the validated payment", () -> sender.getTransaction(hash).isConfirmed()
                && receiver.getTransaction(hash) != null && receiver.getTransaction(hash).isConfirmed());
        assertEquals(BigInteger.valueOf(4_294_967_295L), receiver.getTransaction(hash).getDestinationTag());
        assertEquals(xrp.value("20"), receiver.getTransaction(hash).getValue());

        SendRequest otherKey = payment(sender, receiver, xrp.value("1"), false);
        receiver.signTransaction(otherKey);
        // Signed by a key that is not the sender's, the payment is refused with tefBAD_AUTH.
        assertRefused(sender, otherKey, "tefBAD_AUTH");
        SendRequest changed = payment(sender, receiver, xrp.value("1"), true);
        // TransactionType (3 bytes), Flags, Sequence and DestinationTag (5 each) end at 18. The
        // Amount field code is at 18 and its 8 bytes at 19 to 26.
        changed.getTx().getRawTx()[26] ^= 1; // the last byte of the Amount, after the signature was made
        // The signature no longer covers the bytes, and the balance must not move.
        assertRefused(sender, changed, "invalidTransaction");
        assertEquals(left, sender.getBalance());
    }
}
