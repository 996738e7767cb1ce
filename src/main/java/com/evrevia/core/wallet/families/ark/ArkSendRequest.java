/*
 * Builds send requests for Ark-family coins. The static factories check that the destination has
 * the wallet's coin type and that the balance covers the amount plus the fee. They then fill a
 * Transfer builder with the amount, the recipient, an optional vendor field and the fee, and wrap
 * it in an ArkTransaction set on the request. The empty variants compute the amount as balance
 * minus fee and delegate to the full to factory with emptyWallet true. updateWithNewBaseFee later
 * rebuilds the transaction through the same factories from the stored wallet, recipient, value and
 * message.
 */
package com.evrevia.core.wallet.families.ark;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.builder.Transfer;
import com.evrevia.core.coins.families.ArkFamily;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkSendRequest extends SendRequest<ArkTransaction, ArkAddress> {
    private static final Logger log = LoggerFactory.getLogger(ArkWallet.class);

    /**
     * Set only by the full to factory; updateFees passes it back into the factories, so a request
     * made through the constructor alone has it null.
     */
    ArkWallet wallet;
    protected ArkSendRequest(CoinType type) {
        super(type);
    }

    @Override
    protected void resetImpl(ChainContext context) {

    }

    /**
     * Convenience overload for a normal send: emptyWallet is false and the fee is the coin type's
     * default fee value.
     */
    public static ArkSendRequest to(ArkWallet from, ArkAddress to, Value amount,
                                                      byte[] contractData, TxMessage txMessage) throws AddressMalformedException, WalletAccount.WalletAccountException {
        return to(from, to, amount, contractData, txMessage, false, from.getCoinType().getFeeValue());
    }
    public static ArkSendRequest to(ArkWallet from, ArkAddress to, Value amount,
                                                    byte[] contractData,
                                                    TxMessage txMessage, boolean emptyWallet, Value baseFee) throws WalletAccount.WalletAccountException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");
        checkTypeCompatibility((CoinType) amount.type);
        // The balance must cover amount plus fee, e.g. balance 10, amount 9, fee 2 gives 11 > 10
        // and throws with the shortfall 11 - 10 = 1.
        if (from.getBalance().compareTo(amount.add(baseFee)) < 0) {
            throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(
                    amount.add(baseFee).subtract(from.getBalance()), from.getDescriptionOrCoinName()));
        }
        ArkSendRequest request = new ArkSendRequest(from.getCoinType());
        request.wallet = from;
        request.emptyWallet = emptyWallet;
        Transfer transfer = new Transfer(((ArkFamily) from.getCoinType()));
        // Amount and fee are handed to the builder in smallest units via getBigInt().longValue(),
        // which keeps only the low 64 bits of larger values.
        transfer.amount(amount.getBigInt().longValue());
        transfer.recipient(to.getAddress());
        if (txMessage != null) {
            // The vendor field is only set when a message is given, using its toString form.
            transfer.vendorField(txMessage.toString());
        }
        transfer.transaction.fee = baseFee.getBigInt().longValue();
        try {
            // The ArkTransaction constructor parses the builder's JSON, so its JSON and address
            // errors are wrapped here as WalletAccountException.
            request.setTransaction(new ArkTransaction(from, transfer));
        } catch (JSONException | AddressMalformedException e) {
            throw new WalletAccount.WalletAccountException(e);
        }
        request.txMessage = txMessage;
        return request;
    }

    public static ArkSendRequest empty(ArkWallet from, ArkAddress to, byte[] contractData, TxMessage message) throws WalletAccount.WalletAccountException, AddressMalformedException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");
        // Empty-wallet amount is balance minus the default fee, e.g. balance 100 and fee 1 send
        // 99; a balance below the fee gives a negative amount, which is reported as the missing
        // sum.
        Value amount = from.getBalance().subtract(fromType.getFeeValue());
        if (amount.signum() < 0) {
            throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(
                    amount, from.getDescriptionOrCoinName()));
        }
        // Because amount plus fee equals the balance, the balance check in to passes exactly.
        return to(from, to, amount, contractData, message, true, fromType.getFeeValue());
    }

    /**
     * Same as above but with a caller-given fee; updateFees uses this to recompute the amount for
     * a new fee.
     */
    public static ArkSendRequest empty(ArkWallet from, ArkAddress to, byte[] contractData, TxMessage message, Value baseFee) throws WalletAccount.WalletAccountException, AddressMalformedException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");
        Value amount = from.getBalance();
        amount = amount.subtract(baseFee);
        if (amount.signum() < 0) {
            throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(
                    amount, from.getDescriptionOrCoinName()));
        }
        return to(from, to, amount, contractData, message, true, baseFee);
    }

    private static void checkTypeCompatibility(CoinType type) {
        if (!(type instanceof ArkFamily)) {
            throw new RuntimeException("Unsupported type: " + type);
        }
    }

    public void updateWithNewBaseFee() throws WalletAccount.WalletAccountException {
        updateFees(getBaseFee());
    }

    private void updateFees(Value baseFee) throws WalletAccount.WalletAccountException {
        // The current transaction must exist, since its recipient and value are the inputs for the
        // rebuild.
        ArkTransaction tx = Preconditions.checkNotNull(getTx(true));
        try {
            // Empty-wallet requests recompute the amount from the current balance so amount plus
            // new fee still equals the balance; other requests keep the original value and recheck
            // the balance against value plus the new fee.
            if (emptyWallet) {
                ArkSendRequest arkSendRequest = empty(wallet, tx.recipient, null, txMessage, baseFee);
                // Only the transaction is taken from the temporary request; this request keeps its
                // own flags, wallet and message.
                setTransaction(arkSendRequest.getTx(true));
            } else {
                ArkSendRequest arkSendRequest = to(wallet, tx.recipient, tx.value, null, txMessage, emptyWallet, baseFee);
                setTransaction(arkSendRequest.getTx(true));
            }
        } catch (AddressMalformedException ex) {
            log.error("Could not update fees", ex);
            throw new WalletAccount.WalletAccountException(ex);
        }
    }
}
