/*
 * Parses an access token response after the base constructor sets isError; a non-error response
 * without an access_token string fails with ShapeShiftException.
 */
package com.evrevia.core.exchange.shapeshift.data;

import org.json.JSONObject;

/**
 * Access Token response from ShapeShift API
 */
public final class ShapeShiftAccessToken extends ShapeShiftBase {
    public final String accessToken;

    public ShapeShiftAccessToken(JSONObject data) throws ShapeShiftException {
        super(data);
        if (!isError) {
            try {
                accessToken = data.getString("access_token");
            } catch (Exception e) {
                throw new ShapeShiftException("Could not parse object", e);
            }
        } else {
            // Error responses carry no token, so callers check isError first.
            accessToken = null;
        }
    }
}
