/*
 * Writes a list of actions as JSON for Jackson. A list containing AllActions collapses to the
 * wildcard string, and any other list becomes an array of constant names.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.List;

public class ActionSerializer extends StdSerializer<List<Action>> {

    /**
     * Jackson needs a no-argument constructor; the handled type is left null.
     */
    public ActionSerializer() {
        this(null);
    }

    public ActionSerializer(Class<List<Action>> t) {
        super(t);
    }


    @Override
    public void serialize(List<Action> action, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {

        // A null list writes nothing at all; an empty list writes an empty array.
        if(action!=null)
        if (action.contains(Action.AllActions)) {
            // Any list holding AllActions becomes "*", whatever else it holds: [GetObject,
            // AllActions] writes "*".
            jsonGenerator.writeString("*");
        } else {
            jsonGenerator.writeStartArray();
            // Each action is written by its enum constant name, in list order, duplicates
            // included.
            for (var value : action) {
                jsonGenerator.writeString(value.name());
            }
            jsonGenerator.writeEndArray();
        }
    }
}
