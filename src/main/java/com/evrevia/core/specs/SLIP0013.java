/*
 * Builds a five-element hardened derivation path from a URI and an index: a fixed
 * authentication-scheme root, then four elements taken from a SHA-256 hash of the index and URI.
 * Any failure prints the stack trace and returns null.
 */
package com.evrevia.core.specs;

import com.evrevia.core.wallet.KeyScheme;
import com.google.common.primitives.Bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;

public class SLIP0013 {
    @Nullable
    public static List<ChildNumber> getDerivationPath(String uri, int index) {

        try {
            LinkedList<ChildNumber> list = new LinkedList<ChildNumber>();
            list.add(new ChildNumber(KeyScheme.AUTH.bip43Index, true));
            // The index goes first as four little-endian bytes, followed by the URI bytes in the
            // platform default charset.
            byte[] indexBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(index).array();
            byte[] uriBytes = uri.getBytes();
            byte[] data = Bytes.concat(indexBytes, uriBytes);

            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] sha256 = instance.digest(data);
            byte[] newData = new byte[16];
            ByteBuffer byteBuffer = ByteBuffer.wrap(sha256);
            byteBuffer.get(newData, 0, 16);

            ByteBuffer bb = ByteBuffer.wrap(newData).order(ByteOrder.LITTLE_ENDIAN);

            // Only the first 16 hash bytes are used, read as four little-endian ints. OR-ing in
            // the top bit makes each one a hardened child number.
            for (int i = 0; i < 4; i++) {
                int value = bb.getInt();
                value = value | 0x80000000;
                list.add(new ChildNumber(value));
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
