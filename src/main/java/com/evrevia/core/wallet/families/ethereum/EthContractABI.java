/*
 * Supplies ABI JSON for standard contract types, so a contract description that lists a type in
 * "ctypes" but carries no "abi" of its own still has functions to encode and events to decode.
 * ERC-20 is the only type known here. EthContract.getContract asks getDefaultABI for each listed
 * type in turn and keeps the first non-null answer; if every answer is null it throws
 * IllegalStateException.
 */
package com.evrevia.core.wallet.families.ethereum;

import javax.annotation.Nullable;

/**
 * The ABI of the standard contract types that a contract description may name in "ctypes" instead of
 * carrying its own ABI.
 */
public class EthContractABI {
    /** ERC-20 (EIP-20): the functions and the two events every token has. */
    private static final String ERC20 = """
            [{"type":"function","name":"name","constant":true,"inputs":[],"outputs":[{"name":"","type":"string"}]},
             {"type":"function","name":"symbol","constant":true,"inputs":[],"outputs":[{"name":"","type":"string"}]},
             {"type":"function","name":"decimals","constant":true,"inputs":[],"outputs":[{"name":"","type":"uint8"}]},
             {"type":"function","name":"totalSupply","constant":true,"inputs":[],"outputs":[{"name":"","type":"uint256"}]},
             {"type":"function","name":"balanceOf","constant":true,"inputs":[{"name":"_owner","type":"address"}],
              "outputs":[{"name":"balance","type":"uint256"}]},
             {"type":"function","name":"allowance","constant":true,
              "inputs":[{"name":"_owner","type":"address"},{"name":"_spender","type":"address"}],
              "outputs":[{"name":"remaining","type":"uint256"}]},
             {"type":"function","name":"transfer","constant":false,
              "inputs":[{"name":"_to","type":"address"},{"name":"_value","type":"uint256"}],
              "outputs":[{"name":"success","type":"bool"}]},
             {"type":"function","name":"transferFrom","constant":false,
              "inputs":[{"name":"_from","type":"address"},{"name":"_to","type":"address"},{"name":"_value","type":"uint256"}],
              "outputs":[{"name":"success","type":"bool"}]},
             {"type":"function","name":"approve","constant":false,
              "inputs":[{"name":"_spender","type":"address"},{"name":"_value","type":"uint256"}],
              "outputs":[{"name":"success","type":"bool"}]},
             {"type":"event","name":"Transfer","inputs":[{"name":"_from","type":"address","indexed":true},
              {"name":"_to","type":"address","indexed":true},{"name":"_value","type":"uint256","indexed":false}]},
             {"type":"event","name":"Approval","inputs":[{"name":"_owner","type":"address","indexed":true},
              {"name":"_spender","type":"address","indexed":true},{"name":"_value","type":"uint256","indexed":false}]}]
            """;

    /** The ABI JSON of a contract type ("erc20"), or null for an unknown type. */
    @Nullable
    public static String getDefaultABI(String contractType) {
        // The match ignores case, so "erc20" and "ERC20" both get the ERC-20 text. Any other name,
        // and null as well, gives null, which makes the caller move on to the next type in
        // "ctypes".
        return "erc20".equalsIgnoreCase(contractType) ? ERC20 : null;
    }
}
