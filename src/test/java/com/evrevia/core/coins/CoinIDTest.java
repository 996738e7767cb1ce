/*
 * Checks the coin registry: look-ups of one coin by id, symbol and BIP44 index, refusal of unknown
 * ids and symbols, and an ERC-20 token that is a sub-type of Ethereum until it is removed.
 */
package com.evrevia.core.coins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.wallet.families.ethereum.ERC20Token;
import com.evrevia.core.wallet.families.ethereum.EthContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CoinIDTest {

    @Test
    public void coinsAreFoundByIdSymbolAndIndex() {
        EthereumMain eth = EthereumMain.get();
        // Ensures Ethereum is registered; the result is ignored, as another test may already have
        // added it.
        CoinID.addCoinType(eth);
        // A second add of the same coin returns false.
        assertFalse(CoinID.addCoinType(eth));
        assertSame(eth, CoinID.typeFromId(eth.getId()));
        // The symbol look-up accepts the lower-case form of the symbol.
        assertSame(eth, CoinID.typeFromSymbol(eth.getSymbol().toLowerCase()));
        assertTrue(CoinID.isSymbolSupported(eth.getSymbol()));
        assertSame(eth, CoinID.typeFromBip44Index(eth.getBip44Index()));
        assertFalse(CoinID.isSymbolSupported("NOCOIN"));
        try {
            // An unknown id throws rather than returning null.
            CoinID.typeFromId("nocoin.main");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tokenIsASubTypeUntilRemoved() {
        EthereumMain eth = EthereumMain.get();
        CoinID.addCoinType(eth);
        // A minimal ERC-20 contract description: address, name, the erc20 type and its symbol and
        // 6 decimals.
        JSONObject json = new JSONObject()
                .put("address", "0x00000000000000000000000000000000000000aa")
                .put("name", "Test Token")
                .put("ctypes", new JSONArray().put("erc20"))
                .put("extras", new JSONObject().put("symbol", "TTK").put("decimals", 6));
        ERC20Token token = ERC20Token.getERCToken(EthContract.fromJSON(eth, json));

        // Creating the token through getERCToken is enough to make its id known to CoinID.
        assertTrue(CoinID.hasCoinType(token.getId()));
        assertTrue(token.isSubType());
        assertSame(eth, token.getRootType());
        assertTrue(CoinID.getSubTypes(eth).contains(token));
        // fromSymbol returns a collection, found here from the lower-case "ttk".
        assertTrue(CoinID.fromSymbol("ttk").contains(token));

        assertTrue(CoinID.removeCoinType(token));
        // Removal succeeds once; the second call returns false.
        assertFalse(CoinID.removeCoinType(token));
        assertFalse(CoinID.getSubTypes(eth).contains(token));
        assertFalse(CoinID.isSymbolSupported("TTK"));
        try {
            CoinID.typeFromId(token.getId());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
