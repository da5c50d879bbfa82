/* Stand-in for the absent platform: JSON (de)serialization of beans through Jackson, by their fields.
   A DynamicObject is written as {"entity": <entity>, "id": <pk>} and read back by loading it. */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new SimpleModule()
                    .addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
                        @Override
                        public void serialize(DynamicObject o, JsonGenerator g, SerializerProvider p) throws IOException {
                            g.writeStartObject();
                            g.writeStringField("entity", o.getDataEntityType().getName());
                            g.writeObjectField("id", o.getPkValue());
                            g.writeEndObject();
                        }
                    })
                    .addDeserializer(DynamicObject.class, new JsonDeserializer<DynamicObject>() {
                        @Override
                        public DynamicObject deserialize(JsonParser jp, DeserializationContext c) throws IOException {
                            JsonNode n = jp.readValueAsTree();
                            JsonNode id = n.get("id");
                            return id == null || id.isNull() ? null
                                    : BusinessDataServiceHelper.loadSingle(id.isNumber() ? (Object) id.asLong() : id.asText(), n.get("entity").asText());
                        }
                    }));

    /** The mapper all the stand-in's JSON helpers share. */
    public static ObjectMapper mapper() { return MAPPER; }

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new IllegalStateException("cannot serialize " + (obj == null ? null : obj.getClass().getName()) + ": " + e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + type.getName() + " from JSON: " + e.getMessage(), e);
        }
    }
}
