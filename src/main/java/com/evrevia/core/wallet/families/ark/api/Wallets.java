/*
 * Fetches one wallet (wallets/{id}) or its transactions (wallets/{id}/transactions, with the map
 * sent as query parameters) through a Client, returning the raw reply body.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

import java.io.IOException;
import java.util.Map;

public class Wallets {

    Client client;

    public Wallets(Client client) {
        this.client = client;
    }

    public String show(final String id) throws IOException {
        return client.get("wallets/" + id);
    }

    public String transactions(final String id, final Map<String, Object> parameters) throws IOException {
        return client.get("wallets/" + id + "/transactions", parameters);
    }
}
