/*
 * Serializes a list of CtkeyV rows as a JSON array of arrays, in list order.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.util.List;

import mjson.Json;

public class CtkeyM {
    public List<CtkeyV> m;

    public Json toJson() {
        Json ja = Json.array();
        for (CtkeyV t : m) {
            ja.add(t.toJson());
        }
        return ja;
    }
}
