/*
 * Abstract subtype of BitFamily that adds no members of its own.
 */
package com.evrevia.core.coins.families;

abstract public class BitCashFamily extends BitFamily {
}
