/*
 * Represents the empty value; asBytes returns a new zero-length array.
 */
package cynezo.util.memorysaving.compactstring;

public class ZeroByteString extends CompactString {
    
    ZeroByteString() {
    }

    @Override
    public byte[] asBytes() {
        return new byte[]{};
    }
}
