/*
 * Jackson serializer that writes an Objects selection as a JSON object with an objects field,
 * choosing the shape from getType(). All writes the string "*" and Top writes "Top". Any other
 * type is cast to DefinedObjects and written only if the type is Defined: key and version entries,
 * an optional prefix array and an optional skip flag.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ObjectSerializer extends StdSerializer<Objects> {

    /**
     * Jackson needs a no-argument constructor when a serializer is referenced by class; null is
     * passed as the handled type.
     */
    public ObjectSerializer() {
        this(null);
    }

    public ObjectSerializer(Class<Objects> t) {
        super(t);
    }

    @Override
    public void serialize(Objects objects, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (objects.getType() == ObjectsType.All) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("objects", "*");
            jsonGenerator.writeEndObject();
        } else if (objects.getType() == ObjectsType.Top) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("objects", "Top");
            jsonGenerator.writeEndObject();
        } else {
            // The cast comes before the Defined check, so only DefinedObjects instances may report
            // a type other than All or Top.
            DefinedObjects definedObjects = (DefinedObjects)objects;
            if (objects.getType() == ObjectsType.Defined) {
                jsonGenerator.writeStartObject();
                // A null key list leaves out the objects field; an empty list writes an empty
                // array.
                if (definedObjects.getObjectKeys() != null) {
                    jsonGenerator.writeArrayFieldStart("objects");
                    for (ObjectVersion resourceNames : definedObjects.getObjectKeys()) {
                        jsonGenerator.writeStartObject();
                        jsonGenerator.writeStringField("key", resourceNames.getKey());
                        // The version is written only when it is non-null and non-empty, so key
                        // a.txt with version "" becomes just the key entry.
                        if (resourceNames.getVersionId() != null && !resourceNames.getVersionId().isEmpty()) {
                            jsonGenerator.writeStringField("version", resourceNames.getVersionId());
                        }
                        jsonGenerator.writeEndObject();
                    }
                    jsonGenerator.writeEndArray();
                }

                // Null prefixes leave out the prefix field; an empty list writes an empty array.
                if (definedObjects.getPrefixes() != null) {
                    jsonGenerator.writeArrayFieldStart("prefix");
                    for (String value : definedObjects.getPrefixes()) {
                        jsonGenerator.writeString(value);
                    }
                    jsonGenerator.writeEndArray();
                }
                // Written only when true; false is never sent.
                if (definedObjects.isSkipPrefixInOutput()) {
                    jsonGenerator.writeBooleanField("skip_prefix_in_output", true);
                }
                jsonGenerator.writeEndObject();
            }
        }
    }
}
