/*
 * Posts transactions to the API's transactions endpoint, wrapped in a JSON object under the key
 * transactions, and returns the reply body unparsed.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;

public class Transactions {

    Client client;

    public Transactions(Client client) {
        this.client = client;
    }

    public String create(final JSONArray transactions) throws IOException {
        return client.post("transactions", Collections.singletonMap("transactions", transactions));
    }
}
