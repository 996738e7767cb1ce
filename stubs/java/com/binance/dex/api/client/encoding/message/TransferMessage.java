// Stands in for the Binance DEX Java SDK's TransferMessage (the Send message): inputs and outputs.
package com.binance.dex.api.client.encoding.message;

import java.util.List;

public class TransferMessage implements BinanceDexTransactionMessage {
    private List<InputOutput> inputs;
    private List<InputOutput> outputs;

    public TransferMessage() {
    }

    public TransferMessage(List<InputOutput> inputs, List<InputOutput> outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }

    public List<InputOutput> getInputs() {
        return inputs;
    }

    public List<InputOutput> getOutputs() {
        return outputs;
    }
}
