/*
 * Groups one wrapper per resource area, so callers reach each remote section through one object.
 * All seven wrappers share the Client passed to the constructor.
 */
package com.evrevia.core.wallet.families.ark.api;

import com.evrevia.core.wallet.families.ark.http.Client;

public class Api {
    public Blocks blocks;
    public Delegates delegates;
    public Node node;
    public Peers peers;
    public Transactions transactions;
    public Votes votes;
    public Wallets wallets;

    public Api(Client client) {
        blocks = new Blocks(client);
        delegates = new Delegates(client);
        node = new Node(client);
        peers = new Peers(client);
        transactions = new Transactions(client);
        votes = new Votes(client);
        wallets = new Wallets(client);

    }
}
