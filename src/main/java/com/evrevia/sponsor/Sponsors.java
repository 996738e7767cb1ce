package com.evrevia.sponsor;

import com.evrevia.app.AppBanners;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppConfigNamespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * The banners (sponsors, promotions, token sales) of each placement of the UI, from the banner JSON:
 * <pre>
 * { "&lt;placement&gt;": [ { "id", "primary", "secondary", "image", "colorFg", "colorBg", "isSponsor", "isPromotion",
 *     "weight", "countdown", "countdownTitle", "tokenSale": {"name", "email"}, "minVersion", "maxVersion" }, ... ] }
 * </pre>
 * Only "id" is required; a banner whose minVersion/maxVersion leave out the client version is dropped. Banners the
 * user closed stay disabled (ids kept in the {@link AppBanners#CONFIG_SPONSORS_DISABLED} config namespace) until
 * {@link #clearDisabledSponsors()}.
 */
public class Sponsors {

    /**
     * Placement to its banners in JSON order, only those of the client version; filled once by
     * parse.
     */
    private final HashMap<String, ArrayList<Sponsor>> mSponsors = new HashMap<>();

    private Sponsors() {
    }

    /**
     * Any malformed part fails the whole parse with JSONException: a placement that is not an
     * array, an entry that is not an object, a banner without "id", or a token sale without
     * "name".
     */
    public static Sponsors parse(String json, int version) throws JSONException {
        Sponsors sponsors = new Sponsors();
        JSONObject placements = new JSONObject(json);
        Iterator<String> keys = placements.keys();
        while (keys.hasNext()) {
            String placement = keys.next();
            JSONArray array = placements.getJSONArray(placement);
            ArrayList<Sponsor> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject sponsor = array.getJSONObject(i);
                // A missing bound leaves that side open, so with neither every version passes;
                // both bounds are inclusive, so minVersion 5 and maxVersion 5 keep only version 5.
                if (version >= sponsor.optInt("minVersion", Integer.MIN_VALUE)
                        && version <= sponsor.optInt("maxVersion", Integer.MAX_VALUE)) {
                    list.add(new Sponsor(sponsor));
                }
            }
            // A placement whose banners are all dropped still gets an empty list; getRandomSponsor
            // then returns null for it.
            sponsors.mSponsors.put(placement, list);
        }
        return sponsors;
    }

    private static AppConfigNamespace disabledSponsors() {
        return AppConfig.getInstance().getNamespace(AppBanners.CONFIG_SPONSORS_DISABLED);
    }

    public static void clearDisabledSponsors() {
        disabledSponsors().removeAll();
    }

    /**
     * Disables the id in every placement that has a banner with it; getRandomSponsor checks only
     * that the key exists, not the stored value.
     */
    public void disableSponsor(String id) {
        disabledSponsors().putBoolean(id, true);
    }

    /** A banner of the placement that is not disabled, picked at random in proportion to its weight; or null. */
    @Nullable
    public Sponsor getRandomSponsor(String placement) {
        List<Sponsor> sponsors = mSponsors.get(placement);
        if (sponsors == null) {
            return null;
        }
        AppConfigNamespace disabled = disabledSponsors();
        List<Sponsor> candidates = new ArrayList<>();
        long totalWeight = 0;
        for (Sponsor sponsor : sponsors) {
            // A weight of 0 or less never wins a draw, but the banner still shows in
            // getAllSponsors and getSponsorById.
            if (sponsor.weight > 0 && !disabled.exists(sponsor.id)) {
                candidates.add(sponsor);
                totalWeight += sponsor.weight;
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // totalWeight is positive here, as there is at least one candidate and each weighs at
        // least 1. Example: weights 1 and 3 make 4; pick 0 returns the first, 1 to 3 the second.
        long pick = ThreadLocalRandom.current().nextLong(totalWeight);
        for (Sponsor sponsor : candidates) {
            pick -= sponsor.weight;
            if (pick < 0) {
                return sponsor;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /** Every banner of the client version, disabled or not, by placement. */
    public HashMap<String, ArrayList<Sponsor>> getAllSponsors() {
        // The map itself is returned, so the caller's changes show in later draws and lookups.
        return mSponsors;
    }

    @Nullable
    public Sponsor getSponsorById(String id) {
        // When an id is in several placements, which banner is returned follows the HashMap's
        // order.
        for (List<Sponsor> sponsors : mSponsors.values()) {
            for (Sponsor sponsor : sponsors) {
                if (sponsor.id.equals(id)) {
                    return sponsor;
                }
            }
        }
        return null;
    }

    public static class Sponsor {
        public final String id;
        public final String primary;
        public final String secondary;
        public final String image;
        @Nullable public final TokenSale tokenSale;
        public final String colorFg;
        public final String colorBg;
        public final boolean isSponsor;
        public final boolean isPromotion;
        public final int weight;
        /** When the countdown ends (0: no countdown). */
        public final long countdown;
        public final String countdownTitle;

        Sponsor(JSONObject json) throws JSONException {
            id = json.getString("id");
            // An absent key or JSON null gives null, here and in the other optString fields.
            primary = json.optString("primary", null);
            secondary = json.optString("secondary", null);
            image = json.optString("image", null);
            JSONObject sale = json.optJSONObject("tokenSale");
            tokenSale = sale != null ? new TokenSale(sale.getString("name"), sale.optBoolean("email")) : null;
            colorFg = json.optString("colorFg", null);
            colorBg = json.optString("colorBg", null);
            isSponsor = json.optBoolean("isSponsor");
            isPromotion = json.optBoolean("isPromotion");
            // Without "weight" a banner weighs 1, as much as any other unweighted one.
            weight = json.optInt("weight", 1);
            countdown = json.optLong("countdown");
            countdownTitle = json.optString("countdownTitle", null);
        }
    }

    /** A token sale: its name is the sale's path on the token sale proxy; email sales need only an email address. */
    public static class TokenSale implements JSONString {
        public final String name;
        public final boolean email;

        TokenSale(String name, boolean email) {
            this.name = name;
            this.email = email;
        }

        /** How the UI receives it (EvreviaBridge.sponsorToJSON puts the object itself). */
        @Override
        public String toJSONString() {
            return new JSONObject().put("name", name).put("email", email).toString();
        }
    }
}
