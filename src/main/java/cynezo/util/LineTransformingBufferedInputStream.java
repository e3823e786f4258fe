package cynezo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * An {@link InputStream} that reads line by line from a {@link BufferedReader}
 * and applies specified transformer to each line.
 * <p>
 * Lines are read with {@link BufferedReader#readLine()}, so the original line terminators are
 * replaced by \n, and the transformed text is returned as UTF-8 encoded bytes.
 */
public class LineTransformingBufferedInputStream extends InputStream {

    private final BufferedReader bufferedReader;
    private final Function<String, String> lineTransformer;
    private byte[] lineBytes = new byte[0];
    private int index = 0;
    private boolean firstLineRead = false;

    public LineTransformingBufferedInputStream(Reader reader, Function<String, String> lineTransformer) {
        this.bufferedReader = new BufferedReader(reader);
        this.lineTransformer = lineTransformer;
    }

    @Override
    public int read() throws IOException {
        // null marks the end of input, unlike an empty array, which only means the next line must
        // be read.
        if (lineBytes == null)
            return -1; // EOF reached

        // This is a loop because a transformed line can produce zero bytes, for example an empty
        // first line. Reading continues until bytes exist.
        while (index == lineBytes.length) {
            String line = bufferedReader.readLine();
            if (line == null) {
                // We've reached the end so stop, but differentiate it from other 0-length lines
                // by setting lineBytes to null
                lineBytes = null;
                return -1;
            }

            if (firstLineRead) {    // Prepend a \n to every line after the first
                // The separator is added before transforming, so lineTransformer sees it and may
                // alter it. No newline follows the last line.
                line = "\n" + line; // to separate it from the previous line
            }
            line = lineTransformer.apply(line);
            lineBytes = line.getBytes(StandardCharsets.UTF_8);
            index = 0;

            firstLineRead = true; // Keep track of where we are
        }

        byte b = lineBytes[index];
        index++;
        // Masking maps bytes 0x80 and above to 128–255 instead of negatives, so -1 only ever means
        // end of input.
        return b & 0xFF;
    }

}
