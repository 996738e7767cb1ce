/*
 * Lists peers, or fetches one peer by the given ip, through GET requests on the shared Client,
 * returning the raw response text.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

import java.io.IOException;

public class Peers {

    Client client;

    public Peers(Client client) {
        this.client = client;
    }

    public String all() throws IOException {
        return client.get("peers");
    }

    public String show(final String ip) throws IOException {
        return client.get("peers/" + ip);
    }
}
