/*
 * Fills an AppTransaction from a third-party payment: its expiration, its extra ID routed by the
 * ID's name, and a description and charge ID as ordered extras.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;

import java.util.Date;
import java.util.LinkedHashMap;

public class ThirdPartyServicesHelper {

    public static void setupBidaliTransaction(AppTransaction appTransaction, Date expiration, String description, String chargeId, String extraId, String extraIdName){
        appTransaction.setExpiration(expiration);
        try {
            // extraIdName is matched ignoring case: "Memo" or "Message" sets the message,
            // "Destination Tag" sets the destination tag, other names are ignored; setter failures
            // go to the crash reporter and do not stop the rest.
            if ("Memo".equalsIgnoreCase(extraIdName) || "Message".equalsIgnoreCase(extraIdName)) {
                appTransaction.setMessage(extraId);
            } else if ("Destination Tag".equalsIgnoreCase(extraIdName)) {
                appTransaction.setDestinationTag(extraId);
            }
        } catch (Exception e){
            CrashReporter.getInstance().logException(e);
        }
        // Additional info
        LinkedHashMap<String, String> extras = new LinkedHashMap<>();
        extras.put("Description", description);
        extras.put("Charge ID", chargeId);
        appTransaction.setExtra(extras);
    }

}
