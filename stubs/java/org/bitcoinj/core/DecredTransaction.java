// Stands in for the bitcoinj fork's DecredTransaction and its serializer (named by DecredFamily; no Decred coin
// is configured). Decred's wire format and its BLAKE-256 hashes are not available here, so reading, writing and
// hashing a Decred transaction are refused instead of being done in Bitcoin's format.
package org.bitcoinj.core;

import java.io.OutputStream;

public class DecredTransaction extends Transaction {
    private static final String UNSUPPORTED = "Decred transactions (BLAKE-256, Decred wire format) are not supported";

    public DecredTransaction(NetworkParameters params) {
        super(params);
    }

    public DecredTransaction(NetworkParameters params, byte[] payload) throws ProtocolException {
        super(params);
        throw new ProtocolException(UNSUPPORTED);
    }

    @Override
    protected void bitcoinSerializeToStream(OutputStream stream) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    protected void bitcoinSerializeToStream(OutputStream stream, boolean useSegwit) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public static class DecredSerializer extends BitcoinSerializer {
        public DecredSerializer(NetworkParameters params, boolean parseRetain) {
            super(params, parseRetain);
        }

        @Override
        public Transaction makeTransaction(byte[] payloadBytes, int offset, int length, byte[] hashFromHeader)
                throws ProtocolException {
            throw new ProtocolException(UNSUPPORTED);
        }
    }
}
