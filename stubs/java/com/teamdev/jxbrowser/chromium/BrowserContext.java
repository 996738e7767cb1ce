// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.BrowserContext): the one context that every Browser
// shares (JxBrowser's default context), with its protocol, network and spell checker services.
package com.teamdev.jxbrowser.chromium;

public class BrowserContext {
    static final BrowserContext DEFAULT = new BrowserContext();

    private final ProtocolService mProtocolService = new ProtocolService();
    private final NetworkService mNetworkService = new NetworkService();
    private final SpellCheckerService mSpellCheckerService = new SpellCheckerService();

    private BrowserContext() {
    }

    public ProtocolService getProtocolService() {
        return mProtocolService;
    }

    public NetworkService getNetworkService() {
        return mNetworkService;
    }

    public SpellCheckerService getSpellCheckerService() {
        return mSpellCheckerService;
    }
}
