/*
 * Talks to one exchange over HTTP. Each method builds a URL under the base address plus the
 * exchange id, sends a GET or a JSON POST through call, and wraps the JSON reply in a reply class
 * from the data package. call adds the token last given to setAccessToken to every request, so
 * that token is state shared by all calls. getCoins and getMarketInfo turn an error reply into a
 * ShapeShiftException, while the other methods hand the parsed reply back. The pair in a shift
 * request runs from the refund address's type to the withdrawal address's type.
 */
package com.evrevia.core.exchange.shapeshift;

import com.evrevia.app.AppExchangeTransaction;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftAccessToken;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftAmountTx;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftCoins;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftException;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftMarketInfo;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftNormalTx;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftTxStatus;
import com.evrevia.core.network.OkHttpConnection;
import com.evrevia.core.wallet.AbstractAddress;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of one exchange ("shapeshift", "changelly", "coinswitch") at {@code <exchange url>/<exchange id>/}:
 * GET getcoins, GET marketinfo/{pair}?amount=, POST shift, POST sendamount, GET txStat/{deposit}?orderId=,
 * POST oauth/token. Replies are JSON objects; {"error": …} is an error reply, and an HTTP error an IOException.
 * Pairs are "from_to" of lower-case symbols, e.g. "btc_eth".
 */
public class ShapeShift extends OkHttpConnection {
    /** Overridden by the system property evrevia.exchange.url. */
    private static final String EXCHANGE_URL = "https://exchange.wallet-provider.example/";

    private final String mExchangeId;
    private final HttpUrl mUrl;
    /**
     * This is the only mutable field; call reads it on each request.
     */
    private String mAccessToken;

    public ShapeShift(OkHttpClient httpClient, String exchangeId) {
        super(httpClient);
        mExchangeId = exchangeId;
        // The base URL may come from a system property, and the exchange id is added as one
        // encoded path segment, so a base followed by changelly gives <base>/changelly.
        // HttpUrl.get throws IllegalArgumentException on a malformed base.
        mUrl = HttpUrl.get(System.getProperty("evrevia.exchange.url", EXCHANGE_URL)).newBuilder()
                .addPathSegment(exchangeId).build();
    }

    public String getExchange() {
        return mExchangeId;
    }

    /** Sent as a bearer token with every request when not null. */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public static String getPair(CoinType from, CoinType to) {
        // Locale.US keeps lower-casing independent of the device locale; for example, BTC and ETH
        // give btc_eth.
        return from.getSymbol().toLowerCase(Locale.US) + "_" + to.getSymbol().toLowerCase(Locale.US);
    }

    public ShapeShiftCoins getCoins() throws ShapeShiftException, IOException {
        ShapeShiftCoins coins = new ShapeShiftCoins(call(get(url("getcoins"))));
        if (coins.isError) {
            throw new ShapeShiftException(coins.errorMessage);
        }
        return coins;
    }

    /** @param amount the deposit, a plain decimal */
    public ShapeShiftMarketInfo getMarketInfo(String pair, String amount) throws ShapeShiftException, IOException {
        // For pair btc_eth and amount 0.5, this requests
        // <base>/<id>/marketinfo/btc_eth?amount=0.5, with the pair encoded as a single segment.
        HttpUrl url = url("marketinfo").newBuilder().addPathSegment(pair).addQueryParameter("amount", amount).build();
        ShapeShiftMarketInfo info = new ShapeShiftMarketInfo(call(get(url)));
        if (info.isError) {
            throw new ShapeShiftException(info.errorMessage);
        }
        return info;
    }

    /** An exchange of a deposit of amount at the market rate (the rate of rateId, if any). */
    public ShapeShiftNormalTx exchange(AbstractAddress withdrawal, AbstractAddress refund, Value amount,
                                       String rateId, String offerId, AbstractAddress airdrop)
            throws ShapeShiftException, IOException {
        JSONObject request = shiftRequest(withdrawal, refund, amount, rateId, offerId, airdrop);
        // The deposit is made in the refund address's coin, so the reply's deposit address is read
        // as that type.
        return new ShapeShiftNormalTx(call(post(url("shift"), request)), refund.getCoinType());
    }

    /** An exchange for a withdrawal of amount. */
    public ShapeShiftAmountTx exchangeForAmount(Value amount, AbstractAddress withdrawal, AbstractAddress refund,
                                                AbstractAddress airdrop, String rateId, String offerId)
            throws ShapeShiftException, IOException {
        // This sends the same body as exchange, but to sendamount; the parameter order differs
        // from exchange, yet both map onto the same fields through shiftRequest.
        JSONObject request = shiftRequest(withdrawal, refund, amount, rateId, offerId, airdrop);
        return new ShapeShiftAmountTx(call(post(url("sendamount"), request)), refund.getCoinType());
    }

    public ShapeShiftTxStatus getTxStatus(AppExchangeTransaction exchangeTransaction) throws ShapeShiftException, IOException {
        // The deposit address identifies the exchange being tracked. orderId is added to the query
        // only when known, and it is also handed to the reply, which keeps it when the reply names
        // none.
        HttpUrl.Builder url = url("txStat").newBuilder().addPathSegment(exchangeTransaction.depositAddress.toString());
        if (exchangeTransaction.orderId != null) {
            url.addQueryParameter("orderId", exchangeTransaction.orderId);
        }
        return new ShapeShiftTxStatus(call(get(url.build())), exchangeTransaction.depositAddress.getCoinType(),
                exchangeTransaction.orderId);
    }

    /** Trades an OAuth authorization code for an access token. */
    public ShapeShiftAccessToken getAccessToken(String code) throws ShapeShiftException, IOException {
        JSONObject request = new JSONObject().put("code", code).put("grant_type", "authorization_code");
        // This goes through call, so an access token that is already set is sent with this request
        // too.
        return new ShapeShiftAccessToken(call(post(url("oauth/token"), request)));
    }

    private JSONObject shiftRequest(AbstractAddress withdrawal, AbstractAddress refund, Value amount,
                                    String rateId, String offerId, AbstractAddress airdrop) {
        // put(key, null) leaves the key out
        return new JSONObject()
                .put("withdrawal", withdrawal.toString())
                .put("pair", getPair(refund.getCoinType(), withdrawal.getCoinType()))
                .put("returnAddress", refund.toString())
                .put("amount", amount.toPlainString())
                .put("rateId", rateId)
                .put("offerId", offerId)
                .put("airdropAddress", airdrop != null ? airdrop.toString() : null);
    }

    private HttpUrl url(String path) {
        // addPathSegments splits on slashes, so oauth/token becomes two segments, unlike the
        // single segments added by addPathSegment elsewhere.
        return mUrl.newBuilder().addPathSegments(path).build();
    }

    private static Request.Builder get(HttpUrl url) {
        return new Request.Builder().url(url);
    }

    private static Request.Builder post(HttpUrl url, JSONObject body) {
        return new Request.Builder().url(url).post(RequestBody.create(MEDIA_TYPE_JSON, body.toString()));
    }

    private JSONObject call(Request.Builder request) throws ShapeShiftException, IOException {
        if (mAccessToken != null) {
            // The header comes from the field's value at call time, so a token set later applies
            // only to requests made after that.
            request.header("Authorization", "Bearer " + mAccessToken);
        }
        try {
            return makeApiCall(request.build());
        } catch (JSONException e) {
            throw new ShapeShiftException("Could not parse the reply", e);
        }
    }
}
