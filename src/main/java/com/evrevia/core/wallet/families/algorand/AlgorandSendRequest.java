/*
 * Builds an Algorand payment request from a wallet to an address. The wallet supplies network
 * parameters, the per-byte fee rate and the last seen round. The fee is that rate times the size
 * of a MessagePack-encoded signed form of the payment, raised to a floor. The payment is stored as
 * an algod client model transaction, wrapped in AlgorandTransaction.
 */
package com.evrevia.core.wallet.families.algorand;

import com.algorand.algosdk.algod.client.ApiException;
import com.algorand.algosdk.algod.client.model.PaymentTransactionType;
import com.algorand.algosdk.algod.client.model.Transaction;
import com.algorand.algosdk.algod.client.model.TransactionParams;
import com.algorand.algosdk.crypto.Address;
import com.algorand.algosdk.crypto.Digest;
import com.algorand.algosdk.crypto.Signature;
import com.algorand.algosdk.transaction.SignedTransaction;
import com.algorand.algosdk.util.Encoder;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.AlgorandFamily;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

public class AlgorandSendRequest extends SendRequest<AlgorandTransaction, AlgorandAddress> {
    /**
     * Lower bound for the computed fee: 1000 base units.
     */
    private static BigInteger MIN_TX_FEE_UALGOS = BigInteger.valueOf(1000);

    protected AlgorandSendRequest(CoinType type) {
        super(type);
    }

    @Override
    protected void resetImpl(ChainContext context) {
    }

    /**
     * Both the destination address and the amount must belong to the sender's coin type; a
     * mismatch throws before any network parameters are fetched.
     */
    public static AlgorandSendRequest to(AlgorandWallet from, AlgorandAddress to, Value amount) throws IOException, AddressMalformedException, ApiException, NoSuchAlgorithmException, WalletAccount.WalletAccountException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");
        checkTypeCompatibility((CoinType) amount.type);

        AlgorandSendRequest request = new AlgorandSendRequest(from.getCoinType());
        long firstRound = 301;
        TransactionParams params = null;
        params = from.getTransactionParams();
        BigInteger feePerByte = params.getFee();
        Digest genesisHash = new Digest(params.getGenesishashb64());
        String genesisID = params.getGenesisID();
        // The validity window starts at the wallet's last seen block and spans 1000 rounds. For
        // example, a seen height of 5000000 gives rounds 5000000 to 5001000.
        firstRound = from.getLastBlockSeenHeight();
        Long lastRound = firstRound + 1000;
        // This model object is what the request carries; the SDK transaction built below is used
        // here only to measure the encoded size for the fee.
        com.algorand.algosdk.algod.client.model.Transaction txJson = new com.algorand.algosdk.algod.client.model.Transaction();


        txJson.setLastRound(BigInteger.valueOf(lastRound));
        txJson.setFirstRound(BigInteger.valueOf(firstRound));
        txJson.setFrom(from.getReceiveAddress().toString());
        txJson.setGenesisID(genesisID);
        txJson.setGenesishashb64(genesisHash.getBytes());

        PaymentTransactionType payment = new PaymentTransactionType();
        payment.setAmount(amount.getBigInt());
        payment.setTo(to.getAddress());

        txJson.setPayment(payment);

        // The base fee records the per-byte rate, not the final fee.
        request.setBaseFee(fromType.value(feePerByte));


        com.algorand.algosdk.transaction.Transaction origTx = new com.algorand.algosdk.transaction.Transaction(new Address(from.getReceiveAddress().getValue()), new Address(to.getValue()), amount.getBigInt().longValue(), firstRound, lastRound, genesisID, genesisHash);
        origTx.selectionPK = null;
        origTx.voteFirst = null;
        origTx.voteKeyDilution = null;
        origTx.voteLast = null;
        origTx.closeRemainderTo = null;
        origTx.votePK = null;

        // Fee is estimated from the size of a dummy-signed encoding of the transaction
        BigInteger newFee = feePerByte.multiply(BigInteger.valueOf(AlgorandWallet.encodeToMsgPack(new SignedTransaction(origTx, new Signature(new byte[64]), Encoder.encodeToBase32StripPad(new byte[32]))).length));
        // Example: a rate of 1 and a 250-byte encoding give 250, which is raised to 1000; a rate
        // of 10 gives 2500, which is kept.
        if (newFee.compareTo(MIN_TX_FEE_UALGOS) < 0) {
            newFee = MIN_TX_FEE_UALGOS;
        }
        // When the whole balance is sent, the fee comes out of the amount. For example, a balance
        // of 5000 with a fee of 1000 sends 4000, while an amount of 1000 or less cannot cover the
        // fee and fails.
        if (amount.equals(from.getBalance())) {
            if (amount.getBigInt().subtract(newFee).signum() != 1) {
                throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(
                        amount, from.getDescriptionOrCoinName()));
            }
            payment.setAmount(amount.getBigInt().subtract(newFee));
        }

        txJson.setPayment(payment);

        // Payment and fee are set before wrapping, because the AlgorandTransaction constructor
        // reads sender, recipient and amount from the model at that moment.
        txJson.setFee(newFee);
        AlgorandTransaction tx = new AlgorandTransaction(from, fromType, txJson);

        request.setTransaction(tx);

        return request;
    }

    /**
     * Sends the full balance through to(), whose whole-balance branch then subtracts the fee.
     */
    public static AlgorandSendRequest empty(AlgorandWallet from, AlgorandAddress to) throws WalletAccount.WalletAccountException, IOException, AddressMalformedException, ApiException, NoSuchAlgorithmException {
        CoinType fromType = from.getCoinType();

        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");
        Value amount = from.getBalance();
        return to(from, to, amount);
    }

    /**
     * Check that the coin type belongs to the Algorand family
     *
     * @param type the coin type
     * @throws RuntimeException if the type is not supported
     */
    private static void checkTypeCompatibility(CoinType type) {
        // Checks the amount's coin type; to() checks the address type separately.
        if (!(type instanceof AlgorandFamily)) {
            throw new RuntimeException("Unsupported type: " + type);
        }
    }
}
