/*
 * Wraps the block endpoints of a remote HTTP API. Each call turns into a relative path on the
 * shared Client and returns the raw response text, and IO failures propagate as IOException.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

import java.io.IOException;
import java.util.Map;

public class Blocks {

    Client client;

    public Blocks(Client client) {
        this.client = client;
    }

    public String all() throws IOException {
        return client.get("blocks");
    }

    public String show(final String id) throws IOException {
        return client.get("blocks/" + id);
    }

    public String transactions(final String id) throws IOException {
        return client.get("blocks/" + id + "/transactions");
    }

    /**
     * Search is the only call here sent through client.post, which gets the parameter map
     * unchanged.
     */
    public String search(final Map<String, Object> parameters) throws IOException {
        return client.post("blocks/search", parameters);
    }
}
