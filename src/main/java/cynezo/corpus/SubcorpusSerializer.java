/*
 * Writes a Subcorpus as a JSON object holding its canonical name, word count and attribute-value
 * map. SubcorpusDeserializer reads the object back through the same field-name constants.
 */
package cynezo.corpus;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class SubcorpusSerializer extends StdSerializer<Subcorpus> {

    /**
     * These package-private names are shared with SubcorpusDeserializer, so renaming one changes
     * the format on both sides and previously saved JSON would no longer match.
     */
    static final String NAME_FIELD_NAME = "name";
    static final String WORD_COUNT_FIELD_NAME = "wordCount";
    static final String ATTRIBUTE_VALUES_FIELD_NAME = "attributeValues";

    public SubcorpusSerializer() {
        this(null);
    }

    public SubcorpusSerializer(Class<Subcorpus> type) {
        super(type);
    }

    @Override
    public void serialize(Subcorpus subcorpus, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField(NAME_FIELD_NAME, subcorpus.getCanonicalName());
        // If statistics were never computed this writes -1, which the deserializer restores
        // unchanged.
        jsonGenerator.writeNumberField(WORD_COUNT_FIELD_NAME, subcorpus.getWordCount());
        jsonGenerator.writeObjectField(ATTRIBUTE_VALUES_FIELD_NAME, subcorpus.getAttributeValues().asMap());
        jsonGenerator.writeEndObject();
    }

}
