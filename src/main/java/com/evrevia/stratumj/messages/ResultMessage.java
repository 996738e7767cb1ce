package com.evrevia.stratumj.messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a call: {"id", "result"} or {"id", "error"}.
 */
public class ResultMessage extends BaseMessage {

    public ResultMessage(String source) throws JSONException {
        super(source);
    }

    public static ResultMessage fromJson(String json) throws JSONException {
        ResultMessage message = new ResultMessage(json);
        if (!message.isResult()) {
            throw new JSONException("Not a result: " + json);
        }
        return message;
    }

    /** The result: an array as it is, a scalar, object or null wrapped in a one-element array. */
    public JSONArray getResult() {
        // "result": 5 gives [5]; a missing or null result gives [null]; an array is returned as
        // the same instance, so changing it changes the message.
        Object result = opt(RESULT);
        if (result instanceof JSONArray) {
            return (JSONArray) result;
        }
        return new JSONArray().put(result != null ? result : JSONObject.NULL);
    }
}
