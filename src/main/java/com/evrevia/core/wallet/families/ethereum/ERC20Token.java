package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.EthFamily;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * An ERC-20 token: a sub-type of the Ethereum-family coin its contract lives on, named, symbolled and
 * scaled by the contract's extras ("symbol", "decimals"). Its id is the contract address and the parent's id.
 */
public class ERC20Token extends EthFamily {
    private final EthContract mContract;

    private ERC20Token(EthContract contract, String symbol, int decimals) {
        mContract = contract;
        parentType = contract.getCoinType();
        id = generateSubTypeId(contract);
        name = contract.getName();
        symbols = new String[]{symbol};
        unitExponent = decimals;
        // Payment URIs use the parent coin's scheme.
        uriSchemes = new String[]{parentType.getUriScheme()};
        // One base unit of the token: with 6 decimals that is 0.000001.
        minNonDust = value(1L);
        // If the contract has no icon, one is built from the parent id and the contract address.
        icon = contract.getIcon() != null ? contract.getIcon()
                : "https://icons.wallet.example/" + parentType.getId() + "/erc20/" + contract.getContractAddress() + ".png";
    }

    /** Registers the token in CoinID; null if the contract is not an ERC20 one or lacks symbol and decimals. */
    @Nullable
    public static ERC20Token getERCToken(EthContract contract) {
        JSONObject extras = contract.getExtras();
        if (!contract.isContractType("erc20") || !extras.has("symbol") || !extras.has("decimals")) {
            return null;
        }
        ERC20Token token = new ERC20Token(contract, extras.getString("symbol"), extras.getInt("decimals"));
        // When the id is already registered, the instance stored under it is returned, so callers
        // share one object per token.
        if (!CoinID.addCoinType(token)) {
            return (ERC20Token) CoinID.typeFromId(token.getId());
        }
        return token;
    }

    /** Contract address with 0x. */
    public String getAddress() {
        return mContract.getContractAddress();
    }

    @Override
    public CoinType aliasOf() {
        return getParentType();
    }

    @Override
    public String getSubTypeAssetId() {
        return mContract.getContractAddress();
    }
}
