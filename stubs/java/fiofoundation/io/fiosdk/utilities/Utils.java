// Stands in for the FIO SDK's (fiosdk_kotlin) Utils (its companion object Static): FIO public keys
// ("FIO" + base58(33-byte compressed secp256k1 key + first 4 bytes of its RIPEMD-160)) and the FIO account of a key.
package fiofoundation.io.fiosdk.utilities;

import com.evrevia.core.coins.eth.crypto.HashUtil;

import java.util.Arrays;

import org.bitcoinj.core.Base58;

public class Utils {
    public static class Static {
        private static final String PUBLIC_KEY_PREFIX = "FIO";
        private static final String NAME_CHARS = ".12345abcdefghijklmnopqrstuvwxyz";

        /**
         * The FIO account (a 12-character EOSIO name) of a FIO public key: the low 5 bits of the key bytes after
         * the first, skipping zeros, each one name character.
         */
        public static String generateActor(String publicKey) {
            byte[] key = publicKeyBytes(publicKey);
            StringBuilder actor = new StringBuilder();
            for (int i = 1; actor.length() < 12; i++) {
                int c = key[i] & 0x1f;
                if (c != 0) {
                    actor.append(NAME_CHARS.charAt(c));
                }
            }
            return actor.toString();
        }

        /** The 33-byte compressed key of a FIO public key; IllegalArgumentException if it is none. */
        public static byte[] publicKeyBytes(String publicKey) {
            byte[] data = publicKey.startsWith(PUBLIC_KEY_PREFIX)
                    ? Base58.decode(publicKey.substring(PUBLIC_KEY_PREFIX.length())) : new byte[0];
            byte[] key = Arrays.copyOf(data, 33);
            if (data.length != 37 || !Arrays.equals(Arrays.copyOfRange(data, 33, 37), checksum(key))) {
                throw new IllegalArgumentException("Not a FIO public key: " + publicKey);
            }
            return key;
        }

        /** The first 4 bytes of the RIPEMD-160 of data, the checksum of EOSIO keys and signatures. */
        public static byte[] checksum(byte[] data) {
            return Arrays.copyOf(HashUtil.ripemd160(data), 4);
        }
    }
}
