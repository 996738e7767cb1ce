/*
 * Wraps the delegate endpoints of a remote HTTP API. Each method appends the given id, plus an
 * optional sub-resource, to the delegates path, issues a GET through the shared Client and returns
 * the raw response string.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

import java.io.IOException;

public class Delegates {

    Client client;

    public Delegates(Client client) {
        this.client = client;
    }

    public String all() throws IOException {
        return client.get("delegates");
    }

    public String show(final String id) throws IOException {
        return client.get("delegates/" + id);
    }

    public String blocks(final String id) throws IOException {
        return client.get("delegates/" + id + "/blocks");
    }

    public String voters(final String id) throws IOException {
        return client.get("delegates/" + id + "/voters");
    }
}
