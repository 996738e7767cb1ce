/*
 * Contract for a key that reports whether it has a private key and serializes itself to a KeyChain
 * protobuf.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.protos.Protos;

public interface AbstractKey {


    boolean hasPrivKey();


    Protos.KeyChain toProtobuf();
}
