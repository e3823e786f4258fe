/*
 * Lets MapDB store CompactString values by turning each one into the bytes from asBytes and
 * handing every operation to one SerializerByteArray. As a result, equality, hashing, ordering and
 * the stored format all match those of the plain byte arrays. On reading, the bytes are wrapped
 * back through CompactString.from.
 */
package cynezo.util.memorysaving.compactstring;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.serializer.GroupSerializerObjectArray;
import org.mapdb.serializer.SerializerByteArray;

public class CompactStringSerializer extends GroupSerializerObjectArray<CompactString> {
    /**
     * Shared delegate, created once in the constructor; every method routes through it.
     */
    final private SerializerByteArray byteArraySerializer;

    public CompactStringSerializer() {
        byteArraySerializer = new SerializerByteArray();
    }

    @Override
    public void serialize(@NotNull final DataOutput2 out, @NotNull final CompactString compactString) throws IOException {
        byteArraySerializer.serialize(out, compactString.asBytes());
    }

    @Override
    public CompactString deserialize(@NotNull final DataInput2 input, final int available) throws IOException {
        // available is passed through unchanged so the delegate can read the array.
        return CompactString.from(byteArraySerializer.deserialize(input, available));
    }

    @Override
    public boolean isTrusted() {
        return byteArraySerializer.isTrusted();
    }

    @Override
    public boolean equals(@NotNull final CompactString first, @NotNull final CompactString second) {
        return byteArraySerializer.equals(first.asBytes(), second.asBytes());
    }

    @Override
    public int hashCode(@NotNull final CompactString compactString, final int seed) {
        return byteArraySerializer.hashCode(compactString.asBytes(), seed);
    }

    @Override
    public int compare(@NotNull final CompactString first, @NotNull final CompactString second) {
        // Orders by the byte arrays, so comparing two fixed-width values builds two fresh arrays
        // each time.
        return byteArraySerializer.compare(first.asBytes(), second.asBytes());
    }

    @Override
    public CompactString nextValue(@NotNull CompactString compactString) {
        return CompactString.from(byteArraySerializer.nextValue(compactString.asBytes()));
    }

}
