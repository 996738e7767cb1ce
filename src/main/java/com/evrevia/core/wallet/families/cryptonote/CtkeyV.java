/*
 * Holds a list of Ctkey and converts it to and from a JSON array, element by element in order.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.util.ArrayList;
import java.util.List;

import mjson.Json;

public class CtkeyV {
    public List<Ctkey> m;

    public Json toJson() {
        Json ja = Json.array();
        for (Ctkey t : m) {
            ja.add(t.toJson());
        }
        return ja;
    }

    public static CtkeyV fromJson(Json jo) {
        CtkeyV c = new CtkeyV();
        return fromJson(jo, c);
    }

    /**
     * Always replaces m with a new list; the input must be a JSON array whose elements
     * Ctkey.fromJson accepts.
     */
    public static CtkeyV fromJson(Json jo, CtkeyV c) {
        c.m = new ArrayList<>();
        for (Json t : jo.asJsonList()) {
            c.m.add(Ctkey.fromJson(t));
        }
        return c;
    }

    public int size() {
        return m.size();
    }
}
