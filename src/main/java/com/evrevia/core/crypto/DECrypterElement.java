package com.evrevia.core.crypto;

import com.evrevia.core.Preconditions;
import com.evrevia.core.SecureString;

import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * A wallet password and the AES key that the wallet's scrypt {@link KeyCrypter} derives from it.
 * The key is derived on first use; {@link #destroy()} wipes password and key, and the element
 * cannot be used afterwards.
 */
public class DECrypterElement implements Destroyable {

    /**
     * Null for a new wallet until getKeyCrypter makes one; kept across password changes.
     */
    private KeyCrypter mKeyCrypter;
    private SecureString mPassword;
    private KeyParameter mKey;
    private boolean mIsDestroyed = false;

    /**
     * A password for a wallet that is not encrypted yet; a new scrypt crypter (fresh salt) is
     * made when first needed.
     */
    public DECrypterElement(SecureString password) {
        mPassword = Preconditions.checkNotNull(password);
    }

    /** An element bound to an encrypted wallet's crypter; the password follows with setPassword. */
    public DECrypterElement(KeyCrypter keyCrypter) {
        mKeyCrypter = Preconditions.checkNotNull(keyCrypter);
    }

    public synchronized DECrypterElement setPassword(SecureString password) {
        checkUsable();
        // The cached key belongs to the old password.
        wipeKey();
        // Not cleared when the same object is passed again, which would wipe the new password too.
        if (mPassword != null && mPassword != password) mPassword.clear();
        mPassword = Preconditions.checkNotNull(password);
        return this;
    }

    public synchronized KeyCrypter getKeyCrypter() {
        checkUsable();
        if (mKeyCrypter == null) mKeyCrypter = new KeyCrypterScrypt();
        return mKeyCrypter;
    }

    /** The AES key of the password; derived with scrypt on the first call. */
    public synchronized KeyParameter getKey() {
        checkUsable();
        Preconditions.checkState(mPassword != null, "No password set");
        // Cached, as scrypt is slow by design; setPassword and destroy drop it.
        if (mKey == null) mKey = getKeyCrypter().deriveKey(mPassword);
        return mKey;
    }

    @Override
    public synchronized void destroy() {
        wipeKey();
        if (mPassword != null) mPassword.clear();
        mPassword = null;
        // From here every method but destroy and isDestroyed fails; destroy may run again.
        mIsDestroyed = true;
    }

    @Override
    public synchronized boolean isDestroyed() {
        return mIsDestroyed;
    }

    private void checkUsable() {
        Preconditions.checkState(!mIsDestroyed, "The decrypter element was destroyed");
    }

    private void wipeKey() {
        if (mKey != null) Arrays.fill(mKey.getKey(), (byte) 0);
        mKey = null;
    }
}
