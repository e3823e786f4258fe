/*
 * Keeps a five-byte value in five final fields rather than an array, giving it back as a new array
 * from asBytes.
 */
package cynezo.util.memorysaving.compactstring;

public class FiveByteString extends CompactString {
    private final byte firstByte;
    private final byte secondByte;
    private final byte thirdByte;
    private final byte fourthByte;
    private final byte fifthByte;

    FiveByteString(
        final byte firstByte,
        final byte secondByte,
        final byte thirdByte,
        final byte fourthByte,
        final byte fifthByte
    ) {
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.thirdByte = thirdByte;
        this.fourthByte = fourthByte;
        this.fifthByte = fifthByte;
    }

    @Override
    public byte[] asBytes() {
        // A new array is built on each call, so the stored bytes cannot be changed through it.
        return new byte[]{
            firstByte,
            secondByte,
            thirdByte,
            fourthByte,
            fifthByte
        };
    }
}
