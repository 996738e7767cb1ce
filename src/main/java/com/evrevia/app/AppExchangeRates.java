/*
 * Keeps exchange rates in one lazily created instance, in two sets. Crypto rates give the price of
 * one coin in the chosen exchange currency, keyed by coin symbol. Local rates give the price of
 * one BTC in many fiat currencies. Both sets are saved as raw JSON in an app config namespace and
 * reloaded by the constructor. updateRatesCrypto and updateRatesLocal fetch new JSON, save the
 * body, install the parsed object and post an AppExchangeRateEvent. Local rates are parsed right
 * away. A crypto rate is parsed only when getRate first asks for that coin, then cached until the
 * JSON or the currency code changes.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.FiatValue;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ValueType;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.util.ExchangeRateBase;
import com.evrevia.events.AppExchangeRateEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AppExchangeRates {

    private static AppExchangeRates mInstance = null;

    public static AppExchangeRates getInstance() {
        if (mInstance == null) {
            mInstance = new AppExchangeRates();
        }

        return mInstance;
    }

    private static final String CONFIG_EXCHANGE_RATES_NAMESPACE = "exchange_rates";

    public static final String RATES_CRYPTO_JSON = "ratesCryptoJson";
    public static final String RATES_LOCAL_JSON  = "ratesLocalJson";
    public static final String CURRENCY_CODE = "currencyCode";

    public static final String DEFAULT_CURRENCY_CODE = "USD";

    /**
     * Namespace that holds both raw JSON strings and the chosen currency code, so all three
     * survive restarts.
     */
    private final AppConfigNamespace mConfig;
    /**
     * Last accepted JSON for each set; null until a fetch succeeds or a saved copy parses.
     */
    private JSONObject mRatesCryptoJson = null;
    private JSONObject mRatesLocalJson = null;

    /**
     * Cache keyed by ValueType id and filled one coin at a time by getRate from mRatesCryptoJson;
     * it is emptied whenever that JSON or the currency code changes.
     */
    private HashMap<String, ExchangeRate> mRatesCrypto = new HashMap<>();
    /**
     * Fully parsed local rates keyed by fiat symbol; insertion order is kept, so
     * getExchangeRatesLocal lists them in the order they were parsed.
     */
    private LinkedHashMap<String, ExchangeRate> mRatesLocal = new LinkedHashMap<>();

    private AppExchangeRates() {

        mConfig = AppConfig.getInstance().getNamespace(CONFIG_EXCHANGE_RATES_NAMESPACE);

        // Restores the last saved rates so callers have values before any fetch; a malformed saved
        // string is only printed and leaves that set empty.
        String ratesCryptoString = mConfig.getString(RATES_CRYPTO_JSON, null);

        if (ratesCryptoString != null) {
            try {
                setRatesCrypto(new JSONObject(ratesCryptoString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String ratesLocalString = mConfig.getString(RATES_LOCAL_JSON, null);

        if (ratesLocalString != null) {
            try {
                // Local rates are always priced per BTC, the same coin updateRatesLocal requests.
                setRatesLocal(new JSONObject(ratesLocalString), "BTC");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setRatesCrypto(JSONObject ratesCryptoJson) {
        // Removing "extras" keeps it from being read as a currency or coin symbol.
        ratesCryptoJson.remove("extras");
        mRatesCryptoJson = ratesCryptoJson;
        // Clearing forces getRate to rebuild entries from the new JSON instead of serving rates
        // parsed from the old one.
        mRatesCrypto.clear();
        EventBus.getDefault().post(new AppExchangeRateEvent());
    }

    /**
     * Builds "one coin of valueType = fxRateString in the current exchange currency" and caches
     * it; e.g. "2.5" with USD gives 1 coin = 2.5 USD. Unsupported coin types return null quietly
     * and other errors are reported, so nothing is cached and the next getRate tries again.
     */
    private ExchangeRate addCryptoRateToCache(ValueType valueType, String fxRateString) {

        try
        {
            String symbol = valueType.getSymbol();

            Value rateCoin = valueType.oneCoin();
            Value rateLocal = FiatValue.parse(getExchangeCurrencyCode(), fxRateString);

            ExchangeRateBase rate = new ExchangeRateBase(rateCoin, rateLocal);
            ExchangeRate exchangeRate = new ExchangeRate(rate, symbol);

            mRatesCrypto.put(valueType.getId(), exchangeRate);

            return exchangeRate;

        } catch (UnsupportedCoinTypeException e)
        {
            // Do nothing
        } catch (Exception e)
        {
            CrashReporter.getInstance().logException(e);
        }

        return null;
    }



    /**
     * Treats every key as a fiat symbol and its value as the price of one coinSymbol coin; e.g.
     * {"EUR":"30000"} with BTC gives 1 BTC = 30000 EUR. An entry that fails to parse is reported
     * and skipped while the rest are kept, and the event is posted even if the coin type lookup
     * fails.
     */
    private void setRatesLocal(JSONObject ratesLocalJson, final String coinSymbol) {
        ratesLocalJson.remove("extras");
        mRatesLocalJson = ratesLocalJson;
        mRatesLocal.clear();

        try {
            CoinType type = CoinID.typeFromSymbol(coinSymbol);
            Iterator<String> it = ratesLocalJson.keys();

            while (it.hasNext()) {
                String symbol = it.next();
                String fxRateString = ratesLocalJson.optString(symbol, null);

                // A JSON null value comes back as null and is skipped; a numeric value comes back
                // as its text.
                if (fxRateString == null) continue;

                try {
                    Value rateCoin = type.oneCoin();
                    Value rateLocal = FiatValue.parse(symbol, fxRateString);

                    ExchangeRateBase rate = new ExchangeRateBase(rateCoin, rateLocal);
                    mRatesLocal.put(symbol, new ExchangeRate(rate, symbol));

                } catch (Exception e) {
                    CrashReporter.getInstance().logException(e);
                }
            }

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }

        EventBus.getDefault().post(new AppExchangeRateEvent());
    }

    /**
     * Crypto rates are priced in the old currency, so a different or null code drops both the JSON
     * and the cache, and getRate returns null until updateRatesCrypto runs again; the same code
     * keeps them.
     */
    public void setExchangeCurrencyCode(String currencyCode) {
        if (currencyCode == null || !currencyCode.equals(getExchangeCurrencyCode())) {
            mRatesCryptoJson = null;
            mRatesCrypto.clear();
        }
        mConfig.putString(CURRENCY_CODE, currencyCode);
    }

    public String getExchangeCurrencyCode() {
        // Falls back to USD when no code has been saved.
        return mConfig.getString(CURRENCY_CODE, DEFAULT_CURRENCY_CODE);
    }

    public JSONObject getRatesCrypto() {
        return mRatesCryptoJson;
    }

    public JSONObject getRatesLocal() {
        return mRatesLocalJson;
    }

    /**
     * Appends the current currency code to a base URL that a system property can override. On
     * success the raw body is saved before the parsed JSON is installed. A non-success response
     * yields AppResult(false) and a thrown error yields a result carrying the exception.
     */
    public AppResult<JSONObject> updateRatesCrypto() {
        try {
            String localCurrencyCode = getExchangeCurrencyCode();
            Network.Data response = Network.getInstance().GET(System.getProperty("evrevia.rates.crypto.url", "https://ticker.rates.example/simple/to-crypto/") + localCurrencyCode);

            if (response.success) {
                mConfig.putString(RATES_CRYPTO_JSON, response.body);
                setRatesCrypto(response.json);
                return new AppResult<>(response.json);
            }
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return new AppResult<>(e);
        }

        return new AppResult<>(false);
    }

    /**
     * Same flow as updateRatesCrypto, but always requests rates for BTC.
     */
    public AppResult<JSONObject> updateRatesLocal() {
        try {
            String coinSymbol = "BTC";
            Network.Data response = Network.getInstance().GET(System.getProperty("evrevia.rates.local.url", "https://ticker.rates.example/simple/to-local/") + coinSymbol);

            if (response.success) {
                mConfig.putString(RATES_LOCAL_JSON, response.body);
                setRatesLocal(response.json, coinSymbol);

                return new AppResult<>(response.json);
            }
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return new AppResult<>(e);
        }

        return new AppResult<>(false);
    }

    /**
     * Serves the cached rate if present, otherwise builds it from the JSON on first request;
     * returns null while no JSON is loaded or when the coin's symbol is absent.
     */
    public ExchangeRate getRate(ValueType valueType) {

        if (mRatesCrypto.containsKey(valueType.getId()))
            return mRatesCrypto.get(valueType.getId());

        try {
            if (mRatesCryptoJson == null) return null;
            String symbol = valueType.getSymbol();
            String fxRateString = mRatesCryptoJson.optString(symbol, null);
            if (fxRateString == null) return null;
            return addCryptoRateToCache(valueType, fxRateString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<ExchangeRate> getExchangeRatesLocal() {
        Collection<ExchangeRate> exchangeRateCollection = mRatesLocal.values();
        // A new list is returned, so callers can change it without touching the map.
        return new ArrayList<>(exchangeRateCollection);
    }

    /**
     * Pairs a rate with the code it is labelled by: the coin symbol for crypto rates, the fiat
     * symbol for local rates. toString returns that code.
     */
    public static class ExchangeRate implements Serializable {
        @Nonnull public final ExchangeRateBase rate;
        public final String currencyCodeId;

        public ExchangeRate(@Nonnull ExchangeRateBase rate, String currencyCodeId) {
            this.rate = rate;
            this.currencyCodeId = currencyCodeId;
        }
        @Override
        public String toString() {
            return currencyCodeId;
        }
    }
}
