/*
 * Carries an exchange id and the OAuth code returned for it; OAuthWindow builds one and posts it
 * on the default EventBus.
 */
package com.evrevia.desktop.events;

public class AppExchangeAuth {
    public String exchangeId;
    public String code;

    public AppExchangeAuth(String exchangeId, String code) {
        this.exchangeId = exchangeId;
        this.code = code;
    }
}
