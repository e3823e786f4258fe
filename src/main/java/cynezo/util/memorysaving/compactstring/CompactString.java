package cynezo.util.memorysaving.compactstring;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable string held as its UTF-8 bytes, in byte fields of a class chosen by length when there is one (no array
 * object needed), otherwise in a byte array. Equal when the bytes are equal, so it can be used as a map key.
 */
public abstract class CompactString implements Serializable {

    public static CompactString from(final String string) {
        // The length that picks the class counts UTF-8 bytes, not chars: "é" is 2 bytes, so it
        // becomes a TwoByteString.
        return from(string.getBytes(StandardCharsets.UTF_8));
    }

    public static CompactString from(final byte[] b) {
        // Only the listed lengths have field classes. Lengths 3 and 4, and any length over 14,
        // fall to the default and are held in a byte array.
        return switch (b.length) {
            case 0 -> new ZeroByteString();
            case 1 -> new OneByteString(b[0]);
            case 2 -> new TwoByteString(b[0], b[1]);
            case 5 -> new FiveByteString(b[0], b[1], b[2], b[3], b[4]);
            case 6 -> new SixByteString(b[0], b[1], b[2], b[3], b[4], b[5]);
            case 7 -> new SevenByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6]);
            case 8 -> new EightByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
            case 9 -> new NineByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8]);
            case 10 -> new TenByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9]);
            case 11 -> new ElevenByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10]);
            case 12 -> new TwelveByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11]);
            case 13 -> new ThirteenByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11],
                    b[12]);
            case 14 -> new FourteenByteString(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11],
                    b[12], b[13]);
            default -> new ByteArrayString(b);
        };
    }

    /** Returns the UTF-8 bytes of the string. */
    public abstract byte[] asBytes();

    public String asString() {
        // A string with an unpaired surrogate does not survive from(String) and back, because
        // UTF-8 encoding replaces it with '?'.
        return new String(asBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(final Object other) {
        // Compares bytes, not classes, so equal bytes held by different subclasses are equal.
        return other instanceof CompactString && Arrays.equals(asBytes(), ((CompactString) other).asBytes());
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes equals compares, so equal instances have equal hashes.
        return Arrays.hashCode(asBytes());
    }
}
