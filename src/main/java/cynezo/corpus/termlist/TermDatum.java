/*
 * Holds one term's dispersion statistics and converts them to and from bytes. toBytes writes the
 * tab-joined UTF-8 term, a trailing tab, then two ints and five doubles, and the byte constructor
 * reads the term bytes and that 48-byte statistics block back as two separate arrays. Equality and
 * hashing use only the term, so a set or map keyed by TermDatum treats all data for one term as
 * the same entry.
 */
package cynezo.corpus.termlist;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import cynezo.util.memorysaving.compactstring.CompactString;

public class TermDatum implements Serializable {
    private final CompactString term;
    public final int frequency;
    public final int range;
    public final double rangePercent;
    public final double arf;
    public final double cv;
    public final double juillandsD;
    public final double dp;

    /**
     * Argument order puts arf before range, unlike the field order and the byte layout.
     */
    public TermDatum(List<String> term, int frequency, double arf, int range, double rangePercent, double cv,
            double juillandsD, double dp) {
        // Term elements are kept as one tab-joined string that getTerm splits again, so elements
        // must not contain tabs to come back unchanged.
        this.term = CompactString.from(String.join("\t", term));
        this.frequency = frequency;
        this.range = range;
        this.rangePercent = rangePercent;
        this.arf = arf;
        this.cv = cv;
        this.juillandsD = juillandsD;
        this.dp = dp;
    }

    public TermDatum(byte[] termBytes, byte[] statisticsBytes) {
        term = CompactString.from(termBytes);
        // Two ints and five doubles make 48 bytes; put throws BufferOverflowException if
        // statisticsBytes is longer, and a shorter array leaves the unread fields zero.
        final ByteBuffer statisticsByteBuffer = ByteBuffer.allocate(2 * Integer.BYTES + 5 * Double.BYTES)
                .put(statisticsBytes);
        // Rewind moves the position back to 0 after put, so the reads start at the first int.
        statisticsByteBuffer.rewind();
        frequency = statisticsByteBuffer.getInt();
        range = statisticsByteBuffer.getInt();
        rangePercent = statisticsByteBuffer.getDouble();
        arf = statisticsByteBuffer.getDouble();
        cv = statisticsByteBuffer.getDouble();
        juillandsD = statisticsByteBuffer.getDouble();
        dp = statisticsByteBuffer.getDouble();
    }

    public List<String> getTerm() {
        // The limit -1 keeps trailing empty elements, so a term ending in an empty string keeps
        // its length.
        return List.of(term.asString().split("\t", -1));
    }

    public byte[] toBytes() {
        // The trailing tab separates the term from the fixed-size statistics after it; the write
        // order here must match the read order in the byte constructor.
        final byte[] termBytes = (String.join("\t", getTerm()) + "\t").getBytes(StandardCharsets.UTF_8);
        final ByteBuffer byteBuffer = ByteBuffer.allocate(termBytes.length + 2 * Integer.BYTES + 5 * Double.BYTES);
        byteBuffer.put(termBytes);
        byteBuffer.putInt(frequency);
        byteBuffer.putInt(range);
        byteBuffer.putDouble(rangePercent);
        byteBuffer.putDouble(arf);
        byteBuffer.putDouble(cv);
        byteBuffer.putDouble(juillandsD);
        byteBuffer.putDouble(dp);
        return byteBuffer.array();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final TermDatum otherDatum = (TermDatum) other;
        // Only the term is compared, so two data for the same term with different statistics are
        // equal; hashCode follows the same rule.
        return term.equals(otherDatum.term);
    }

    @Override
    public int hashCode() {
        return Objects.hash(term);
    }
}
