package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.eth.CallTransaction;

import java.util.Locale;

import javax.annotation.Nullable;

import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contract an Ethereum-family coin knows, from its JSON description: "address", "name", "abi" (the ABI as
 * an array or a string) or "ctypes" (standard types such as ["erc20"], whose ABI is {@link EthContractABI}'s),
 * and "icon", "url", "description", "extras" ({"symbol","decimals"} for a token), "suit", "contractNumber".
 * Nitrite document fields: "address" (unique, lower case), "type" (coin id) and "json" (the description).
 */
public class EthContract implements Mappable {
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_TYPE = "type";
    private static final String KEY_JSON = "json";

    private String mAddress;
    private CoinType mCoinType;
    private JSONObject mJson;
    @Nullable private CallTransaction.Contract mContract;

    /** For the database mapper. */
    public EthContract() {
    }

    public static EthContract fromJSON(CoinType type, JSONObject json) throws JSONException {
        EthContract contract = new EthContract();
        contract.mCoinType = type;
        contract.setJson(json);
        return contract;
    }

    private void setJson(JSONObject json) throws JSONException {
        mJson = json;
        // getString throws JSONException if "address" is missing. The address is normalized here
        // so the stored form and the lookup form agree.
        mAddress = normalizeAddress(json.getString(KEY_ADDRESS));
        // Drops any cached ABI so the next getContract parses the ABI from the new JSON.
        mContract = null;
    }

    /** Lower case, with 0x: the form contracts are looked up by. */
    public static String normalizeAddress(String address) {
        String lower = address.toLowerCase(Locale.ROOT);
        return lower.startsWith("0x") ? lower : "0x" + lower;
    }

    /** Lower case, with 0x. */
    public String getContractAddress() {
        return mAddress;
    }

    public CoinType getCoinType() {
        return mCoinType;
    }

    public String getName() {
        // A contract without a "name" is shown by its address.
        return mJson.optString("name", mAddress);
    }

    @Nullable
    public String getIcon() {
        return mJson.optString("icon", null);
    }

    /** Token details: "symbol", "decimals". */
    public JSONObject getExtras() {
        JSONObject extras = mJson.optJSONObject("extras");
        // When "extras" is absent, a new empty object is returned, so writing to it stores
        // nothing.
        return extras != null ? extras : new JSONObject();
    }

    /** The contract's own ABI, else that of its first standard type. */
    public synchronized CallTransaction.Contract getContract() {
        // The ABI is parsed once and cached per object. The method is synchronized so concurrent
        // first calls don't race on the cache.
        if (mContract == null) {
            Object abi = mJson.opt("abi");
            // An ABI given as a string is used as it stands and an array is serialized. Any other
            // value counts as no ABI.
            String json = abi instanceof JSONArray || abi instanceof String ? abi.toString() : null;
            JSONArray types = mJson.optJSONArray("ctypes");
            // Stops at the first standard type with a known ABI; unknown types are skipped.
            for (int i = 0; json == null && types != null && i < types.length(); i++) {
                json = EthContractABI.getDefaultABI(types.getString(i));
            }
            if (json == null) {
                throw new IllegalStateException("Contract " + mAddress + " has no ABI");
            }
            mContract = new CallTransaction.Contract(json);
        }
        return mContract;
    }

    public boolean isContractType(String contractType) {
        JSONArray types = mJson.optJSONArray("ctypes");
        for (int i = 0; types != null && i < types.length(); i++) {
            // The match ignores case, so "ERC20" matches "erc20".
            if (contractType.equalsIgnoreCase(types.optString(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        Document document = new Document();
        document.put(KEY_ADDRESS, mAddress);
        document.put(KEY_TYPE, mCoinType.getId());
        document.put(KEY_JSON, mJson.toString());
        return document;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        mCoinType = CoinID.typeFromId(document.get(KEY_TYPE, String.class));
        // mAddress is taken from the stored JSON, not from the document's "address" field, and the
        // cached ABI is reset.
        setJson(new JSONObject(document.get(KEY_JSON, String.class)));
    }
}
