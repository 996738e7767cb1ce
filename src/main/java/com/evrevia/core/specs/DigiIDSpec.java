/*
 * Handles DigiID sign-in links: it recognises digiid URIs, derives a per-site key from the
 * wallet's master key, signs the URI with it and posts the signature to the site's callback. The
 * callback URL is the URI rewritten to https with its query dropped. The same URL drives key
 * derivation, so each site path gets its own address.
 */
package com.evrevia.core.specs;

import com.evrevia.app.AppResult;
import com.evrevia.app.Network;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.DigibyteMain;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.Wallet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.annotation.Nonnull;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.json.JSONException;
import org.json.JSONObject;

public class DigiIDSpec implements ServiceSpec {
    public static final String DIGIID_URI_SCHEME = "digiid";
    public static final String HTTPS_SCHEME = "https://";

    @Override
    @Nonnull
    public ServiceSpec.ServiceType getServiceType() {
        return ServiceType.DIGI_ID;
    }

    public static boolean isDigiIdUri(String uri) {
        try {
            return isDigiIdUri(new URI(uri));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * The scheme match ignores case, so DIGIID: passes; a null URI or one with no scheme is
     * rejected.
     */
    public static boolean isDigiIdUri(URI uri) {
        try {
            if (uri == null) return false;
            if (uri.getScheme() == null) return false;
            if (!uri.getScheme().equalsIgnoreCase(DIGIID_URI_SCHEME)) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String getDomainUrlFromUri(String uri) {
        try {
            return HTTPS_SCHEME + new URI(uri).getHost();
        } catch (URISyntaxException e) {
            return "";
        }
    }

    public static AppResult handleDigiIdAuthentication(URI uri,
                                                       Wallet wallet,
                                                       DECrypterElement deCrypterElement) {
        String callbackUrl = HTTPS_SCHEME + uri.getHost() + uri.getPath();
        try {
            CoinType digiByteCoinType = DigibyteMain.get();
            // SLIP0013 turns the callback URL and index 0 into a derivation path; the master key
            // is decrypted with the element's key before deriving.
            List<ChildNumber> derivation = SLIP0013.getDerivationPath(callbackUrl, 0);
            DeterministicKey masterKey = wallet.getMasterKey().decrypt(deCrypterElement.getKey());
            DeterministicHierarchy hierarchy = new DeterministicHierarchy(masterKey);
            // Absolute path, creating intermediate keys as needed; the address is the DigiByte
            // legacy address of the derived private key.
            DeterministicKey rootKey = hierarchy.get(derivation, false, true);
            ECKey eckey = ECKey.fromPrivate(rootKey.getPrivKey());
            LegacyAddress address = LegacyAddress.fromKey(digiByteCoinType, eckey);
            // The full original URI, query included, is the message that gets signed.
            String signedMessage = ForkCompat.signMessage(eckey, digiByteCoinType, uri.toString(), null);

            JSONObject postJson = new JSONObject();
            try {
                postJson.put("uri", uri.toString());
                postJson.put("address", address.toBase58());
                postJson.put("signature", signedMessage);
            } catch (JSONException e) {
                return new AppResult<>(e);
            }

            // The body has no media type of its own, so the explicit Content-Type header marks it
            // as JSON.
            RequestBody requestBody = RequestBody.create(null, postJson.toString());

            Request request = new Request.Builder()
                    .url(callbackUrl)
                    .post(requestBody)
                    .header("Content-Type", "application/json")
                    .build();
            OkHttpClient httpClient = Network.getInstance().getHttpClient();
            Response response = null;
            try {
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                return new AppResult<>(e);
            }
            // Only a 2xx reply counts as success; otherwise the HTTP status message becomes the
            // error. Any other exception, such as a failed decryption or derivation, is wrapped
            // rather than thrown.
            if (response.isSuccessful()) {
                return new AppResult<>(true);
            } else {
                return new AppResult<>(new Exception(response.message()));
            }
        } catch (Exception e) {
            return new AppResult<>(e);
        }
    }
}
