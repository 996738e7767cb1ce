/*
 * Holds a Tron transaction in the JSON shape used for broadcasting: the signature list,
 * transaction id, raw data object and its hex encoding. Jackson reads it with unknown keys
 * ignored. It writes only the non-null fields, in the fixed order of the property list.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "signature",
        "txID",
        "raw_data",
        "raw_data_hex"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class TronBroadcastTx {

    // Starts as null, not as an empty list. Under NON_NULL inclusion, an unsigned transaction
    // therefore omits the signature key entirely when written.
    @JsonProperty("signature")
    private List<String> signature = null;
    @JsonProperty("txID")
    private String txID;
    // Declared before raw_data but written after it, because JsonPropertyOrder fixes the output
    // order as signature, txID, raw_data, raw_data_hex.
    @JsonProperty("raw_data_hex")
    private String rawDataHex;
    // Structured form of the transaction body, carried alongside its hex encoding; nothing in this
    // class keeps the two consistent.
    @JsonProperty("raw_data")
    private TransactionRawData rawData;


    @JsonProperty("signature")
    public List<String> getSignature() {
        return signature;
    }

    @JsonProperty("signature")
    public void setSignature(List<String> signature) {
        this.signature = signature;
    }

    @JsonProperty("txID")
    public String getTxID() {
        return txID;
    }

    @JsonProperty("txID")
    public void setTxID(String txID) {
        this.txID = txID;
    }

    @JsonProperty("raw_data_hex")
    public String getRawDataHex() {
        return rawDataHex;
    }

    @JsonProperty("raw_data_hex")
    public void setRawDataHex(String rawDataHex) {
        this.rawDataHex = rawDataHex;
    }

    @JsonProperty("raw_data")
    public TransactionRawData getRawData() {
        return rawData;
    }

    @JsonProperty("raw_data")
    public void setRawData(TransactionRawData rawData) {
        this.rawData = rawData;
    }

}
