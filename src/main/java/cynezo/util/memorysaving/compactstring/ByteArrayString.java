/*
 * Wraps a caller's byte array, returning that same array from asBytes without copying.
 */
package cynezo.util.memorysaving.compactstring;

public class ByteArrayString extends CompactString {
    private final byte[] bytes;

    ByteArrayString(final byte... bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] asBytes() {
        return bytes;
    }

}
