package com.evrevia.core.wallet.families.tron;

/** A page of v1/assets: the TRC10 tokens. */
public class TronAssetList extends TronPagedList<TronAsset> {
}
