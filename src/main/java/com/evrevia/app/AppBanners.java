/*
 * Keeps sponsor banner data parsed from a JSON document, cached in the app_banners config
 * namespace together with the time it was fetched. The singleton must be created with initialize
 * before getInstance is used, and its constructor parses any cached JSON. The random-banner and
 * all-banners getters first check whether the cache is older than ten minutes; if so, they queue a
 * download on a single background thread that replaces the parsed data, stores the new JSON and
 * timestamp, and posts an UpdateEvent. The other getters read only the data already parsed.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.sponsor.Sponsors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppBanners
{
    private static final Logger log = LoggerFactory.getLogger(AppBanners.class);
    private static final String CONFIG_APP_BANNERS = "app_banners";
    public static final String CONFIG_SPONSORS_DISABLED = "sponsors_disabled";
    public static final String KEY_JSON = "banners_json";
    public static final String KEY_JSON_TIMESTAMP = "banners_json_timestamp";
    /**
     * 1000 * 60 * 10 = 600000 milliseconds.
     */
    public static final long JSON_VALID_TIME = 1000 * 60 * 10; //10 minutes

    ExecutorService mExecutor;

    {
        // A single worker thread, so downloads run one at a time in submit order; its thread
        // reports uncaught errors to the crash reporter.
        mExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setUncaughtExceptionHandler((t, e) -> CrashReporter.getInstance().logException(new Exception(e)));
            return thread;
        });
    }


    private static AppBanners mInstance;
    private int mVersion;

    private boolean mIsDevelop;
    private final AppConfigNamespace mConfig;

    /**
     * Null until cached or downloaded JSON parses, and null again after clearCache.
     */
    private Sponsors mSponsors;

    /**
     * Only the first call's version and flag take effect; later calls return the existing
     * instance.
     */
    public static synchronized AppBanners initialize(int version, boolean isDevelop) {
        if(mInstance == null){
            mInstance = new AppBanners(version, isDevelop);
        }
        return mInstance;
    }

    /**
     * Throws an Error, rather than returning null, when initialize has not run.
     */
    public static AppBanners getInstance() {
        if(mInstance == null) {
            throw new Error(AppBanners.class.getCanonicalName() + "not initialized!");
        }
        return mInstance;
    }


    private AppBanners(int version,boolean isDevelop)
    {
        mVersion = version;
        mIsDevelop = isDevelop;
        mConfig = AppConfig.getInstance().getNamespace(CONFIG_APP_BANNERS);
        // On a parse failure the timestamp is removed, so needsUpdate reports true and the next
        // banner request downloads fresh data.
        if(mConfig.exists(KEY_JSON)) {
            try {
                mSponsors = Sponsors.parse(mConfig.getString(KEY_JSON),mVersion);
            } catch (Exception e) {
                mConfig.remove(KEY_JSON_TIMESTAMP);
                CrashReporter.getInstance().logException(e);
            }
        }
    }

    private void update()
    {
        // The evrevia.banners.url system property, when set, overrides the URL chosen by the
        // develop flag.
        String url = System.getProperty("evrevia.banners.url", mIsDevelop ? "https://config.wallet.example/sponsors/wallet-v3-develop.json" : "https://config.wallet.example/sponsors/wallet-v3.json");
        log.info("Updating banners from {}", url);

        mExecutor.submit(()-> {

            Network.Data response = Network.getInstance().GET(url,true);
            // A failed response leaves the data and the timestamp unchanged, so the cache stays
            // stale and a later request tries again.
            if(response.success) {
                try {
                    // Parsed before storing, so JSON that fails to parse is not cached and the
                    // timestamp is not refreshed.
                    mSponsors = Sponsors.parse(response.body, mVersion);
                    mConfig.putString(KEY_JSON, response.body);
                    mConfig.putLong(KEY_JSON_TIMESTAMP, System.currentTimeMillis());
                    EventBus.getDefault().post(new UpdateEvent());
                } catch (Exception e) {
                    CrashReporter.getInstance().logException(e);
                }
            }
        });
    }


    private boolean needsUpdate()
    {
        if(mConfig.exists(KEY_JSON_TIMESTAMP)) {
            long timestamp = mConfig.getLong(KEY_JSON_TIMESTAMP);
            // JSON fetched at t=0 is fresh until t=599999 ms and stale from t=600000 ms.
            return timestamp + JSON_VALID_TIME <= System.currentTimeMillis();
        }

        return true;
    }

    private void autoUpdate()
    {
        // Each call made while the cache is stale queues a download, since the timestamp changes
        // only when one succeeds.
        if(needsUpdate())
            update();
    }

    public void disableBanner(String id)
    {
        if(mSponsors != null) {
            mSponsors.disableSponsor(id);
        }
    }

    public Sponsors.Sponsor getRandomBanner(String key)
    {
        autoUpdate();

        if(mSponsors != null) {
            return mSponsors.getRandomSponsor(key);
        }

        return null;
    }

    public HashMap<String,ArrayList<Sponsors.Sponsor>> getAllBanners()
    {
        autoUpdate();

        if(mSponsors != null) {
            return mSponsors.getAllSponsors();
        }

        return null;
    }

    /**
     * Triggers no download, and returns an empty list when nothing is parsed or the placement key
     * is absent.
     */
    public List<Sponsors.Sponsor> getAllBannersForPlacement(String key)
    {
        if(mSponsors != null) {
            HashMap<String, ArrayList<Sponsors.Sponsor>> all = mSponsors.getAllSponsors();
            if(all != null && all.containsKey(key)) {
                return all.get(key);
            }
        }

        return Collections.emptyList();
    }

    public Sponsors.Sponsor getBannerById(String id)
    {
        if(mSponsors != null) {
            return mSponsors.getSponsorById(id);
        }

        return null;
    }

    public void clearDisabledBanners()
    {
        Sponsors.clearDisabledSponsors();
    }

    public void clearCache()
    {
        // Without a timestamp, needsUpdate is true, so the next random or all-banners request
        // downloads again.
        mConfig.remove(KEY_JSON_TIMESTAMP);
        mConfig.remove(KEY_JSON);
        mSponsors = null;
    }

    /**
     * Posted on the default EventBus after downloaded JSON parses and is cached.
     */
    public static class UpdateEvent
    {

    }


}
