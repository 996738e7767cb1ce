/*
 * Models one exchange order between two coins, as stored in a Nitrite document and as reported by
 * a ShapeShift status. The package-private constructor rebuilds the deposit and withdraw sides
 * from stored fields. update copies a new ShapeShiftTxStatus into the fields and resetStatus
 * clears the withdraw side; both then pass the object to AppExchangeHistory for saving.
 * convertStatus and getShapeShiftTxStatus map between ShapeShift's status enum and the internal
 * integer codes.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftTxStatus;
import com.evrevia.core.wallet.AbstractAddress;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.math.BigInteger;

import org.dizitart.no2.Document;
import org.dizitart.no2.NitriteId;

public class AppExchangeTransaction implements Serializable {

    // Internal status codes
    public static final int STATUS_INITIAL     = 0;
    public static final int STATUS_PROCESSING  = 1;
    public static final int STATUS_COMPLETE    = 2;
    /**
     * Negative codes mark a failed order and a status that none of the mapped ShapeShift states
     * covers.
     */
    public static final int STATUS_FAILED      = -1;
    public static final int STATUS_UNKNOWN     = -2;

    /**
     * Set only by the document constructor; it stays null for objects built with the test
     * constructor.
     */
    public NitriteId nId;

    public int status;

    public long timestamp;
    public String depositTx;
    public AbstractAddress depositAddress;
    public Value depositAmount;

    public String withdrawTx;
    public AbstractAddress withdrawAddress;
    public Value withdrawAmount;

    public String exchange;

    public String error;

    public String orderId;

    public BigInteger destinationTag;

    public String paymentId;

    AppExchangeTransaction(Document d) {

        nId = d.getId();
        // Documents without a timestamp get 0.
        timestamp = d.containsKey("timestamp") ? d.get("timestamp", Long.class) : 0;
        // The document must hold a status; unboxing a missing value throws.
        status = d.get("status", Integer.class);

        // If the coin type or address cannot be resolved, the error is reported and the deposit
        // address and amount stay null. If only the amount bytes are unreadable, the amount falls
        // back to zero of that coin.
        try {
            CoinType type = CoinID.typeFromId(d.get("deposit_coin_id", String.class));
            depositAddress = type.newAddress(d.get("deposit_address", String.class));
            try {
                depositAmount = type.value(d.get("deposit_amount_unit", byte[].class));
            } catch (Exception e) {
                depositAmount = type.zeroCoin();
            }
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }

        depositTx = d.get("deposit_tx", String.class);

        // The tag is stored as a decimal string and parsed back into a BigInteger.
        if (d.containsKey("destination_tag"))
            destinationTag = new BigInteger(d.get("destination_tag", String.class));
        else
            destinationTag = null;

        if (d.containsKey("payment_id"))
            paymentId = d.get("payment_id", String.class);
        else
            paymentId = null;

        orderId = null;

        if (d.containsKey("order_id"))
            orderId = d.get("order_id", String.class);

        // The withdraw side is optional; any failure here clears all three withdraw fields,
        // including the tx id read after the coin lookup.
        try {
            String withdrawCoinId = d.get("withdraw_coin_id", String.class);
            if (withdrawCoinId != null) {
                CoinType type = CoinID.typeFromId(withdrawCoinId);
                withdrawAddress = type.newAddress(d.get("withdraw_address", String.class));
                withdrawAmount = type.value(d.get("withdraw_amount_unit", byte[].class));
            }
            withdrawTx = d.get("withdraw_tx", String.class);
        } catch (Exception e) {
            withdrawAddress = null;
            withdrawAmount = null;
            withdrawTx = null;
        }

        exchange = d.get("exchange", String.class);
        error = d.get("error", String.class);

    }

    @VisibleForTesting
    public AppExchangeTransaction(AbstractAddress depositAddress, String depositTx) {
        this.depositAddress = depositAddress;
        this.depositTx = depositTx;
    }

    /**
     * The status, withdraw fields, error and order id are always replaced, even by nulls, while
     * deposit fields change only when given; the result is then saved through AppExchangeHistory.
     */
    public void update(ShapeShiftTxStatus txStatus) {
        // If there's incoming value it will override the previous one.
        // If there's no incoming value, the previous one will be used.

        this.status = convertStatus(txStatus.status);

        if (txStatus.address != null)
            this.depositAddress = txStatus.address;
        if (txStatus.incomingValue != null)
            this.depositAmount = txStatus.incomingValue;

        this.withdrawAddress = txStatus.withdraw;
        this.withdrawAmount = txStatus.outgoingValue;
        this.withdrawTx = txStatus.transactionId;

        this.error = txStatus.errorMessage;
        this.orderId = txStatus.orderId;

        AppExchangeHistory.getInstance().updateExchangeTransaction(this);

    }

    /**
     * Any status outside the four listed cases becomes STATUS_UNKNOWN.
     */
    public static int convertStatus(ShapeShiftTxStatus.Status status) {
        switch (status) {
            case NO_DEPOSITS: return STATUS_INITIAL;
            case RECEIVED: return STATUS_PROCESSING;
            case COMPLETE: return STATUS_COMPLETE;
            case FAILED: return STATUS_FAILED;
        }

        return STATUS_UNKNOWN;
    }

    /**
     * Rebuilds a status object from the stored fields; any code without a case, including
     * STATUS_UNKNOWN, maps to UNKNOWN.
     */
    public ShapeShiftTxStatus getShapeShiftTxStatus()  {
        ShapeShiftTxStatus.Status status = ShapeShiftTxStatus.Status.UNKNOWN;

        switch (this.status) {
            case STATUS_INITIAL: status = ShapeShiftTxStatus.Status.NO_DEPOSITS; break;
            case STATUS_PROCESSING: status = ShapeShiftTxStatus.Status.RECEIVED; break;
            case STATUS_COMPLETE: status = ShapeShiftTxStatus.Status.COMPLETE; break;
            case STATUS_FAILED: status = ShapeShiftTxStatus.Status.FAILED; break;
        }

        return new ShapeShiftTxStatus(exchange, status, depositAddress, withdrawAddress,
                depositAmount, withdrawAmount, withdrawTx, orderId, error);
    }

    /**
     * Returns the order to STATUS_INITIAL with no withdraw data or error while keeping orderId and
     * exchange, then saves it.
     */
    public void resetStatus() {
        // NB: Do not touch deposit fields

        this.status = STATUS_INITIAL;

        this.withdrawAddress = null;
        this.withdrawAmount = null;
        this.withdrawTx = null;

        this.error = null;

        AppExchangeHistory.getInstance().updateExchangeTransaction(this);
    }
}
