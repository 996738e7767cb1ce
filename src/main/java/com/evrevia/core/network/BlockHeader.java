/*
 * Holds a block's coin type, height and timestamp as reported by a node, optionally with a chain
 * id or a Tron header.
 */
package com.evrevia.core.network;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.families.tron.TronBlockHeader;

public class BlockHeader {
    final CoinType type;
    final long timestamp;
    final int blockHeight;
    String chainId;
    TronBlockHeader tronBlockHeader;

    public BlockHeader(CoinType type, TronBlockHeader tronBlockHeader) {
        this.type = type;
        this.tronBlockHeader = tronBlockHeader;
        // Timestamp and height are taken from the Tron header's raw data, the height narrowed to
        // int.
        this.timestamp = tronBlockHeader.getRawData().getTimestamp();
        this.blockHeight = tronBlockHeader.getRawData().getNumber().intValue();
    }

    public BlockHeader(CoinType type, long timestamp, int blockHeight) {
        this.type = type;
        this.timestamp = timestamp;
        this.blockHeight = blockHeight;
    }
    public CoinType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getBlockHeight() {
        return blockHeight;
    }

    public TronBlockHeader getTronBlockHeader() {
        return tronBlockHeader;
    }

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    public String getChainId() {
        return this.chainId;
    }

    /**
     * Compares height and timestamp only; type, chain id and the Tron header are not compared.
     */
    public boolean equals(BlockHeader blockHeader) {
        return getBlockHeight() == blockHeader.getBlockHeight() && getTimestamp() == blockHeader.getTimestamp();
    }

}
