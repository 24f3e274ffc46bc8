/*
 * MapDB serializer that stores a ThreatSourceData as a presence flag plus an int for reputation,
 * then a flag plus JSON text for categories, read back in the same order.
 */
package com.zoho.log360.casb.crps.entities.serializers;

import com.zoho.log360.casb.crps.entities.ThreatSourceData;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.serializer.GroupSerializerObjectArray;

public class ThreatSourceDataSerializer extends GroupSerializerObjectArray<ThreatSourceData> {
    @Override
    public void serialize(DataOutput2 dataOutput2, ThreatSourceData threatSourceData) throws IOException {
        // Reputation
        dataOutput2.writeBoolean(true);
        dataOutput2.writeInt(threatSourceData.reputation());
        // Categories
        dataOutput2.writeBoolean(true);
        // Categories must be non-null here, since toString is called on them directly.
        dataOutput2.writeUTF(threatSourceData.categories().toString());
    }

    @Override
    public ThreatSourceData deserialize(DataInput2 dataInput2, int i) throws IOException {
        // These defaults remain whenever the matching presence flag reads false.
        int reputation = 0;
        JSONArray categories = null;

        // Reputation
        if(dataInput2.readBoolean()) {
            reputation = dataInput2.readInt();
        }
        // Categories
        if(dataInput2.readBoolean()) {
            try {
                // Text that is not a valid JSON array is swallowed and leaves categories null
                // instead of failing the read.
                categories = new JSONArray(dataInput2.readUTF());
            } catch (JSONException e) {}
        }

        return new ThreatSourceData(reputation, categories);
    }
}
