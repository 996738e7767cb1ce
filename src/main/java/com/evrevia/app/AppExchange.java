/*
 * Caches three things for each exchange id: an exchange client, an Exchanger built from that
 * client, and the configuration namespace that stores the id's access token. getShapeShift creates
 * the client on first use and seeds it with the saved token. setAccessToken and removeAccessToken
 * change both the stored token and the cached client, which keeps the two in step. The remaining
 * methods answer per-id questions about sign-in URLs and about whether authentication is needed or
 * present; only the default id requires a token.
 */
package com.evrevia.app;

import com.evrevia.core.exchange.shapeshift.ShapeShift;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftAccessToken;

import java.util.concurrent.ConcurrentHashMap;

public class AppExchange {
    /**
     * Namespace names are built from this pattern with the exchange id lower-cased, so "Foo" and
     * "foo" share stored settings while the in-memory maps keep them apart.
     */
    private static final String CONFIG_EXCHANGE_NAMESPACE = "exchage_%s";

    public static final String ACCESS_TOKEN    = "accessToken";

    private static AppExchange mInstance;

    private ConcurrentHashMap<String, Exchanger> mExchangers;
    private ConcurrentHashMap<String, ShapeShift> mExchanges;
    private ConcurrentHashMap<String, AppConfigNamespace> mConfigs;

    public static AppExchange getInstance() {
        if (mInstance == null) {
            mInstance = new AppExchange();
        }
        return mInstance;
    }

    private AppExchange() {
        mExchangers = new ConcurrentHashMap<>();
        mExchanges = new ConcurrentHashMap<>();
        mConfigs = new ConcurrentHashMap<>();
    }

    /**
     * A null id maps to the default exchange id. The saved token is read only when the client is
     * created, so later changes reach the client only through setAccessToken or removeAccessToken.
     */
    public ShapeShift getShapeShift(String exchangeId) {
        if (exchangeId == null) {
            exchangeId = "shapeshift";
        }
        if (!mExchanges.containsKey(exchangeId)) {
            ShapeShift shapeShift = new ShapeShift(Network.getInstance().getHttpClient(), exchangeId);
            shapeShift.setAccessToken(getConfig(exchangeId).getString(ACCESS_TOKEN));
            mExchanges.put(exchangeId, shapeShift);
        }
        return mExchanges.get(exchangeId);
    }

    /**
     * The map is keyed by the id exactly as given, while the namespace uses the lower-cased id.
     */
    public AppConfigNamespace getConfig(String exchangeId) {
        if (!mConfigs.containsKey(exchangeId)) {
            mConfigs.put(exchangeId, AppConfig.getInstance().getNamespace(String.format(CONFIG_EXCHANGE_NAMESPACE, exchangeId.toLowerCase())));
        }
        return mConfigs.get(exchangeId);
    }

    public String getOAuthUrl(String exchangeId) {
        return getOAuthUrl(exchangeId, null);
    }

    /**
     * Only the default exchange gets a URL: its base can be replaced by a system property, and the
     * redirect falls back to the app's own scheme when none is given. Any other id returns null.
     */
    public String getOAuthUrl(String exchangeId, String redirectUri) {
        if ("shapeshift".equals(exchangeId)) {
            return System.getProperty("evrevia.exchange.oauth.url", "https://auth.shapeshift.io/oauth/authorize") + "?client_id=YOUR_CLIENT_ID&response_type=code&scope=users:read&redirect_uri=" + (redirectUri != null ? redirectUri : "evrevia.shapeshift.auth://token");
        }
        return null;
    }

    public String getOAuthUrlLogout(String exchangeId) {
        if (exchangeId.equals("shapeshift")) {
            return System.getProperty("evrevia.exchange.logout.url", "https://portal.shapeshift.io/logout");
        }
        return null;
    }

    /**
     * Only the default exchange needs a token; isAuthenticated treats every other id as already
     * signed in.
     */
    public boolean isAuthenticationRequired(String exchangeId) {
        if ("shapeshift".equals(exchangeId)) {
            return true;
        }
        return false;
    }

    /**
     * Signed in here only means a token is stored; the token is not checked against the exchange.
     */
    public boolean isAuthenticated(String exchangeId) {
        if ("shapeshift".equals(exchangeId)) {
            return getConfig(exchangeId).getString(ACCESS_TOKEN) != null;
        }
        return true;
    }

    public boolean isAuthenticated(Exchanger exchanger) {
        if ("shapeshift".equals(exchanger.getExchangeId())) {
            return getConfig(exchanger.getExchangeId()).getString(ACCESS_TOKEN) != null;
        }
        return true;
    }

    /**
     * Config is written first, so a client created inside getShapeShift already starts with the
     * new token before it is set again.
     */
    public void setAccessToken(String exchangeId, String accessToken) {
        getConfig(exchangeId).putString(ACCESS_TOKEN, accessToken);
        getShapeShift(exchangeId).setAccessToken(accessToken);
    }

    public void removeAccessToken(String exchangeId) {
        getConfig(exchangeId).remove(ACCESS_TOKEN);
        getShapeShift(exchangeId).setAccessToken(null);
    }

    public String getAccessToken(String exchangeId) {
        return getConfig(exchangeId).getString(ACCESS_TOKEN);
    }

    /**
     * Trades an authorization code for a token through the client. On success the token is saved
     * and pushed to the client; on failure the exception is wrapped in the returned result instead
     * of being thrown.
     */
    public AppResult<ShapeShiftAccessToken> updateAccessTokenFromCode(String exchangeId, String code) {
        try {
            ShapeShiftAccessToken accessToken = getShapeShift(exchangeId).getAccessToken(code);
            if (accessToken == null || accessToken.accessToken == null) {
                return new AppResult<>( new Exception(accessToken.errorMessage));
            }
            setAccessToken(exchangeId, accessToken.accessToken);
            return new AppResult<>(accessToken);
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult<>( e);
        }
    }

    /**
     * Built from the cached client for the same id, so both share one client instance.
     */
    public Exchanger getExchanger(String exchangeId) {
        if (!mExchangers.containsKey(exchangeId)) {
            Exchanger exchanger = new Exchanger(getShapeShift(exchangeId));
            mExchangers.put(exchangeId, exchanger);
        }
        return mExchangers.get(exchangeId);
    }

}
