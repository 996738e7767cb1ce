package com.evrevia.core.wallet.families.ethereum.eip712;

/** One member of an EIP-712 struct type: {"name", "type"}. */
public class TypesProperty {
    private String name;
    /**
     * An atomic Solidity type, a struct name from the types, or either followed by array brackets.
     */
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
