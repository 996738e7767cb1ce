package com.evrevia.core.wallet.families.tron;

/** The free bandwidth an account used on a TRC10 token's transfers today: key is the token id, value the bytes. */
public class FreeAssetNetUsageV2 extends AssetV2 {
    /**
     * This class has its own serial version, separate from AssetV2's, and changing it breaks
     * reading stored instances.
     */
    private final static long serialVersionUID = 6069153640523310952L;
}
