/*
 * Parses a user details response: after the base constructor sets isError, a non-error response
 * must hold a user object with email and username strings, or construction throws
 * ShapeShiftException.
 */
package com.evrevia.core.exchange.shapeshift.data;

import org.json.JSONObject;

/**
 * User account details response from ShapeShift API
 */
public final class ShapeShiftUserDetails extends ShapeShiftBase {
    public final String email;
    public final String username;

    public ShapeShiftUserDetails(JSONObject data) throws ShapeShiftException {
        super(data);
        if (!isError) {
            try {
                JSONObject user = data.getJSONObject("user");

                email = user.getString("email");
                username = user.getString("username");
            } catch (Exception e) {
                throw new ShapeShiftException("Could not parse object", e);
            }
        } else {
            // On error both fields stay null.
            email = null;
            username = null;
        }
    }
}
