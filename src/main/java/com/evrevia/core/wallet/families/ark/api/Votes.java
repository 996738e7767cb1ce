/*
 * Lists votes, or fetches one vote by id, through GET requests on the shared Client, returning the
 * raw response text.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

import java.io.IOException;

public class Votes {

    Client client;

    public Votes(Client client) {
        this.client = client;
    }

    public String all() throws IOException {
        return client.get("votes");
    }

    public String show(final String id) throws IOException {
        return client.get("votes/" + id);
    }
}
