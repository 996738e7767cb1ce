/*
 * Records one contract function invocation taken from a message JSON and stores it through the
 * Nitrite mapper. parseResult decodes the call data, and where present the result, using the
 * contract's ABI function found by name. Messages with neither an "eth_call" nor an
 * "eth_estimateGas" key give null. write stores the JSON payload as text, and read parses it back.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.eth.CallTransaction;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class EthContractHistoryItem implements Mappable {
    private Long timestamp;
    private String functionName;
    private JSONObject histItem;
    private String contractAddress;

    /**
     * Lets the mapper create an empty instance that read then fills.
     */
    private EthContractHistoryItem(){}

    private EthContractHistoryItem(String contractId, JSONObject histItem, String functionName){
        this.histItem = histItem;
        this.functionName = functionName;
        this.contractAddress = contractId;
        // The timestamp is when this record is built, not when the call ran on chain.
        this.timestamp = System.currentTimeMillis();
    }


    public static EthContractHistoryItem parseResult(EthContract contract, JSONObject message) throws JSONException {
        JSONObject histItem = new JSONObject();
        String functionName = message.getString("function");
        if (message.has("eth_call")) {
            String data = message.getJSONObject("eth_call").getString("data");
            CallTransaction.Function f = contract.getContract().getByName(message.getString("function"));
            // Drops the first 8 characters of the call data before decoding when the function name
            // is non-empty. For example, "transfer" gives an offset of 8, while "" decodes the
            // data from index 0.
            JSONObject inputs = f.resultToJSON(data.substring(message.getString("function").length() > 0 ? 8 : 0), f.inputs);
            histItem.put("inputs", inputs);
            // A bare "0x" result has no return data to decode, so "outputs" is left out.
            if (!message.getString("result").equalsIgnoreCase("0x"))
                histItem.put("outputs", f.resultToJSON(message.getString("result"), f.outputs));
        } else if (message.has("eth_estimateGas")) {
            String data = message.getJSONObject("eth_estimateGas").getString("data");
            CallTransaction.Function f = contract.getContract().getByName(message.getString("function"));
            JSONObject inputs = f.resultToJSON(data.substring(message.getString("function").length() > 0 ? 8 : 0), f.inputs);
            histItem.put("inputs", inputs);
            // Gas estimation returns no ABI-encoded output, so the raw result string is stored as
            // is under "estimatedGas".
            histItem.put("outputs", new JSONObject().put("estimatedGas", message.getString("result")));
        }
        // An empty item means neither call type matched, so callers of parseResult must handle
        // null.
        if (histItem.length() > 0) {
            return new EthContractHistoryItem(contract.getContractAddress(), histItem, functionName);
        }
        return null;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public JSONObject getHistItem() {
        return histItem;
    }

    public String getContractAddress() {
        return contractAddress;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        Document document = new Document();
        document.put("timestamp", timestamp);
        document.put("functionName", functionName);
        document.put("histItem", histItem.toString());
        document.put("contractAddress", contractAddress);
        return document;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        timestamp = document.get("timestamp", Long.class);
        functionName = document.get("functionName", String.class);

        try {
            // Malformed stored text gives an empty item instead of failing the whole read.
            histItem = new JSONObject(document.get("histItem", String.class));
        } catch (JSONException e) {
            histItem = new JSONObject();
        }
        contractAddress = document.get("contractAddress", String.class);
    }

}
