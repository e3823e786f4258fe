package indexmetadata;

/**
 * How often checkpoints (copies of the index so far, from which indexing can be resumed) are made while indexing:
 * after every {@code frequency} percent of the texts, {@code frequency} tokens or {@code frequency} texts. Written to
 * and read from the metadata file in the form of {@link #toString()}, e.g. {@code "TOKENS 100000"}.
 */
public record CheckpointFrequency(Type type, Number frequency) {

    public enum Type {
        PERCENT_TEXTS, TOKENS, TEXTS
    }

    public static CheckpointFrequency parseCheckpointFrequency(String str) {
        // Expects exactly "TYPE number" with one space. An unknown type makes valueOf throw
        // IllegalArgumentException, and a missing number throws ArrayIndexOutOfBoundsException.
        String[] typeAndFrequency = str.split(" ");
        Type type = Type.valueOf(typeAndFrequency[0]);
        // Only PERCENT_TEXTS allows fractions. "PERCENT_TEXTS 2.5" reads as 2.5, while "TOKENS
        // 100000" must be an int.
        Number frequency = type == Type.PERCENT_TEXTS
                ? (Number) Double.parseDouble(typeAndFrequency[1])
                : (Number) Integer.parseInt(typeAndFrequency[1]);
        return new CheckpointFrequency(type, frequency);
    }

    @Override
    public String toString() {
        return type + " " + frequency;
    }
}
