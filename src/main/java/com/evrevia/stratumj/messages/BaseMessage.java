package com.evrevia.stratumj.messages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC message of the stratum (Electrum) protocol: a call, a notification (a call without id) or a result.
 * The "id" is JSON null while the id is negative.
 */
public class BaseMessage extends JSONObject {
    protected static final String ID = "id";
    protected static final String METHOD = "method";
    protected static final String PARAMS = "params";
    protected static final String RESULT = "result";
    protected static final String ERROR = "error";

    public BaseMessage() {
        // A new message carries "id": null, so the key is always present.
        setId(-1);
    }

    public BaseMessage(String source) throws JSONException {
        super(source);
    }

    /** The id, or -1 when there is none. */
    public long getId() {
        // Also -1 for "id": null.
        return optLong(ID, -1);
    }

    public void setId(long id) {
        put(ID, id < 0 ? JSONObject.NULL : id);
    }

    public boolean isResult() {
        // Only the keys count: "result": null is still a result.
        return has(RESULT) || has(ERROR);
    }

    public boolean isCall() {
        return has(METHOD);
    }

    public boolean errorOccured() {
        // "error": null, as it may come next to a result, is no error.
        return has(ERROR) && !isNull(ERROR);
    }

    /** The error's message ({"code","message"} as Electrum sends it, or any other value as text); null if none. */
    public String getError() {
        if (!errorOccured()) {
            return null;
        }
        Object error = get(ERROR);
        // {"code":1,"message":"x"} gives "x"; an object without "message" gives its own JSON text.
        return error instanceof JSONObject ? ((JSONObject) error).optString("message", error.toString())
                : error.toString();
    }
}
