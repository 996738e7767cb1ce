// Stands in for the Binance DEX Java SDK's Infos (GET /api/v1/node-info): the chain id and the latest height.
package com.binance.dex.api.client.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Infos {
    @JsonProperty("node_info")
    private NodeInfo nodeInfo;
    @JsonProperty("sync_info")
    private SyncInfo syncInfo;

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public SyncInfo getSyncInfo() {
        return syncInfo;
    }

    public static class NodeInfo {
        private String network;

        public String getNetwork() {
            return network;
        }
    }

    public static class SyncInfo {
        @JsonProperty("latest_block_height")
        private Long latestBlockHeight;

        public Long getLatestBlockHeight() {
            return latestBlockHeight;
        }
    }
}
