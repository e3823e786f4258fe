/*
 * Holds two bytes in two final fields and returns them in constructor order as a new array.
 */
package cynezo.util.memorysaving.compactstring;

public class TwoByteString extends CompactString {
    private final byte firstByte;
    private final byte secondByte;
    
    TwoByteString(final byte firstByte, final byte secondByte) {
        this.firstByte = firstByte;
        this.secondByte = secondByte;
    }
    @Override
    public byte[] asBytes() {
        return new byte[]{firstByte, secondByte};
    }
}
