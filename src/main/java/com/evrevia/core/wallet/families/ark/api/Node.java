/*
 * Reads node-level information from a remote HTTP API through fixed GET paths under node/. Each
 * response comes back as raw text, and IO failures pass on as IOException.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

import java.io.IOException;

public class Node {

    Client client;

    public Node(Client client) {
        this.client = client;
    }

    public String status() throws IOException {
        return client.get("node/status");
    }

    public String syncing() throws IOException {
        return client.get("node/syncing");
    }

    public String configuration() throws IOException {
        return client.get("node/configuration");
    }

    public String fees() throws IOException {
        return client.get("node/fees");
    }
}
