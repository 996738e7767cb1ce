package com.evrevia.stratumj.messages;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A call {"id", "method", "params"}; without an id it is a notification the server pushes. It is a JSONObject, so
 * it can also go to WebSocketService.request, which sets the id.
 */
public class CallMessage extends BaseMessage {

    public CallMessage(String method, String param) {
        this(method, Collections.singletonList(param));
    }

    /**
     * The raw List goes into the params array element by element, as JSONArray converts each.
     */
    public CallMessage(String method, List params) {
        this(-1, method, params);
    }

    public CallMessage(long id, String method, List params) {
        setId(id);
        put(METHOD, method);
        setParams(params);
    }

    /**
     * Used only by fromJson, which checks that the text is a call.
     */
    private CallMessage(String source) throws JSONException {
        super(source);
    }

    public static CallMessage fromJson(String json) throws JSONException {
        CallMessage message = new CallMessage(json);
        if (!message.isCall()) {
            // A text without "method" is refused here, so getMethod of a parsed call does not
            // throw.
            throw new JSONException("Not a call: " + json);
        }
        return message;
    }

    public String getMethod() {
        return getString(METHOD);
    }

    /** The params; an empty array when there are none. */
    public JSONArray getParams() {
        JSONArray params = optJSONArray(PARAMS);
        // A fresh array when there are none, so adding to it does not change the message.
        return params != null ? params : new JSONArray();
    }

    public void setParam(String param) {
        setParams(Collections.singletonList(param));
    }

    public void setParams(List params) {
        put(PARAMS, new JSONArray(params));
    }
}
