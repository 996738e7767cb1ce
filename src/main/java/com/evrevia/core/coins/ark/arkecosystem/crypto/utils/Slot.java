package com.evrevia.core.coins.ark.arkecosystem.crypto.utils;

import com.evrevia.core.coins.families.ArkFamily;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** ARK time: seconds since the network's epoch (ArkFamily.epoch(), UTC). */
public class Slot {
    public static int time(ArkFamily coinType) {
        // Counts seconds, not milliseconds; the int holds about 68 years past the epoch.
        return (int) (System.currentTimeMillis() / 1000 - epoch(coinType));
    }

    /** The epoch in unix seconds. */
    public static long epoch(ArkFamily coinType) {
        // epoch() must match this pattern exactly and is read as UTC; any other format throws
        // DateTimeParseException.
        return LocalDateTime.parse(coinType.epoch(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .toEpochSecond(ZoneOffset.UTC);
    }
}
