package cynezo.ir.index.lucene;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.lucene.analysis.payloads.PayloadEncoder;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Payloads are 12 bytes: file ID, token number and punctuation number, each as a big-endian 32-bit
 * integer.
 */
public class PunctuationPositionEncoder implements PayloadEncoder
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
        return List.of(
            toInt(encoded.bytes, encoded.offset),
            toInt(encoded.bytes, encoded.offset + 4),
            toInt(encoded.bytes, encoded.offset + 8)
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
     * Encodes the payload attached to a punctuation token within the
     * punctuation position index. The encoded format consists of three
     * 32-bit integers; the file ID and the two parts of the position
     * following it.
     *
     * @param payload
     *     The payload to encode.
     *
     * @return
     *     The encoded value. Its length is guaranteed to be exactly
     *     all what is needed to store the encoded values, i.e., three
     *     integers as described above.
     */
    private BytesRef encode(String payload)
    {
        BytesRefBuilder encoded = new BytesRefBuilder();

        // Expected input is "file:token.punct". For example, "7:12.3" encodes 7, 12 and 3. Parts
        // after a second ":" or "." are ignored, and a missing part throws
        // ArrayIndexOutOfBoundsException.
        String[] fileIdAndPosition = payload.split(":");
        String fileId = fileIdAndPosition[0];
        String tokenNumber = fileIdAndPosition[1].split("\\.")[0];
        String punctuationNumber = fileIdAndPosition[1].split("\\.")[1];

        // The append order defines the layout that decode reads.
        encoded.append(encodeInt(fileId), 0, 4);
        encoded.append(encodeInt(tokenNumber), 0, 4);
        encoded.append(encodeInt(punctuationNumber), 0, 4);

        return encoded.toBytesRef();
    }

    private byte[] encodeInt(String integer)
    {
        return ByteBuffer.allocate(4).putInt(Integer.parseInt(integer)).array();
    }

    private static int toInt(byte[] bytes, int offset)
    {
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }
}
