/*
 * Stores an eleven-byte value as eleven separate final byte fields, which avoids a backing array
 * object per instance. asBytes reassembles them in the order they were passed to the constructor.
 */
package cynezo.util.memorysaving.compactstring;

public class ElevenByteString extends CompactString {
    private final byte firstByte;
    private final byte secondByte;
    private final byte thirdByte;
    private final byte fourthByte;
    private final byte fifthByte;
    private final byte sixthByte;
    private final byte seventhByte;
    private final byte eighthByte;
    private final byte ninthByte;
    private final byte tenthByte;
    private final byte eleventhByte;

    /**
     * Package-private constructor; the parameter order fixes the byte order, so firstByte ends up
     * at index 0 and eleventhByte at index 10 of asBytes.
     */
    ElevenByteString(
        final byte firstByte,
        final byte secondByte,
        final byte thirdByte,
        final byte fourthByte,
        final byte fifthByte,
        final byte sixthByte,
        final byte seventhByte,
        final byte eighthByte,
        final byte ninthByte,
        final byte tenthByte,
        final byte eleventhByte
    ) {
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.thirdByte = thirdByte;
        this.fourthByte = fourthByte;
        this.fifthByte = fifthByte;
        this.sixthByte = sixthByte;
        this.seventhByte = seventhByte;
        this.eighthByte = eighthByte;
        this.ninthByte = ninthByte;
        this.tenthByte = tenthByte;
        this.eleventhByte = eleventhByte;
    }

    @Override
    public byte[] asBytes() {
        // Allocates a fresh eleven-element array on every call; because nothing is cached, changes
        // to the result never reach the stored fields.
        return new byte[]{
            firstByte,
            secondByte,
            thirdByte,
            fourthByte,
            fifthByte,
            sixthByte,
            seventhByte,
            eighthByte,
            ninthByte,
            tenthByte,
            eleventhByte
        };
    }
}
