/*
 * Jackson serializer that writes a Condition as one JSON object per operator, each holding one
 * array field per context. For an operator named OP and a context with key prefix and values a and
 * b, the output is {"OP":{"prefix":["a","b"]}}.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ConditionSerializer extends StdSerializer<Condition> {

  public ConditionSerializer() {
    this(null);
  }

  public ConditionSerializer(Class<Condition> t) {
    super(t);
  }

  @Override
  public void serialize(
      Condition condition, JsonGenerator jsonGenerator, SerializerProvider serializer) throws IOException {
    // A null condition, a null map or an empty map all produce an empty object {}.
    if (condition == null ||
        condition.getConditions() == null ||
        condition.getConditions().entrySet().size() == 0) {
      jsonGenerator.writeStartObject();
      jsonGenerator.writeEndObject();
    } else {
      jsonGenerator.writeStartObject(); // {
      for(Map.Entry<Operator, List<Context>> entry: condition.getConditions().entrySet()){
        Operator operator = entry.getKey();
          jsonGenerator.writeFieldName(operator.name()); // :
          jsonGenerator.writeStartObject(); // {
        List<Context> contexts = entry.getValue();
        for (Context context: contexts){
          // The field names come from ContextKey.name(), and the operator names come from
          // Operator.name(), so they match the enum constants' spelling exactly.
          jsonGenerator.writeArrayFieldStart(context.getContextKey().name()); // : [
          for (String value: context.getValue()){
            jsonGenerator.writeString(value);
          }
          jsonGenerator.writeEndArray(); // ]
        }
        jsonGenerator.writeEndObject(); //  }
      }
      jsonGenerator.writeEndObject(); // }
    }
  }
}
