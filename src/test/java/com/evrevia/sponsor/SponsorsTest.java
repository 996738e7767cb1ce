/*
 * Checks that Sponsors.parse keeps only the banners whose minVersion and maxVersion admit the
 * given client version, and that getRandomSponsor draws among a placement's banners while skipping
 * weightless and disabled ones. The disabled ids are static state that outlives any Sponsors
 * object, so the class initializes the core database once and every test starts from an empty set.
 */
package com.evrevia.sponsor;

import com.evrevia.app.AppConfig;
import com.evrevia.core.database.CoreDatabase;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SponsorsTest {
    /**
     * Under version 22, "new" (minVersion 23) and "old" (maxVersion 21) drop out, leaving "a" and
     * the weight-0 "b" in home and only "c" in send.
     */
    private static final String JSON = "{"
            + "\"home\": [{\"id\": \"a\", \"weight\": 5}, {\"id\": \"b\", \"weight\": 0},"
            + "          {\"id\": \"new\", \"minVersion\": 23}, {\"id\": \"old\", \"maxVersion\": 21}],"
            + "\"send\": [{\"id\": \"c\", \"tokenSale\": {\"name\": \"sale\", \"email\": true}}]}";

    /** Disabled ids are kept in the app config. */
    @BeforeClass
    public static void initDatabase() throws Exception {
        // A directory that is already set is kept, so the temporary one is used only when none
        // exists.
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("sponsors-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    @Before
    public void clearDisabled() {
        Sponsors.clearDisabledSponsors();
    }

    @Test
    public void parseKeepsTheBannersOfTheClientVersion() {
        Sponsors sponsors = Sponsors.parse(JSON, 22);
        assertEquals(2, sponsors.getAllSponsors().get("home").size());
        assertNull(sponsors.getSponsorById("new"));
        assertNull(sponsors.getSponsorById("old"));
        assertEquals("sale", sponsors.getSponsorById("c").tokenSale.name);
    }

    @Test
    public void randomPickSkipsDisabledAndWeightlessBannersOfItsPlacement() {
        Sponsors sponsors = Sponsors.parse(JSON, 22);
        for (int i = 0; i < 20; i++) {
            // "b" has weight 0, so every one of the 20 draws has to land on "a".
            assertEquals("a", sponsors.getRandomSponsor("home").id);
        }
        assertNull(sponsors.getRandomSponsor("none"));

        sponsors.disableSponsor("a");
        // Home now holds only the weightless "b", so there is nothing left to pick.
        assertNull(sponsors.getRandomSponsor("home"));
        assertEquals("c", sponsors.getRandomSponsor("send").id);
        assertNull("disabled ids outlive a new parse", Sponsors.parse(JSON, 22).getRandomSponsor("home"));

        Sponsors.clearDisabledSponsors();
        // The object that was disabled picks "a" again, which shows the check reads the shared set
        // on each call.
        assertEquals("a", sponsors.getRandomSponsor("home").id);
    }
}
