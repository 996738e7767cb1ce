// Stands in for the Binance DEX Java SDK's client factory (binance-chain-java-sdk): only the REST client.
package com.binance.dex.api.client;

public class BinanceDexApiClientFactory {
    private BinanceDexApiClientFactory() {
    }

    public static BinanceDexApiClientFactory newInstance() {
        return new BinanceDexApiClientFactory();
    }

    public BinanceDexApiRestClient newRestClient(String baseUrl) {
        return new BinanceDexApiRestClient(baseUrl);
    }
}
