// Stands in for the Binance DEX Java SDK's marker of the messages a transaction carries.
package com.binance.dex.api.client.encoding.message;

public interface BinanceDexTransactionMessage {
}
