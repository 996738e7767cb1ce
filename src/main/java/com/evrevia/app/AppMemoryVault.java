/*
 * Holds secrets such as seeds, passwords and decrypter elements in one process-wide map keyed by
 * Type, each stored as a Destroyable so it can be wiped. Every setter destroys the old value of
 * the same type before storing a new one, and destroy and destroyAll wipe entries and then remove
 * them. String and char array inputs are wrapped in SecureString and read back through getData.
 * The two decrypter types are read only through getDECrypterElement.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;

import java.util.HashMap;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public class AppMemoryVault {

    private static AppMemoryVault mInstance = null;

    public synchronized static AppMemoryVault getInstance() {
        if (mInstance == null) {
            mInstance = new AppMemoryVault();
        }

        return mInstance;
    }

    /**
     * Values are SecureString for most types and DECrypterElement for the two decrypter types; the
     * getters cast to match.
     */
    private HashMap<Type, Destroyable> mSecureData = new HashMap<Type, Destroyable>();

    private AppMemoryVault() {
        // Private constructor
    }

    public enum Type {
        SEED,
        SEED_PASSPHRASE,
        PASSWORD,
        PASSWORD_OLD,
        PRIVATE_KEY,
        DECRYPTER_ELEMENT,
        DECRYPTER_ELEMENT_OLD
    }

    public void setSecureData(Type type, String data) {
        // A null string passes null down the chain, which clears the slot.
        setSecureData(type, data != null ? data.toCharArray() : null);
    }

    public void setSecureData(Type type, char[] charData) {
        setSecureData(type, charData != null ? new SecureString(charData) : null);
    }

    public void setSecureData(Type type, Destroyable secureData) {
        // The old value is destroyed even when the new one is null, so passing null clears the
        // type.
        destroy(type);
        if (secureData != null) mSecureData.put(type, secureData);
    }

    public void setDECrypterElement(DECrypterElement deCrypterElement) {
        setDECrypterElement(Type.DECRYPTER_ELEMENT, deCrypterElement);
    }

    public void setDECrypterElement(Type type, DECrypterElement deCrypterElement) {
        // Types other than the two decrypter types are ignored without any effect.
        if (type == Type.DECRYPTER_ELEMENT || type == Type.DECRYPTER_ELEMENT_OLD) {
            destroy(type);
            if (deCrypterElement != null) mSecureData.put(type, deCrypterElement);
        }
    }

    public SecureString getData(Type type) {
        // Returns null for absent types and for the decrypter types, whose values are not
        // SecureString.
        return (mSecureData.containsKey(type) && type != Type.DECRYPTER_ELEMENT
                && type != Type.DECRYPTER_ELEMENT_OLD)
                ? (SecureString) mSecureData.get(type) :
                null;
    }

    public DECrypterElement getDECrypterElement() {
        return getDECrypterElement(Type.DECRYPTER_ELEMENT);
    }

    public DECrypterElement getDECrypterElement(Type type) {
        return !(type == Type.DECRYPTER_ELEMENT || type == Type.DECRYPTER_ELEMENT_OLD) || !mSecureData.containsKey(type) ?
                null :
                (DECrypterElement)mSecureData.get(type);
    }

    public boolean hasData(Type type) {
        return mSecureData.containsKey(type);
    }

    /**
     * A failed destroy is reported, not thrown, so callers still remove the entry.
     */
    private void destroy(Destroyable data) {
        if (data != null) {
            try {
                data.destroy();
            } catch (DestroyFailedException e) {
                CrashReporter.getInstance().logException(e);
            }
        }
    }

    public void destroy(Type type) {
        if (mSecureData.containsKey(type)) {
            destroy(mSecureData.get(type));
            mSecureData.remove(type);
        }
    }

    public void destroyAll() {
        // Each value is wiped before the map is emptied.
        for (Destroyable data: mSecureData.values()) {
            destroy(data);
        }

        mSecureData.clear();
    }
}
