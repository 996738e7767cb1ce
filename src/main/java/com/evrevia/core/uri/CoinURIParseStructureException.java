/*
 * Narrower coin URI parse failure, so handlers catching the general parse exception also catch it.
 */
package com.evrevia.core.uri;

public class CoinURIParseStructureException extends CoinURIParseException {

    public CoinURIParseStructureException(Throwable cause) { super(cause); }
    public CoinURIParseStructureException(String message) { super(message); }
    public CoinURIParseStructureException(String message, Throwable cause) { super(message, cause); }
}
