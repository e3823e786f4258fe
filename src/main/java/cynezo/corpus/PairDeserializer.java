/*
 * Jackson deserializer that turns a JSON object with "key" and "value" fields into a JavaFX Pair.
 * Both fields are read from the parsed tree as plain Object, so K and V are unchecked casts.
 * Nested values come back as whatever Jackson's untyped mapping produces: maps, lists, strings,
 * numbers or booleans.
 */
package cynezo.corpus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import javafx.util.Pair;

public class PairDeserializer<K, V> extends StdDeserializer<Pair<K, V>> {

    public PairDeserializer() {
        this(null);
    }

    public PairDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public Pair<K, V> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        ObjectCodec codec = jsonParser.getCodec();
        JsonNode node = codec.readTree(jsonParser);

        // Can this ever be anything other than Objects?
        K key = (K) codec.treeToValue(node.get("key"), new Object().getClass());
        V value = (V) codec.treeToValue(node.get("value"), new Object().getClass());

        return new Pair<>(key, value);
    }

}
