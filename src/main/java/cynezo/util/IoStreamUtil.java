package cynezo.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A collection of static utility methods for dealing with input/output streams.
 *
 * @see java.io
 */
public class IoStreamUtil {

    /**
     * Reads the entire contents of an {@linkplain InputStream input stream} as
     * a {@linkplain java.nio.charset.StandardCharsets#UTF_8 UTF-8 encoded} string.
     *
     * @param inputStream The {@link InputStream} to be read
     * @return {@code inputStream}'s contents as a single string
     */
    public static String readUtf8InputStream(InputStream inputStream) {
        try {
            // "\\A" matches only at the very start of the input, so the single token is the whole
            // stream. The stream is not closed here; the caller keeps ownership.
            return new Scanner(inputStream, StandardCharsets.UTF_8)
                    .useDelimiter("\\A") // switch delimiter from new lines to the beginning of the string
                    .next(); // which is where we should find the whole thing anyway
        } catch (NoSuchElementException e) {
            // An empty stream has no token at all.
            return "";
        }
    }

}
