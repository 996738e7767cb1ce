/*
 * Builds transfer requests for a Binance wallet. Each factory checks that the coin types agree and
 * that the balance covers the default fee, plus the amount for native sends. It then fills a
 * Transfer, turns it into a DEX transaction message and wraps that with the memo in a
 * BinanceTransaction. empty computes balance minus fee and hands off to to, so both native paths
 * share one assembly sequence.
 */
package com.evrevia.core.wallet.families.binance;

import com.binance.dex.api.client.domain.broadcast.Transfer;
import com.binance.dex.api.client.encoding.message.BinanceDexTransactionMessage;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.BinanceFamily;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;

import java.io.IOException;
import java.math.BigInteger;

public class BinanceSendRequest extends SendRequest<BinanceTransaction, BinanceAddress> {
    protected BinanceSendRequest(CoinType type) {
        super(type);
    }

    @Override
    protected void resetImpl(ChainContext chainContext) {

    }

    /**
     * Sends a token under the wallet's chain. The destination type must be a BinanceToken whose
     * parent equals the wallet's type, and it must equal the amount's type; each failed check
     * stops the request with its message.
     */
    public static BinanceSendRequest assetTransfer(BinanceWallet from,
                                                   BinanceAddress to,
                                                   Value amount,
                                                   TxMessage memo)
            throws AddressMalformedException, WalletAccount.WalletAccountException {
        CoinType fromType = from.getCoinType();
        CoinType subType = to.getCoinType();
        Preconditions.checkState(subType instanceof BinanceToken, "Wrong BinanceToken subtype");
        Preconditions.checkState(fromType.equals(((BinanceToken)subType).getParentType()), "Wrong subtype for parent type");
        Preconditions.checkState(subType.equals(amount.type), "Incompatible value and destination type");

        // Only the wallet's own balance is checked, and only against the fee; for example, a
        // balance of 0.0001 against a fee of 0.000375 throws with a shortfall of 0.000275.
        if (from.getBalance().compareTo(from.getCoinType().getDefaultFeeValue()) < 0) {
            throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(
                    from.getCoinType().getDefaultFeeValue().subtract(from.getBalance()), from.getDescriptionOrCoinName()));
        }

        BinanceSendRequest request = new BinanceSendRequest(from.getCoinType());
        Transfer transfer = new Transfer();
        // The transfer names the coin by the token's asset symbol.
        transfer.setCoin(((BinanceToken) subType).getAssetSymbol());
        transfer.setFromAddress(from.getAddress().toString());
        transfer.setToAddress(to.toString());
        transfer.setAmount(amount.toPlainString());
        BinanceDexTransactionMessage bndMessage = TransactionRequestAssembler.createTransferMessage(transfer);
        // The memo goes in as its string form, or null when absent, and the same object is also
        // kept as txMessage.
        BinanceTransaction transaction = new BinanceTransaction(from, bndMessage, memo == null ? null : memo.toString());
        request.setTransaction(transaction);
        request.txMessage = memo;

        return request;
    }

    /**
     * Sends the wallet's own coin. The destination type must equal the wallet's type, and the
     * amount's type must be a BinanceFamily, otherwise checkTypeCompatibility throws an unchecked
     * RuntimeException.
     */
    public static BinanceSendRequest to(BinanceWallet from,
                                        BinanceAddress to,
                                        Value amount,
                                        byte[] extraData,
                                        TxMessage txMessage)
            throws AddressMalformedException,
            WalletAccount.WalletAccountException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");
        checkTypeCompatibility((CoinType) amount.type);

        // The balance must cover amount plus default fee. With balance 1.0 and fee 0.001, an
        // amount of 0.9 needs 0.901 and passes, while an amount of 1.0 needs 1.001 and throws with
        // a shortfall of 0.001.
        if (from.getBalance().compareTo(amount.add(from.getCoinType().getDefaultFeeValue())) < 0) {
            throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(
                    amount.add(from.getCoinType().getDefaultFeeValue()).subtract(from.getBalance()), from.getDescriptionOrCoinName()));
        }

        BinanceSendRequest request = new BinanceSendRequest(from.getCoinType());
        Transfer transfer = new Transfer();
        // The destination's symbol names the coin, and the check above forced it to match the
        // wallet's type.
        transfer.setCoin(to.getCoinType().getSymbol());
        transfer.setFromAddress(from.getAddress().toString());
        transfer.setToAddress(to.toString());
        transfer.setAmount(amount.toPlainString());
        BinanceDexTransactionMessage bndMessage = TransactionRequestAssembler.createTransferMessage(transfer);
        BinanceTransaction transaction = new BinanceTransaction(from, bndMessage, txMessage == null ? null : txMessage.toString());
        request.setTransaction(transaction);
        request.txMessage = txMessage;
        return request;
    }

    /**
     * Sweeps the whole balance: 0.5 with a fee of 0.001 sends 0.499. A balance below the fee
     * throws, reporting the negative remainder as the missing amount. The later balance check in
     * to passes, because amount plus fee then equals the balance exactly.
     */
    public static BinanceSendRequest empty(BinanceWallet from,
                                           BinanceAddress to,
                                           byte[] extraData,
                                           TxMessage message) throws WalletAccount.WalletAccountException, IOException, AddressMalformedException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");

        Value amount = from.getBalance();

        amount = amount.subtract(from.getCoinType().getDefaultFeeValue());

        if (amount.signum() < 0) {
            throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(amount, from.getDescriptionOrCoinName()));
        }
        return to(from, to, amount, extraData, message);
    }


    private static void checkTypeCompatibility(CoinType type) {
        if (!((type instanceof BinanceFamily))) {
            throw new RuntimeException("Unsupported type: " + type);
        }
    }

    private static BigInteger getSequence(BinanceWallet from) {
        return from.getSequence();
    }

}
