/*
 * Turns wallet, transaction, exchange and address-book objects into JSON objects, each tagged with
 * a "_type" string, and pushes them into an embedded Chromium page by calling its
 * window.evreviaCallback function with the JSON text. Callers hand an AppResult to
 * executeCallback; appResultToJson picks a converter by the runtime type of the wrapped result,
 * and the converters call each other for nested values such as coin types, amounts and addresses.
 * The single bridge registers on the default EventBus when built and turns exchange-rate events
 * into a bare "exchangeRateUpdate" message. Nothing reaches the page until setBrowser has supplied
 * a Browser. Most converters catch their own exceptions and return whatever they had built, so a
 * failure shows up as missing keys rather than as an error.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppAddressBook;
import com.evrevia.app.AppExchangeTransaction;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.Exchanger;
import com.evrevia.app.SweepWallet;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.FioMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.coins.families.EthFamily;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftMarketInfo;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftTxStatus;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.TransactionStats;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.bitcoin.UnspentOutput;
import com.evrevia.core.wallet.families.ethereum.ERC20Token;
import com.evrevia.core.wallet.families.ethereum.ERC20Transaction;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.events.AppExchangeRateEvent;
import com.evrevia.sponsor.Sponsors;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSValue;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvreviaBridge {

    private static final Logger log = LoggerFactory.getLogger(EvreviaBridge.class);
    private static EvreviaBridge mInstance;
    private WalletApplication mWApp;
    private Browser mBrowser;
    /**
     * Collects a stream into a JSONArray: a new array is made per collection and each element is
     * appended with JSONArray.put, so a stream of JSONObject values yields one array in encounter
     * order.
     */
    protected static Collector jsonArrayCollector =
            Collector.of(
                    JSONArray::new,                                 //supplier
                    JSONArray::put,                                 // accumulator
                    JSONArray::put,                                 // combiner
                    new Collector.Characteristics[] {}
            );

    /**
     * Creates the shared bridge on first call and returns the same one afterwards; the constructor
     * is public, and each instance built directly also registers itself on the EventBus.
     */
    static public EvreviaBridge getInstance() {
        if (mInstance == null) {
            mInstance = new EvreviaBridge();
        }
        return mInstance;
    }

    public EvreviaBridge() {
        mWApp = WalletApplication.factory();
        EventBus.getDefault().register(this);
    }

    /**
     * Until this is called sendDataToJS returns without doing anything, so messages built earlier,
     * including rate updates, are dropped rather than queued.
     */
    public void setBrowser(Browser browser) {
        this.mBrowser = browser;
    }

    /**
     * Runs on the EventBus main thread; the message names only the method and carries no rates, so
     * the page learns only that rates changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppExchangeRateEvent(AppExchangeRateEvent event) {
        try {
            sendDataToJS(new JSONObject().put("method", "exchangeRateUpdate"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the exception at error level, but the returned object carries only the method name and
     * the message text; the exception itself never reaches the page.
     */
    private JSONObject createError(String method, String message, Exception e) {
        log.error(message, e);
        JSONObject jsonError = new JSONObject();
        try {
            jsonError.put("_type", "Error")
                    .put("method", method)
                    .put("error", message);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return jsonError;
    }

    /**
     * The icon key holds the coin type's icon for a subtype and its id otherwise; balance is
     * nested as a Value object rather than a plain string.
     */
    protected JSONObject coinAccountToJSON(CoinAccount coinAccount) {
        JSONObject json = new JSONObject();
        try {
            json
                    .put("_type", "CoinAccount")
                    .put("id", coinAccount.getId())
                    .put("coinType", coinAccount.getCoinType().getId())
                    .put("name", coinAccount.getAccountName())
                    .put("isSubType", coinAccount.isSubType())
                    .put("balance", valueToJSON(coinAccount.getBalance()))
                    .put("symbol", coinAccount.getSymbol())
                    .put("icon", coinAccount.isSubType()
                            ? coinAccount.getCoinType().getIcon()
                            : coinAccount.getCoinType().getId());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Passes no subtype, so the account's own coin type drives every field.
     */
    protected JSONObject accountToJSON(WalletAccount walletAccount) {
        return accountToJSON(walletAccount, null);
    }

    /**
     * A non-null subtype replaces the account's coin type for all type-dependent fields, letting
     * one account be shown once per token it holds. With org.json, putting a null value removes
     * the key, so unlockedBalance and reservedBalance are simply absent for coin types without
     * locked or reserved balances.
     */
    protected JSONObject accountToJSON(WalletAccount walletAccount, CoinType subCoinType) {
        CoinType coinType = subCoinType == null ? walletAccount.getCoinType() : subCoinType;
        JSONObject json = new JSONObject();
        try {
            json
                    .put("_type", "WalletAccount")
                    .put("id", walletAccount.getId())
                    .put("coinType", coinType.getId())
                    .put("name", coinType.isSubType()
                            ? coinType.getName()
                            : walletAccount.getDescriptionOrCoinName())
                    .put("height", walletAccount.getLastBlockSeenHeight())
                    .put("isTestnet", coinType.isTestnet())
                    .put("isSubType", coinType.isSubType())
                    .put("isEthereumFamily", coinType instanceof EthFamily || coinType instanceof ERC20Token)
                    .put("isBitcoinFamily", coinType instanceof BitFamily)
                    .put("hasUsedAddresses", walletAccount.hasUsedAddresses())
                    .put("balance", walletAccount.getBalance(coinType).toPlainString())
                    .put("unlockedBalance", coinType.hasLockedBalance()
                            ? walletAccount
                                .getUnlockedBalance()
                                .toPlainString()
                            : null)
                    .put("reservedBalance", coinType.hasReservedBalance()
                            ? walletAccount
                                .getReservedBalance()
                                .toPlainString()
                            : null)
                    .put("symbol", coinType.getSymbol())
                    .put("availableKeySchemes", walletAccount.availableKeySchemes().size())
                    .put("icon", coinType.isSubType()
                            ? coinType.getIcon()
                            : coinType.getId())
                    .put("isLoading", walletAccount.isLoading())
                    .put("hasStableConnection", walletAccount.hasStableConnection())
                    .put("hasLockedTransactions", walletAccount.hasLockedTransactions())
                    .put("coinHasLockedTransactions", coinType.hasLockedTransactions())
                    .put("canHandleMessages", coinType.canHandleMessages())
                    .put("hasMemo", coinType.getMessageType() == CoinType.MESSAGE_TYPE.MEMO)
                    .put("isSweepSupported", SweepWallet.isSupportedCoinType(coinType))
                    .put("isRegisteredOnFio", coinType instanceof FioMain)
                    .put("isConnected", walletAccount.isConnected());
            // Block explorers are keyed by the top-level coin, so a token looks up its parent
            // type; a token on a chain with an explorer reports true.
            json.put("hasBlockExplorer", CoreConfig.COINS_BLOCK_EXPLORERS.containsKey(coinType.isSubType()
                    ? coinType.getParentType()
                    : coinType));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Carries the same _type and id as the full account form but only height and connection flags,
     * a much cheaper payload for refreshing status.
     */
    protected JSONObject accountStatusToJSON(WalletAccount walletAccount) {
        JSONObject json = new JSONObject();
        try {
            json
                    .put("_type", "WalletAccount")
                    .put("id", walletAccount.getId())
                    .put("height", walletAccount.getLastBlockSeenHeight())
                    .put("isLoading", walletAccount.isLoading())
                    .put("hasStableConnection", walletAccount.hasStableConnection())
                    .put("isConnected", walletAccount.isConnected());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Returns null for a null coin type and also when any getter throws, so callers nesting this
     * result end up with the key omitted. feePolicy is sent as the enum ordinal, so reordering
     * that enum changes the numbers the page receives.
     */
    protected JSONObject coinTypeToJSON(CoinType coinType) {
        if (coinType == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json
                    .put("_type", "CoinType")
                    .put("id", coinType.getId())
                    .put("name", coinType.getName())
                    .put("symbol", coinType.getSymbol())
                    .put("minimumNonDust", coinType.getMinNonDust())
                    .put("hasSelectableFees", coinType.hasSelectableFees())
                    .put("hasDynamicFees", coinType.hasDynamicFees())
                    .put("isSubType", coinType.isSubType())
                    .put("isTestnet", coinType.isTestnet())
                    .put("isBitcoinFamily", coinType instanceof BitFamily)
                    .put("isEthereumFamily", coinType instanceof EthFamily || coinType instanceof ERC20Token)
                    .put("hasPaymentId", coinType.hasPaymentId())
                    .put("hasDestinationTag", coinType.hasDestinationTag())
                    .put("hasLockedBalance", coinType.hasLockedBalance())
                    .put("hasReservedBalance", coinType.hasReservedBalance())
                    .put("hasSubTypes",  coinType.hasSubTypes())
                    .put("icon", coinType.isSubType() ? coinType.getIcon() : null)
                    .put("feePolicy", coinType.getFeePolicy().ordinal())
                    .put("canSignVerifyMessages", coinType.canSignVerifyMessages())
                    .put("decimals", coinType.getUnitExponent())
                    .put("feeUnitAbbreviation", coinType.getFeeUnitAbbreviation())
                    .put("feeMultiplier", coinType.getFeeMultiplier())
                    .put("parent", coinType.isSubType() ? coinType.getParentType().getId() : null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        return json;
    }

    /**
     * Every address and amount is checked for null first, so a transaction still in progress
     * serializes with those keys missing; any other exception makes the whole result null.
     */
    protected JSONObject exchangeTransactionToJSON(AppExchangeTransaction exchangeTransaction) {

        if (exchangeTransaction == null) {
            return null;
        }
        JSONObject json = new JSONObject();

        try {
            json
                    .put("_type", "AppExchangeTransaction")
                    .put("id", exchangeTransaction.nId.toString())
                    .put("status", exchangeTransaction.status)
                    .put("depositCoinType", exchangeTransaction.depositAddress != null
                            ? coinTypeToJSON(exchangeTransaction.depositAddress.getCoinType())
                            : null)
                    .put("depositAddress", exchangeTransaction.depositAddress != null
                            ? exchangeTransaction.depositAddress.toString()
                            : null)
                    .put("depositAmount", exchangeTransaction.depositAmount != null
                            ? exchangeTransaction.depositAmount.toPlainString()
                            : null)
                    .put("depositTx",exchangeTransaction.depositTx)
                    .put("withdrawCoinType", exchangeTransaction.withdrawAddress != null
                            ? coinTypeToJSON(exchangeTransaction.withdrawAddress.getCoinType())
                            : null)
                    .put("withdrawAddress", exchangeTransaction.withdrawAddress != null
                            ? exchangeTransaction.withdrawAddress.toString()
                            : null)
                    .put("withdrawAmount", exchangeTransaction.withdrawAmount != null
                            ? exchangeTransaction.withdrawAmount.toPlainString()
                            : null)
                    .put("withdrawTx", exchangeTransaction.withdrawTx)
                    .put("error", exchangeTransaction.error)
                    .put("exchangeOrderId", exchangeTransaction.orderId)
                    .put("exchange", exchangeTransaction.exchange);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
    /**
     * Unlike exchangeTransactionToJSON this expects depositAddress and depositAmount to be set; if
     * depositAddress is null the NullPointerException is caught after _type and exchange were put,
     * and that partial object is returned.
     */
    protected JSONObject exchangeInfoToJSON (AppExchangeTransaction exchangeInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type","ExchangeInfo");
            json.put("exchange", exchangeInfo.exchange);
            json.put("depositCoinType", coinTypeToJSON(exchangeInfo.depositAddress.getCoinType()));
            json.put("depositAddress", exchangeInfo.depositAddress.toString());
            json.put("depositAmount", exchangeInfo.depositAmount.toPlainString());
            json.put("depositTx", exchangeInfo.depositTx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Fields are put one by one inside one try, so an exception part way returns an object holding
     * only the keys written before it.
     */
    protected JSONObject appTransactionToJSON(AppTransaction txn) {
        JSONObject json = new JSONObject();
        Value value = null;
        try {
            json.put("_type", "AppTransaction");
            Value addressValue = txn.getSendValue();
            Value feeValue = txn.getTotalFee();
            Value valueWithMemo = null;

            AbstractAddress abstractAddress = txn.getReceiverAddress();
            // Total value is filled only for top-level coins; for a token it stays null and, as
            // org.json drops null values, totalValue is absent.
            if (!txn.getCoinTypeFrom().isSubType()) {
                valueWithMemo = txn.getTotalValue();
            }
            json.put("id", txn.getWalletAccountFrom().getId());
            // receiveValue appears only for exchange transactions, where the amount received
            // differs from the amount sent.
            if (txn.getCategory().equals(AppTransaction.TransactionCategory.EXCHANGE)) {
                value = txn.getReceiveValue();
                json.put("receiveValue", valueToJSON(value));
            }

            if (abstractAddress != null) {
                json.put("addressTo", abstractAddress.toString());
            }
            // The receiver address's own payment id wins; the transaction's field is used when
            // there is no address or the address has none, and the destination tag below follows
            // the same rule.
            if (abstractAddress != null && abstractAddress.getPaymentId() != null) {
                json.put("paymentId", abstractAddress.getPaymentId());
            } else {
                json.put("paymentId", txn.getPaymentId());
            }
            if (abstractAddress != null && abstractAddress.getDestinationTag() != null) {
                json.put("destinationTag", abstractAddress.getDestinationTag());
            } else {
                json.put("destinationTag", txn.getDestinationTag());
            }
            json.put("invoiceId", txn.getInvoiceId());
            json.put("message", txn.getMessage());
            json.put("category", txn.getCategory().toString());
            json.put("isInternalTransfer", txn.isInternalTransfer());
            json.put("coinTypeFrom", coinTypeToJSON(txn.getCoinTypeFrom()));
            json.put("coinTypeTo", coinTypeToJSON(txn.getCoinTypeTo()));
            json.put("contractData", txn.getContractData());
            json.put("fee", valueToJSON(txn.getFee()));
            json.put("hasCustomFee", txn.hasCustomFee());
            json.put("feeError", txn.getFeeError());
            json.put("sendValue", valueToJSON(addressValue));
            json.put("totalFee", valueToJSON(feeValue));
            json.put("totalValue", valueToJSON(valueWithMemo));
            json.put("expiration", txn.getExpirationInTime());
            json.put("isSweep", txn.isSweep());
            json.put("isEncrypted", txn.isEncrypted());
            json.put("isExchange", txn.isExchange());
            json.put("extras", extrasToJSON(txn.getExtra()));
            json.put("exchangeOrderId", txn.getExchangeOrderId());
            json.put("fioMemo", txn.getFioMemo());
            json.put("hasLowFeeWarning", txn.hasLowFeeWarning());
            // exchangeInfo is added only when the transaction has an exchanger that already holds
            // exchange details.
            Exchanger exchanger = txn.getExchanger();
            if (exchanger != null) {
                AppExchangeTransaction exchangeInfo = exchanger.getExchangeInfo();
                if (exchangeInfo != null) {
                    json.put("exchangeInfo", exchangeInfoToJSON(exchangeInfo));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The coin type chosen the same way as in accountToJSON only feeds isAccountBased; value, fee
     * and outputs come from the transaction itself.
     */
    protected JSONObject transactionToJson(AbstractWallet walletAccount, CoinType subCoinType, AbstractTransaction tx) {
        JSONObject txData = new JSONObject();
        try {
            final CoinType coinType = subCoinType == null ? walletAccount.getCoinType() : subCoinType;

            txData.put("_type", "AbstractTransaction");
            txData.put("hash", tx.getHashAsString());
            Value amount = tx.getValue();
            AbstractAddress address = tx.getAddress();
            // Regular and subtype outputs are merged into a new list so the transaction's own
            // output list is left untouched.
            List<CryptoTransaction.CryptoOutput> outputs = new ArrayList<>(tx.getCryptoOutputs());
            List<CryptoTransaction.CryptoOutput> subTypeOutputs = tx.getSubTypeCryptoOutputs();
            outputs.addAll(subTypeOutputs);
            boolean isSent = tx.isSend();
            Value fee = tx.getFee();
            txData.put("confirmations", tx.getConfirmations())
                    .put("isGenerated", tx.isGenerated())
                    .put("isSending", isSent)
                    .put("isProcessed", tx.isProcessed())
                    .put("isUnknown", tx.isUnknown())
                    .put("isApproval", tx instanceof ERC20Transaction && ((ERC20Transaction)tx).isApproval())
                    .put("isAccountBased", coinType.isAccountBased())
                    .put("value", valueToJSON(amount))
                    .put("fee", valueToJSON(fee))
                    .put("address", addressToJSON(address, walletAccount))
                    .put("confidence", tx.getConfidenceType().getValue())
                    .put("timestamp", tx.getTimestamp())
                    .put("outputs", transactionOutputsToJSON(outputs, walletAccount))
                    .put("isInternalTransfer", tx.isInternal())
                    .put("message", tx.getMessage())
                    .put("isERC20Transaction", tx instanceof ERC20Transaction);


            // Extras are flattened from a list of maps into key/value objects, capped at five
            // entries in total; an error here is caught on its own so the rest of the transaction
            // data survives.
            JSONArray arrayExtras = new JSONArray();
            List<HashMap<String, String>> extras = tx.getExtras();
            try {
                if (extras != null && extras.size() > 0) {
                    for (HashMap<String, String> map : extras) {
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            JSONObject obj = new JSONObject();
                            obj.put("key", key);
                            obj.put("value", value);
                            arrayExtras.put(obj);
                            // The check runs after each put, so the loop stops once the fifth
                            // entry is added; with two maps of three entries each, the first map
                            // gives three and the second stops after two.
                            if (arrayExtras.length() > 4) {
                                break;
                            }
                        }
                        if (arrayExtras.length() > 4) {
                            break;
                        }
                    }
                }
                txData.put("extras", arrayExtras);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return txData;
    }

    /**
     * Each output becomes an object with a nested Value and Address; an exception stops the loop
     * and returns the outputs converted so far.
     */
    protected JSONArray transactionOutputsToJSON(List<CryptoTransaction.CryptoOutput> cryptoOutputs, AbstractWallet abstractWallet) {
        JSONArray arrayOutput = new JSONArray();
        try {
            for (CryptoTransaction.CryptoOutput cryptoOutput: cryptoOutputs) {
                JSONObject outArr = new JSONObject();
                outArr.put("_type", "CryptoOutput");
                outArr.put("value", valueToJSON(cryptoOutput.getValue()));
                outArr.put("address", addressToJSON(cryptoOutput.getAddress(), abstractWallet));
                arrayOutput.put(outArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayOutput;
    }

    /**
     * A null value yields null, so the enclosing key is omitted; otherwise the plain amount, the
     * unit-string form and the coin symbol are all sent.
     */
    protected JSONObject valueToJSON(Value value) {
        if (value == null) {
            return null;
        }
        JSONObject val = new JSONObject();
        try {
            val.put("_type", "Value");
            val.put("value", value.toPlainString());
            val.put("units", value.toUnitsString());
            val.put("symbol", value.type.getSymbol());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    /**
     * Keeps the map's insertion order and, like the extras in transactionToJson, stops after the
     * fifth entry; a null or empty map yields an empty array.
     */
    protected JSONArray extrasToJSON(LinkedHashMap<String, String> extras) {
        JSONArray arrayExtras = new JSONArray();
        try {
            if (extras != null && extras.size() > 0) {
                for (String key: extras.keySet()) {

                    String value = extras.get(key);
                    JSONObject obj = new JSONObject();
                    obj.put("key", key);
                    obj.put("value", value);
                    arrayExtras.put(obj);
                    if (arrayExtras.length() > 4) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayExtras;
    }
    /**
     * A null address gives an empty object rather than null, so the key is still present; the name
     * and description come from the address book, the description depending on the wallet passed
     * in.
     */
    protected JSONObject addressToJSON(AbstractAddress address, AbstractWallet pocketRequest) {
        JSONObject addr = new JSONObject();
        if (address == null) {
            return addr;
        }
        try {
            addr.put("_type", "Address");
            addr.put("address", address.toString());
            addr.put("grouped", GenericUtils.addressSplitToGroups(address));
            addr.put("name", AppAddressBook.getInstance().getAddressName(address));
            addr.put("description", AppAddressBook.getInstance().getAddressDescription(pocketRequest, address));
            addr.put("paymentId", address.getPaymentId());
            addr.put("destinationTag", address.getDestinationTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addr;
    }

    /**
     * Starts from "no_deposits" and keeps it for any status other than the four listed; a null
     * status makes the switch throw, which is caught, leaving only _type in the result.
     */
    protected JSONObject exchangeStatusToJSON(ShapeShiftTxStatus shapeShiftTxStatus) {
        String status = "no_deposits";
        JSONObject statusJSON = new JSONObject();
        try {
            statusJSON.put("_type","ExchangeStatus");

            // Maps each handled enum constant to the lowercase string the page compares against.
            switch (shapeShiftTxStatus.status) {
                case RECEIVED:
                    status = "received";
                    break;
                case COMPLETE:
                    status = "complete";
                    break;
                case FAILED:
                    status = "failed";
                    break;
                case UNKNOWN:
                    status = "unknown";
                    break;
            }
            statusJSON.put("status", status);
            // The optional parts of the status are added only when present, while txHash and
            // orderId are put directly and vanish when null.
            if (shapeShiftTxStatus.address != null) {
                statusJSON.put("address", shapeShiftTxStatus.address.toString());
            }
            if (shapeShiftTxStatus.withdraw != null) {
                statusJSON.put("withdraw", shapeShiftTxStatus.withdraw.toString());
            }
            if (shapeShiftTxStatus.incomingValue != null) {
                statusJSON.put("incomingValue", shapeShiftTxStatus.incomingValue.toPlainString());
            }
            if (shapeShiftTxStatus.outgoingValue != null) {
                statusJSON.put("outgoingValue", shapeShiftTxStatus.outgoingValue.toPlainString());
            }

            statusJSON.put("txHash", shapeShiftTxStatus.transactionId);
            statusJSON.put("orderId", shapeShiftTxStatus.orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusJSON;
    }

    /**
     * The three totals are sent as plain strings; totalReceived takes its value from
     * getTotalReceive.
     */
    protected JSONObject transactionStatsToJSON(TransactionStats transactionStats) {
        JSONObject statsJSON = new JSONObject();

        try {
            statsJSON.put("_type","TransactionStats");
            statsJSON.put("totalSend", transactionStats.getTotalSend().toPlainString());
            statsJSON.put("totalReceived", transactionStats.getTotalReceive().toPlainString());
            statsJSON.put("total", transactionStats.getTotal().toPlainString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return statsJSON;
    }

    /**
     * The id key carries the entry's coin id, not an id of the address entry itself.
     */
    protected JSONObject appAddressToJSON(AppAddressBook.AppAddress appAddress) {
        JSONObject appAddressJSON = new JSONObject();
        try {
            appAddressJSON.put("_type", "AppAddress");
            appAddressJSON.put("id", appAddress.coinId);
            appAddressJSON.put("name", appAddress.name);
            appAddressJSON.put("address", appAddress.address);
            appAddressJSON.put("type", appAddress.type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appAddressJSON;
    }
    /**
     * All lookups run before the first put, so if decoding the address or reading the wallet
     * settings throws, an empty object without even a _type is returned.
     */
    protected JSONObject unspentOutputToJSON(UnspentOutput unspentOutput, WalletAccount account) {
        JSONObject outputJSON = new JSONObject();
        try {
            Value value = unspentOutput.getValue();
            // The address is rebuilt from the output script using the account's coin type, since
            // the unspent output is given as a script.
            AbstractAddress address = BitAddress.from(account.getCoinType(), unspentOutput.getScriptPubKey());
            String outputLabel = WalletConfig.getInstance().getOutputLabel(account, unspentOutput);
            Boolean isDoNotSpend = WalletConfig.getInstance().isOutputDoNotSpend(account, unspentOutput);
            outputJSON.put("_type", "UnspentOutput");
            outputJSON.put("id", unspentOutput.getUniqueId());
            outputJSON.put("value", value.toPlainString());
            outputJSON.put("symbol", value.type.getSymbol());
            outputJSON.put("address", address.toString());
            outputJSON.put("label", outputLabel);
            outputJSON.put("doNotSpend", isDoNotSpend);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputJSON;
    }
    /**
     * Only id and name are sent; the page gets no accounts or balances from this form.
     */
    protected JSONObject walletToJSON(Wallet wallet) {
        JSONObject walletJSON = new JSONObject();
        try {
            walletJSON.put("_type", "Wallet");
            walletJSON.put("id", wallet.getId());
            walletJSON.put("name", wallet.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return walletJSON;
    }

    /**
     * Copies the sponsor fields one to one; colors, weight and countdown are passed on unchanged
     * for the page to use.
     */
    protected JSONObject sponsorToJSON(Sponsors.Sponsor sponsor) {
        JSONObject sponsorJSON = new JSONObject();
        try {
            sponsorJSON.put("_type", "Sponsor");
            sponsorJSON.put("id", sponsor.id);
            sponsorJSON.put("primary", sponsor.primary);
            sponsorJSON.put("secondary", sponsor.secondary);
            sponsorJSON.put("image", sponsor.image);
            sponsorJSON.put("tokenSale", sponsor.tokenSale);
            sponsorJSON.put("colorFg", sponsor.colorFg);
            sponsorJSON.put("colorBg", sponsor.colorBg);
            sponsorJSON.put("isSponsor", sponsor.isSponsor);
            sponsorJSON.put("isPromotion", sponsor.isPromotion);
            sponsorJSON.put("weight", sponsor.weight);
            sponsorJSON.put("countdown", sponsor.countdown);
            sponsorJSON.put("countdownTitle", sponsor.countdownTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sponsorJSON;
    }

    /**
     * Market data for an exchange quote; the rate, limits and expiry are turned into display
     * strings here rather than raw amounts.
     */
    private JSONObject exchangeMarketInfoToJSON(ShapeShiftMarketInfo marketInfo) {
        JSONObject marketInfoJSON = new JSONObject();
        try {
            marketInfoJSON.put("_type", "MarketInfo");
            marketInfoJSON.put("rateId", marketInfo.rateId);

            // Formats what the rate gives for one whole coin of the type of its value1 side, as a
            // friendly string.
            marketInfoJSON.put("rate", marketInfo.rate
                    .convert(marketInfo.rate.value1.type.oneCoin())
                    .toFriendlyString());

            marketInfoJSON.put("offerId", marketInfo.offerId);
            if (marketInfo.expire != null) {
                // expire is compared with the current time in seconds, and the remaining seconds
                // are divided by 60 with integer division: 900 seconds left gives 15, 59 seconds
                // gives 0, and an expired quote gives a negative number.
                Long tmpExpire = (marketInfo.expire - (System.currentTimeMillis() / 1000)) / 60;
                marketInfoJSON.put("expireInMinutes", String.valueOf(tmpExpire));
            }
            marketInfoJSON.put("minimumAmount", marketInfo.minimum.toFriendlyString());
            marketInfoJSON.put("maximumAmount", marketInfo.limit.toFriendlyString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return marketInfoJSON;
    }

    /**
     * Delivery needs both a browser and a callback function on the page; either missing means the
     * message is dropped with no error.
     */
    protected void sendDataToJS(JSONObject map) {

        if (mBrowser == null) {
            return;
        }
        try {
            // Reads the page's global window object so the callback can be looked up as one of its
            // properties and invoked with window as this.
            final JSValue window = mBrowser.executeJavaScriptAndReturnValue("window");
            final JSValue cordovaResult = window.asObject().getProperty("evreviaCallback");
            // The page may not have defined evreviaCallback yet, or may hold something else there,
            // so it is called only when it is a function.
            if (cordovaResult != null && cordovaResult.isFunction()) {
                cordovaResult
                        .asFunction()
                        .invokeAsync(window.asObject(), (map).toString())
                        .get();
            }
        }catch (InterruptedException | ClassCastException | ExecutionException tr) {
            log.debug("error sending text", tr);
        }
    }

    /**
     * The method name and the AppResult fields share one object, so the page sees method next to
     * isSuccess and result; if building it throws JSONException, an Error object with the same
     * method name is sent instead.
     */
    public void executeCallback(String method, AppResult result) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", method);
            appResultToJson(result, json);
            sendDataToJS(json);
        }catch (JSONException e) {
            sendDataToJS(createError(method, "error sending creating data", e));
        }
    }
    /**
     * Returns the same JSON the page would receive, as text, for callers that need a string
     * instead of a push.
     */
    public String appResultToString(AppResult appResult) {
        JSONObject appResultJSON = appResultToJson(appResult);
        return appResultJSON.toString();
    }
    /**
     * Convenience form that fills a fresh object.
     */
    public JSONObject appResultToJson(AppResult appResult) {
        JSONObject json = new JSONObject();
        appResultToJson(appResult,json);
        return json;
    }
    /**
     * The status fields always come first; result is added only when the wrapped object has a type
     * handled below, so a null or unhandled result leaves no result key.
     */
    public void appResultToJson(AppResult appResult, JSONObject json) {
        try {
            json.put("_type", "AppResult")
                        .put("isSuccess", appResult.isSuccess())
                        .put("isException", appResult.isException())
                        .put("errorMessage", appResult.getErrorMessage())
                        .put("errorCode", appResult.getErrorCode());

            Object result = appResult.getResult();

            // This check stands apart from the chain below, so after a WalletAccount match the
            // else-if chain is still evaluated.
            if (result instanceof WalletAccount) {
                json.put("result", accountToJSON((WalletAccount)result));
            }
            // From here exactly one branch can match, tried in order; a String is passed through
            // as is.
            if (result instanceof CoinType) {
                json.put("result", coinTypeToJSON((CoinType)result));
            } else if (result instanceof AppTransaction) {
                json.put("result", appTransactionToJSON((AppTransaction)result));
            } else if (result instanceof ShapeShiftTxStatus) {
                json.put("result", exchangeStatusToJSON((ShapeShiftTxStatus)result));
            } else if (result instanceof AppExchangeTransaction) {
                json.put("result", exchangeTransactionToJSON((AppExchangeTransaction)result));
            } else if (result instanceof String) {
                json.put("result", result);
            } else if (result instanceof ShapeShiftMarketInfo) {
                json.put("result", exchangeMarketInfoToJSON((ShapeShiftMarketInfo)result));
            } else if (result instanceof java.util.List) {
                // Only address-book entries, coin accounts and ready-made JSONObjects are copied
                // into the array; any other element is skipped, and an empty list gives an empty
                // array.
                JSONArray jsonArr = new JSONArray();
                List arr = (List)result;
                for (Object obj : arr) {
                    if (obj instanceof AppAddressBook.AppAddress) {
                        jsonArr.put(appAddressToJSON((AppAddressBook.AppAddress) obj));
                    } else if (obj instanceof CoinAccount) {
                        jsonArr.put(coinAccountToJSON((CoinAccount) obj));
                    } else if (obj instanceof JSONObject) {
                        jsonArr.put(obj);
                    }

                }
                json.put("result", jsonArr);
            } else if (result instanceof Sponsors.Sponsor) {
                json.put("result", sponsorToJSON((Sponsors.Sponsor)result));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Tries three ways to open a link outside the embedded page, moving to the next only when the
     * previous one throws.
     */
    protected void openUrlInBrowser(String url) {
        try {
            // getDesktop throws where desktop integration is unsupported, and a malformed URL
            // fails when the URI is built; both fall through to BrowserLauncher, which takes the
            // raw string.
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
            // Second attempt, used only when the Desktop route failed.
            try {
                BrowserLauncher launcher = new BrowserLauncher();
                launcher.openURLinBrowser(url);

            }catch (Exception e1) {
                e1.printStackTrace();

                // Last resort runs xdg-open as an external process; if it also fails the error is
                // only printed and the link is not opened.
                try {
                    // pass the url as a single argument so it is not split on whitespace
                    Runtime.getRuntime().exec(new String[] {"xdg-open", url});
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
