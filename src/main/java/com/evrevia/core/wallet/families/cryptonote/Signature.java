package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** A ring signature element of a version 1 transaction: the scalars c and r. */
public class Signature {
    private byte[] c;
    private byte[] r;

    /**
     * Reads c, then r, 32 bytes each with no length prefix; serialize writes them in the same
     * order.
     */
    public static Signature deserialize(ByteBuffer bb) {
        Signature res = new Signature();
        res.c = Utils.deserializeBytes2(bb, 32);
        res.r = Utils.deserializeBytes2(bb, 32);
        return res;
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeBytes(bos, c);
        Utils.serializeBytes(bos, r);
    }
}
