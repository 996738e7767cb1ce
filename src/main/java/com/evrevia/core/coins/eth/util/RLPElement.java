/*
 * Any value that can give its RLP-encoded bytes and can be serialized.
 */
package com.evrevia.core.coins.eth.util;

import java.io.Serializable;

public interface RLPElement extends Serializable {
    byte[] getRLPData();
}
