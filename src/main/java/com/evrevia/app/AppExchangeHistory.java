/*
 * Keeps a persistent log of exchange orders, one document per order, in a single Nitrite
 * collection from the exchange-history database. createExchangeTransaction inserts the deposit
 * side with status 0 and a timestamp in seconds. Later, updateExchangeTransaction finds the
 * document by the NitriteId carried in AppExchangeTransaction and rewrites it with status,
 * withdraw details and errors. Lookups go by id, by the deposit coin/address/tx triple, by either
 * tx hash or by order id, and each rebuilds an AppExchangeTransaction from the stored document.
 * updateExchangeTransactionStatus ties these together with AppExchange by asking the exchange
 * client for an order's current status.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.exchange.shapeshift.ShapeShift;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftTxStatus;
import com.evrevia.core.wallet.AbstractAddress;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.dizitart.no2.Cursor;
import org.dizitart.no2.Document;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.NitriteId;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.WriteResult;
import org.dizitart.no2.filters.Filters;

public class AppExchangeHistory {

    private static AppExchangeHistory mInstance;
    private final NitriteCollection mCollection;

    final String EXCHANGE_HISTORY_COLLECTION = "ExchangeHistory";
    static final String KEY_STATUS = "status";
    static final String KEY_DEPOSIT_TX = "deposit_tx";
    static final String KEY_DEPOSIT_ADDRESS = "deposit_address";
    static final String KEY_DEPOSIT_COIN_ID = "deposit_coin_id";
    /**
     * Amounts are stored as the two's-complement bytes from BigInteger.toByteArray, not as
     * numbers, so they cannot be compared or ordered in a query.
     */
    static final String KEY_DEPOSIT_AMOUNT_UNIT = "deposit_amount_unit";
    static final String KEY_WITHDRAW_TX = "withdraw_tx";
    static final String KEY_WITHDRAW_ADDRESS = "withdraw_address";
    static final String KEY_WITHDRAW_COIN_ID = "withdraw_coin_id";
    static final String KEY_WITHDRAW_AMOUNT_UNIT = "withdraw_amount_unit";
    static final String KEY_ERROR = "error";
    static final String KEY_EXCHANGE = "exchange";
    static final String KEY_DESTINATION_TAG = "destination_tag";
    static final String KEY_PAYMENT_ID = "payment_id";
    /**
     * Stored in seconds since the epoch; for example, 1700000000123 ms becomes 1700000000.
     */
    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_ORDER_ID = "order_id";

    private final Nitrite mDb;

    public static AppExchangeHistory getInstance() {
        if (mInstance == null) {
            mInstance = new AppExchangeHistory();
        }
        return mInstance;
    }

    private AppExchangeHistory() {
        mDb = CoreDatabase.getInstance().getDatabaseForExchangeHistory();
        mCollection = mDb.getCollection(EXCHANGE_HISTORY_COLLECTION);

        // These indexes cover the fields used by the lookups: the three deposit fields serve
        // findDocument, and order id serves getAppExchangeTransactionWithOrderId. They are
        // non-unique, so nothing stops two records from sharing a value; the withdraw tx field has
        // no index.
        synchronized (this) {
            if (!mCollection.hasIndex(KEY_DEPOSIT_COIN_ID) && !mCollection.isIndexing(KEY_DEPOSIT_COIN_ID)) {
                mCollection.createIndex(KEY_DEPOSIT_COIN_ID, IndexOptions.indexOptions(IndexType.NonUnique, false));
            }
            if (!mCollection.hasIndex(KEY_DEPOSIT_ADDRESS) && !mCollection.isIndexing(KEY_DEPOSIT_ADDRESS)) {
                mCollection.createIndex(KEY_DEPOSIT_ADDRESS, IndexOptions.indexOptions(IndexType.NonUnique, false));
            }
            if (!mCollection.hasIndex(KEY_DEPOSIT_TX) && !mCollection.isIndexing(KEY_DEPOSIT_TX)) {
                mCollection.createIndex(KEY_DEPOSIT_TX, IndexOptions.indexOptions(IndexType.NonUnique, false));
            }
            if (!mCollection.hasIndex(KEY_ORDER_ID) && !mCollection.isIndexing(KEY_ORDER_ID)) {
                mCollection.createIndex(KEY_ORDER_ID, IndexOptions.indexOptions(IndexType.NonUnique, false));
            }
        }
    }

    /**
     * All three fields must match; only the first match is returned, so duplicates of the triple
     * go unnoticed.
     */
    private Document findDocument(String coinId, String depositAddress, String depositTx) {
        return mCollection.find(Filters.and(Filters.eq(KEY_DEPOSIT_COIN_ID, coinId), Filters.eq(KEY_DEPOSIT_ADDRESS, depositAddress), Filters.eq(KEY_DEPOSIT_TX, depositTx))).firstOrDefault();
    }

    /**
     * depositAddress and depositAmount must be non-null. Destination tag, payment id and order id
     * are written only when given, so a missing one is an absent field rather than a stored null.
     */
    public AppExchangeTransaction createExchangeTransaction(String exchange, AbstractAddress depositAddress, Value depositAmount, String depositTx, String orderId, BigInteger destinationTag, String paymentId) {
        Document doc = new Document();
        doc.put(KEY_STATUS, 0);
        doc.put(KEY_DEPOSIT_ADDRESS, depositAddress.toString());
        doc.put(KEY_DEPOSIT_COIN_ID, depositAddress.getCoinType().getId());
        doc.put(KEY_DEPOSIT_AMOUNT_UNIT, depositAmount.getBigInt().toByteArray());
        doc.put(KEY_DEPOSIT_TX, depositTx);
        doc.put(KEY_EXCHANGE, exchange);
        doc.put(KEY_TIMESTAMP, new Date().getTime() / 1000L);
        if (destinationTag != null) {
            // The tag is stored as decimal text; for example, BigInteger 12345 becomes "12345".
            doc.put(KEY_DESTINATION_TAG, destinationTag.toString());
        }
        if (paymentId != null) {
            doc.put(KEY_PAYMENT_ID, paymentId);
        }
        if (orderId != null) {
            doc.put(KEY_ORDER_ID, orderId);
        }
        // The WriteResult yields the id of the inserted document; reading the record back means
        // the returned object is built from the stored document, the same way later lookups build
        // theirs.
        WriteResult result = mCollection.insert(doc);
        return getExchangeTransaction(result.iterator().next());
    }

    /**
     * Does nothing when no document has the id or when depositAddress is null. Deposit fields are
     * always overwritten, but optional fields are written only when non-null, so setting one to
     * null in the object leaves the stored value unchanged.
     */
    public void updateExchangeTransaction(AppExchangeTransaction appExchangeTransaction) {
        Document doc = mCollection.getById(appExchangeTransaction.nId);
        if (doc != null) {
            if (appExchangeTransaction.depositAddress == null) {
                return;
            }
            doc.put(KEY_STATUS, appExchangeTransaction.status);
            doc.put(KEY_DEPOSIT_ADDRESS, appExchangeTransaction.depositAddress.toString());
            doc.put(KEY_DEPOSIT_COIN_ID, appExchangeTransaction.depositAddress.getCoinType().getId());
            // Precondition: depositAmount is non-null, because it is converted without a check.
            doc.put(KEY_DEPOSIT_AMOUNT_UNIT, appExchangeTransaction.depositAmount.getBigInt().toByteArray());
            doc.put(KEY_DEPOSIT_TX, appExchangeTransaction.depositTx);
            doc.put(KEY_EXCHANGE, appExchangeTransaction.exchange);
            if (appExchangeTransaction.withdrawAddress != null) {
                doc.put(KEY_WITHDRAW_ADDRESS, appExchangeTransaction.withdrawAddress.toString());
                doc.put(KEY_WITHDRAW_COIN_ID, appExchangeTransaction.withdrawAddress.getCoinType().getId());
            }
            if (appExchangeTransaction.withdrawAmount != null) {
                doc.put(KEY_WITHDRAW_AMOUNT_UNIT, appExchangeTransaction.withdrawAmount.getBigInt().toByteArray());
            }
            if (appExchangeTransaction.withdrawTx != null) {
                doc.put(KEY_WITHDRAW_TX, appExchangeTransaction.withdrawTx);
            }
            if (appExchangeTransaction.error != null) {
                doc.put(KEY_ERROR, appExchangeTransaction.error);
            }
            if (appExchangeTransaction.destinationTag != null) {
                doc.put(KEY_DESTINATION_TAG, appExchangeTransaction.destinationTag.toString());
            }
            if (appExchangeTransaction.paymentId != null) {
                doc.put(KEY_PAYMENT_ID, appExchangeTransaction.paymentId);
            }
            if (appExchangeTransaction.orderId != null) {
                doc.put(KEY_ORDER_ID, appExchangeTransaction.orderId);
            }
            // Updating by document replaces the record that has the same NitriteId, so the entry
            // keeps its identity.
            mCollection.update(doc);
        }
    }

    public ArrayList<AppExchangeTransaction> getAllExchangeTransactions() {
        ArrayList<AppExchangeTransaction> list = new ArrayList<>();
        // Every stored record is converted, ordered by internal id in descending order; an empty
        // collection gives an empty list.
        Cursor cursor = mCollection.find(FindOptions.sort("_id", SortOrder.Descending));
        for (Document document : cursor) {
            list.add(new AppExchangeTransaction(document));
        }
        return list;
    }

    /**
     * A record that no longer exists is ignored.
     */
    public void remove(AppExchangeTransaction appExchangeTransaction) {
        Document doc = mCollection.getById(appExchangeTransaction.nId);
        if (doc != null) {
            mCollection.remove(doc);
        }
    }

    public AppExchangeTransaction getExchangeTransaction(NitriteId id) {
        Document doc = mCollection.getById(id);
        if (doc != null) {
            return new AppExchangeTransaction(doc);
        }
        return null;
    }

    public AppExchangeTransaction getExchangeTransaction(String coinId, String depositAddress, String depositTx) {
        Document doc = findDocument(coinId, depositAddress, depositTx);
        if (doc != null) {
            return new AppExchangeTransaction(doc);
        }
        return null;
    }

    public AppExchangeTransaction getAppExchangeTransactionWithTxId(String txId) {
        // The hash is matched against both the deposit tx and the withdraw tx, and the first hit
        // is returned, so one lookup serves both sides of an order.
        Document doc = mCollection.find(Filters.or(Filters.eq(KEY_DEPOSIT_TX, txId), Filters.eq(KEY_WITHDRAW_TX, txId))).firstOrDefault();
        if (doc != null) {
            return new AppExchangeTransaction(doc);
        }
        return null;
    }

    public AppExchangeTransaction getAppExchangeTransactionWithOrderId(String orderId) {
        Document doc = mCollection.find(Filters.eq(KEY_ORDER_ID, orderId)).firstOrDefault();
        if (doc != null) {
            return new AppExchangeTransaction(doc);
        }
        return null;
    }

    /**
     * Returns a result wrapping the transaction after it has been updated from the exchange's
     * status, a result wrapping the exception if the status call or the update throws, or a result
     * built from false when no record matches the triple.
     */
    public AppResult updateExchangeTransactionStatus(String coinId, String depositAddress, String depositTx) {
        AppExchangeTransaction appExchangeTransaction = getExchangeTransaction(coinId, depositAddress, depositTx);
        if (appExchangeTransaction != null) {
            // The exchange id stored with the record selects the client; a null id falls back to
            // the default exchange.
            ShapeShift shapeShift = AppExchange.getInstance().getShapeShift(appExchangeTransaction.exchange);
            try {
                ShapeShiftTxStatus newStatus = shapeShift.getTxStatus(appExchangeTransaction);
                appExchangeTransaction.update(newStatus);
                return new AppResult<>(appExchangeTransaction);
            } catch (Exception e) {
                // Failures are sent to the crash reporter and returned in the result, not
                // rethrown.
                CrashReporter.getInstance().logException(e);
                return new AppResult<>(e);
            }
        }
        return new AppResult<>(false);
    }

}
