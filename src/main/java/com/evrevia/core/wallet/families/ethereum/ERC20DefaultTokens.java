/*
 * Lazily loads each coin type's default ERC-20 contract list from a classpath JSON resource and
 * caches the parsed object in a static map keyed by coin type. Both getters call readFile the
 * first time a type is seen, then read "version" or "contracts" from the cached object. A missing
 * or malformed resource caches an empty object, so later calls return 0 or an empty array without
 * reading again.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.CoinType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ERC20DefaultTokens {
    private static final Logger log = LoggerFactory.getLogger(ERC20DefaultTokens.class);

    // Loads the "<coin id>.contracts.json" classpath resource; on failure an empty object is cached
    private static void readFile(CoinType type){
        // A missing resource gives a null stream, and the reader constructor then throws; the
        // catch below handles that like any other read failure.
        InputStream stream = ERC20DefaultTokens.class.getResourceAsStream("/" + type.getId() + ".contracts.json");
        BufferedReader br = null;
        JSONObject contracts = new JSONObject();
        try {
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder contractBuilder = new StringBuilder();
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                contractBuilder.append(sCurrentLine);
            }
            contracts = new JSONObject(contractBuilder.toString());
        } catch (Exception e){
            log.info("error reading contracts for " + type.getName(), e);
            contracts = new JSONObject();
        } finally{
            try{
                if (br != null)br.close();
            }catch(IOException ex){
                ex.printStackTrace();
            }
            // The put sits in finally so that every type is cached once, even after a failure, and
            // is never read twice.
            typeTokens.put(type, contracts);
        }
    }

    private static HashMap<CoinType, JSONObject> typeTokens = new HashMap<>();

    public static Integer getVersion(CoinType type){
        if(!typeTokens.containsKey(type))readFile(type);
        try {
            // getInt throws when "version" is absent, for example on the empty object cached after
            // a failure, so 0 is returned.
            return  typeTokens.get(type).getInt("version");
        } catch (JSONException e) {
            return 0;
        }
    }

    public static JSONArray getERC20DefaultTokens(CoinType type){
        if(!typeTokens.containsKey(type))readFile(type);
        try {
            // readFile has always cached the type by this point; a missing or non-array
            // "contracts" value throws, and the method falls through to an empty array.
            if (typeTokens.containsKey(type)) return typeTokens.get(type).getJSONArray("contracts");
        } catch (JSONException e) {}
        return new JSONArray();
    }
}
