/*
 * Builds payment URI strings. The address's coin type supplies the scheme, and optional query
 * parameters follow. The four-argument form passes no public key to the five-argument form. That
 * form collects parameters in a fixed order (amount, label, message, pubkey) and joins them with
 * '&'.
 */
package com.evrevia.core.uri;

import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.AbstractAddress;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Payment URIs in the form of BIP 21: the coin's scheme, the address, then amount, label, message and public key. */
public class CoinURI {

    public static String convertToCoinURI(AbstractAddress address, @Nullable Value amount,
                                          @Nullable String label, @Nullable String message) {
        return convertToCoinURI(address, amount, label, message, null);
    }

    public static String convertToCoinURI(AbstractAddress address, @Nullable Value amount, @Nullable String label,
                                          @Nullable String message, @Nullable String publicKey) {
        List<String> parameters = new ArrayList<>();
        if (amount != null) {
            // Only negative amounts are refused, so a zero amount still yields "amount=0".
            if (amount.signum() < 0) {
                throw new IllegalArgumentException("Coin must be positive");
            }
            // The amount is not URL-encoded; toPlainString keeps it free of exponent notation.
            parameters.add("amount=" + amount.toPlainString());
        }
        addParameter(parameters, "label", label);
        addParameter(parameters, "message", message);
        addParameter(parameters, "pubkey", publicKey);

        StringBuilder uri = new StringBuilder(address.getCoinType().getUriScheme()).append(':')
                .append(address.toString());
        // With no parameters the result is just scheme:address, with no trailing '?'.
        if (!parameters.isEmpty()) {
            uri.append('?').append(String.join("&", parameters));
        }
        return uri.toString();
    }

    private static void addParameter(List<String> parameters, String name, @Nullable String value) {
        // Null and empty values are both dropped, so an empty "label=" never appears.
        if (value != null && !value.isEmpty()) {
            parameters.add(name + "=" + encodeURLString(value));
        }
    }

    /** URL-encodes a parameter value, with spaces as %20 as BIP 21 readers expect. */
    static String encodeURLString(String value) {
        try {
            // URLEncoder writes a space as '+' and a literal '+' as "%2B", so this replace touches
            // only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // UTF-8 is always there
        }
    }
}
