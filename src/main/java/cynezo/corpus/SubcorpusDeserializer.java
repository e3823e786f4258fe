/*
 * Rebuilds a Subcorpus from the JSON object written by SubcorpusSerializer, reading the field
 * names that class defines. The name and stored word count go straight into the Subcorpus
 * constructor. The attribute values are converted into a nested element, attribute and value-list
 * map and wrapped in an AttributeValueTree.
 */
package cynezo.corpus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SubcorpusDeserializer extends StdDeserializer<Subcorpus> {

    public SubcorpusDeserializer() {
        this(null);
    }

    public SubcorpusDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public Subcorpus deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        ObjectCodec codec = jsonParser.getCodec();
        JsonNode node = codec.readTree(jsonParser);

        String subcorpusName = node.get(SubcorpusSerializer.NAME_FIELD_NAME).asText();
        // Restoring the saved word count matters because computeStatistics only runs the
        // word-marker searches while wordCount is still -1.
        int wordCount = node.get(SubcorpusSerializer.WORD_COUNT_FIELD_NAME).asInt();
        // A fresh ObjectMapper does the conversion, and the TypeReference keeps the nested generic
        // types, e.g. {"text":{"genre":["news","fiction"]}} becomes element "text" with attribute
        // "genre" and two values.
        AttributeValueTree attributeValues = new AttributeValueTree(
                new ObjectMapper().convertValue(node.get(SubcorpusSerializer.ATTRIBUTE_VALUES_FIELD_NAME),
                        new TypeReference<Map<String, Map<String, List<String>>>>() {}));

        return new Subcorpus(subcorpusName, attributeValues, wordCount);
    }

}
