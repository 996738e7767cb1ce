/*
 * Requests a deposit address for a token sale from a remote HTTP service. getDepositInfo builds a
 * JSON body from the refund address, the optional receive address and the optional email. It POSTs
 * that body through the inherited makeApiCall and turns the reply's coin id and deposit address
 * into a SaleDeposit.
 */
package com.evrevia.sponsor;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.network.OkHttpConnection;
import com.evrevia.core.wallet.AbstractAddress;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenSaleProxy extends OkHttpConnection {
    /**
     * Read once at class load and overridable by system property; the %s is filled with the sale
     * name.
     */
    private static final String TOKEN_SALE_PROXY_URL = System.getProperty("evrevia.tokensale.url", "https://sales.wallet-provider.example/%s/addresses");

    public TokenSaleProxy(OkHttpClient httpClient) {
        super(httpClient);
    }

    public TokenSaleProxy() {
    }

    /**
     * refundAddress is dereferenced without a check, so it must not be null; if receiveAddress and
     * email are null, receive_coin is sent empty.
     */
    public SaleDeposit getDepositInfo(Sponsors.TokenSale sale, AbstractAddress receiveAddress, AbstractAddress refundAddress, @Nullable String email) throws IOException, TokenSaleException {
        JSONObject requestJson = new JSONObject();
        try {
            JSONObject send_coin = new JSONObject();
            send_coin.put("id", refundAddress.getCoinType().getId());
            send_coin.put("refund_address", refundAddress.toString());
            requestJson.put("send_coin", send_coin);

            JSONObject receive_coin = new JSONObject();
            if (receiveAddress != null) {
                receive_coin.put("id", receiveAddress.getCoinType().getId());
                receive_coin.put("address", receiveAddress.toString());
            }
            if (email != null) {
                receive_coin.put("email", email);
            }
            requestJson.put("receive_coin", receive_coin);
        } catch (JSONException e) {
            throw new TokenSaleException("Could not create a JSON request", e);
        }

        // With the default pattern, a sale named abc posts to the path /abc/addresses.
        String apiUrl = String.format(TOKEN_SALE_PROXY_URL, sale.name);
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, requestJson.toString());
        Request request = new Request.Builder()
                .url(apiUrl)
                .post(requestBody)
                .build();

        try {
            JSONObject reply = makeApiCall(request);
            CoinType type = CoinID.typeFromId(reply.getString("id"));
            AbstractAddress depositAddress = type.newAddress(reply.getString("deposit_address"));
            // extraData is null when the reply has no data field.
            return new SaleDeposit(depositAddress, reply.optString("data", null));
        } catch (Exception e) {
            throw new TokenSaleException("Could not parse reply", e);
        }
    }

    /**
     * Pairs the deposit address with optional extra data; only this package can construct it.
     */
    public static class SaleDeposit {
        public final AbstractAddress address;
        @Nullable
        public final String extraData;

        SaleDeposit(AbstractAddress address, @Nullable String extraData) {
            this.address = address;
            this.extraData = extraData;
        }
    }
}
