/*
 * Splits seed phrases into words and checks them in two ways: against bitcoinj's BIP39
 * MnemonicCode (word list and checksum) and against a minimum word count. Both checks report their
 * outcome as an AppResult.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bitcoinj.crypto.MnemonicCode;

public class AppHelper {

    public static final int SEED_PHRASE_MIN_SAFE_LENGTH = 12;
    public static final String ERR_SEED_PHRASE_UNSAFE   = "ERR_SEED_PHRASE_UNSAFE";

    public static List<String> getWordsFromSeedPhrase(String seedPhrase) {

        if (seedPhrase != null) {
            try {
                // Trimming and splitting on runs of whitespace drops extra spaces and newlines; "
                // a  b\n" gives [a, b], while an all-blank phrase gives one empty word.
                String[] splitWords = seedPhrase.trim().split("\\s+");
                return Arrays.asList(splitWords);
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
            }
        }

        return Collections.<String>emptyList();
    }

    public static AppResult isSeedPhraseValid(String seedPhrase) {

        List<String> seedWords = getWordsFromSeedPhrase(seedPhrase);

        try {
            // check throws on unknown words or a bad checksum, and the exception is returned in
            // the result.
            MnemonicCode.INSTANCE.check(seedWords);
            return new AppResult(true);
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
    }

    public static AppResult isSeedPhraseSafe(String seedPhrase) {

        List<String> seedWords = getWordsFromSeedPhrase(seedPhrase);

        // Counts words only: 11 words fail and 12 pass whether or not they are valid mnemonic
        // words.
        if (seedWords.size() < SEED_PHRASE_MIN_SAFE_LENGTH)
            return new AppResult(
                new AppException(
                    "The Seed Phrase has fewer than "
                            + SEED_PHRASE_MIN_SAFE_LENGTH +
                            " words and is considered as unsafe", ERR_SEED_PHRASE_UNSAFE)
            );

        return new AppResult(true);
    }
}
