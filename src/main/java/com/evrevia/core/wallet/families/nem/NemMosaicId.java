/*
 * Identifies a mosaic by namespace and name. It turns that pair into coin type ids, a JSON object,
 * a colon form for toString and a binary form. Two ids are equal when both parts match, and the
 * hash comes from the dotted namespace.name string, so equal ids hash alike.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.nem.BinarySerializer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NemMosaicId implements Serializable {


    String namespaceId;
    String name;

    public NemMosaicId(String namespaceId, String name) {
        this.namespaceId = namespaceId;
        this.name = name;
    }

    public NemMosaicId(JSONObject mosaic) throws JSONException {
            this.namespaceId = mosaic.getString("namespaceId");
            this.name = mosaic.getString("name");
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NemMosaicId id = (NemMosaicId) o;

        return id.getName().equals(getName()) && id.getNamespaceId().equals(getNamespaceId());
    }

    @Override
    public int hashCode() {
        return getCoinTypeId().hashCode();
    }

    public static NemMosaicId fromCoinType(CoinType type) {

        // The namespace comes from the first dot-separated part of the coin type id and the name
        // from the lowercased symbol; for example, id foo.bar.nem with symbol BAR gives foo and
        // bar.
        String[] id = type.getId().split("\\.");
        String namespaceId = id[0].toLowerCase();
        String symbol = type.getSymbol().toLowerCase();

        return new NemMosaicId(namespaceId,symbol);
    }

    public String getCoinTypeId() {
        return new StringBuilder().append(namespaceId).append(".").append(name).toString();
    }


    public String getCoinTypeId(CoinType parentCoinType) {
        return new StringBuilder().append(getCoinTypeId()).append(".").append(parentCoinType.getId()).toString();
    }

    public JSONObject toJson() throws JSONException {

        return new JSONObject().put("namespaceId", namespaceId).put("name", name);
    }

    public byte[] toBytes() {
        // Writes the namespace first and then the name, which fixes the byte layout. The
        // serializer is closed once its bytes are taken.
        BinarySerializer serializer = new BinarySerializer();
        serializer.writeString(getNamespaceId());
        serializer.writeString(getName());
        byte[] result = serializer.getBytes();
        serializer.close();
        return result;
    }


    @Override
    public String toString() {
        return namespaceId + ":" + name;
    }
}
