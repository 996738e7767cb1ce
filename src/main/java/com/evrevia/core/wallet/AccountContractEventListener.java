/*
 * Callback that receives contract event data as a JSON object.
 */
package com.evrevia.core.wallet;

import org.json.JSONObject;

public interface AccountContractEventListener {
    void onEvent(JSONObject eventData);
}
