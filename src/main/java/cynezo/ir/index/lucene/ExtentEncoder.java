package cynezo.ir.index.lucene;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.lucene.analysis.payloads.PayloadEncoder;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Payloads are 25 bytes: six big-endian 32-bit integers followed by one flag byte.
 */
public class ExtentEncoder implements PayloadEncoder
{
    /**
     * Does the opposite of {@link #encode(String)}. It can be assumed
     * that the BytesRef always has exactly the length required to hold
     * the encoded values.
     *
     * @param encoded
     *     The encoded value to decode.
     *
     * @return
     *     The decoded value represented by a list of integers. See
     *     {@link #encode(String)} for the interpretation of the
     *     values.
     */
    public static List<Integer> decode(BytesRef encoded)
    {
        // Offsets follow the layout written by encode(String): integers at 0, 4, 8, 12, 16 and 20,
        // and the flag byte at 24. ByteBuffer's default big-endian order matches encodeInt.
        return List.of(
            toInt(encoded.bytes, encoded.offset),
            toInt(encoded.bytes, encoded.offset + 4),
            toInt(encoded.bytes, encoded.offset + 8),
            toInt(encoded.bytes, encoded.offset + 12),
            toInt(encoded.bytes, encoded.offset + 16),
            toInt(encoded.bytes, encoded.offset + 20),
            (int) toByte(encoded.bytes, encoded.offset + 24)
        );
    }

    @Override
    public BytesRef encode(char[] buffer)
    {
        return encode(new String(buffer));
    }

    @Override
    public BytesRef encode(char[] buffer, int offset, int length)
    {
        return encode(new String(buffer, offset, length));
    }

    /**
     * Encodes the payload attached to a token within the extent lookup
     * index. The encoded format consists of six 32-bit integers:
     *
     *      file ID,
     *      start token, start punctuation, start inter-punctuation position,
     *      token length, punctuation length,
     *
     * plus one byte (also treated as an integer) representing a
     * boolean flag.
     *
     * @param stringPayload
     *     The payload to encode.
     *
     * @return
     *     The encoded value. Its length is guaranteed to be exactly
     *     all what is needed to store the encoded values, i.e., six
     *     integers plus a one-byte boolean as described above.
     */
    private BytesRef encode(String stringPayload)
    {
        BytesRefBuilder encoded = new BytesRefBuilder();
        // Expected input is "file:token.punct.inter+tokenLen.punctLen_flag". For example,
        // "3:10.0.2+4.1_1" yields 3, 10, 0, 2, 4, 1 and flag 1. The split accepts "+" or "_" at
        // either separator. A missing part throws ArrayIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException.
        String[] payloadParts = stringPayload.split("[+_]");

        String[] fileIdAndStart = payloadParts[0].split(":");
        String fileId = fileIdAndStart[0];
        String start = fileIdAndStart[1];

        String[] startParts = start.split("\\.");
        String startTokenNumber = startParts[0];
        String startPunctuationNumber = startParts[1];
        String startInterPunctuationPosition = startParts[2];

        String[] lengthParts = payloadParts[1].split("\\.");
        String tokenLength = lengthParts[0];
        String punctuationLength = lengthParts[1];

        // The append order defines the byte layout that decode reads, so the two must change
        // together.
        encoded.append(encodeInt(fileId), 0, 4);
        encoded.append(encodeInt(startTokenNumber), 0, 4);
        encoded.append(encodeInt(startPunctuationNumber), 0, 4);
        encoded.append(encodeInt(startInterPunctuationPosition), 0, 4);
        encoded.append(encodeInt(tokenLength), 0, 4);
        encoded.append(encodeInt(punctuationLength), 0, 4);
        // The flag is a single byte; any text other than "0" or "1" throws.
        encoded.append(encodeBoolean(payloadParts[2]));

        return encoded.toBytesRef();
    }

    private byte[] encodeInt(String integer)
    {
        // Always 4 big-endian bytes. Values outside the int range throw NumberFormatException.
        return ByteBuffer.allocate(4).putInt(Integer.parseInt(integer)).array();
    }

    private byte encodeBoolean(String booleanValue)
    {
        switch (booleanValue)
        {
            case "0": return 0;
            case "1": return 1;

            default:
                throw new IllegalArgumentException("Invalid boolean string: " + booleanValue);
        }
    }

    private static int toInt(byte[] bytes, int offset)
    {
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }

    private static byte toByte(byte[] bytes, int offset)
    {
        // The flag is read back as a signed byte, so it is 0 or 1 for values written by encode.
        return ByteBuffer.wrap(bytes, offset, 1).get();
    }
}
