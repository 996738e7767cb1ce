/*
 * Provides stateless static helpers: platform checks from JVM system properties, BIP32 path
 * parsing, address grouping for display, a shape-only email check and fiat formatting. Each method
 * depends only on its arguments and the system properties.
 */
package com.evrevia.core.util;

import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.AbstractAddress;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bitcoinj.crypto.ChildNumber;

public class GenericUtils {
    private static final int ADDRESS_GROUP_SIZE = 4;
    private static final int FIAT_DECIMALS = 2;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$");

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOsX() {
        return osName().startsWith("mac");
    }

    public static boolean isAndroid() {
        return System.getProperty("java.vendor", "").toLowerCase(Locale.US).contains("android");
    }

    private static String osName() {
        // A missing property becomes "", so the platform checks return false instead of failing.
        return System.getProperty("os.name", "").toLowerCase(Locale.US);
    }

    /**
     * Parses a BIP32 path such as "m/44'/60'/0'/0/1"; ', h or H mark a hardened child.
     *
     * @throws IllegalArgumentException if the path is malformed
     */
    public static List<ChildNumber> parseDerivationPath(String path) {
        String[] parts = path.trim().split("/");
        List<ChildNumber> result = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            // Only the first segment may be "m" or "M"; elsewhere "m" fails parseInt. The path "m"
            // alone gives an empty list, while an empty path fails on parseInt("").
            if (i == 0 && (part.equals("m") || part.equals("M"))) continue;
            boolean hardened = part.endsWith("'") || part.endsWith("h") || part.endsWith("H");
            // "44'" becomes "44" with hardened true; "0" stays "0" and is not hardened.
            String number = hardened ? part.substring(0, part.length() - 1) : part;
            int index;
            try {
                index = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid derivation path " + path, e);
            }
            // Negative numbers are refused, so hardening comes only from the suffix and never from
            // a raw index with the top bit set.
            if (index < 0 || (index & ChildNumber.HARDENED_BIT) != 0) {
                throw new IllegalArgumentException("Invalid child number in " + path);
            }
            result.add(new ChildNumber(index, hardened));
        }
        return result;
    }

    /** The address in groups of four characters, to read it out more easily. */
    public static String addressSplitToGroups(AbstractAddress address) {
        String str = address.toString();
        StringBuilder sb = new StringBuilder();
        // Ten characters "ABCDEFGHIJ" become "ABCD EFGH IJ"; the last group may be shorter than
        // four.
        for (int i = 0; i < str.length(); i += ADDRESS_GROUP_SIZE) {
            if (i > 0) sb.append(' ');
            sb.append(str, i, Math.min(i + ADDRESS_GROUP_SIZE, str.length()));
        }
        return sb.toString();
    }

    public static boolean verifyEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** A fiat amount with two decimals, rounded half up, e.g. "12.50". */
    public static String formatFiatValue(Value value) {
        // The units are read with the type's unit exponent as scale: 1250 units at exponent 2 give
        // 12.50, and 12345 units at exponent 3 give 12.345, which rounds to 12.35.
        return new BigDecimal(value.getBigInt(), value.type.getUnitExponent())
                .setScale(FIAT_DECIMALS, RoundingMode.HALF_UP).toPlainString();
    }
}
