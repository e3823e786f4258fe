/*
 * Holds a single byte in one field and returns it as a one-element array.
 */
package cynezo.util.memorysaving.compactstring;

public class OneByteString extends CompactString {
    private final byte firstByte;
    
    OneByteString(final byte b) {
        firstByte = b;
    }
    @Override
    public byte[] asBytes() {
        return new byte[]{firstByte};
    }
}
