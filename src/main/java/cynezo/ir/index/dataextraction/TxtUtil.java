/*
 * Reads text files that may not be UTF-8 and writes lists of lines as UTF-8.
 */
package cynezo.ir.index.dataextraction;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnmappableCharacterException;
import java.nio.file.Files;
import java.util.List;

import org.apache.tika.detect.DefaultEncodingDetector;
import org.apache.tika.metadata.Metadata;

public class TxtUtil {
    /**
     * Decoding is tried strictly as UTF-8 first. Only malformed or unmappable input triggers
     * Tika's DefaultEncodingDetector, which is given the file's bytes and name, followed by a
     * second read in the detected charset. A missing detection result or a failing second decode
     * ends in UnrecognizedEncodingException; other I/O errors propagate unchanged.
     */
    public static String readString(@SuppressWarnings("TypeMayBeWeakened") File textFile) throws IOException, UnrecognizedEncodingException {
        try {
            return Files.readString(textFile.toPath(), StandardCharsets.UTF_8);
        } catch (MalformedInputException | UnmappableCharacterException nonUtf8Exception) {
            final Metadata fileMetadata = new Metadata();
            fileMetadata.add(Metadata.RESOURCE_NAME_KEY, textFile.getName());
            final Charset charset;
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(textFile))) {
                // The stream is closed before the second read reopens the file by path.
                charset = new DefaultEncodingDetector().detect(inputStream, fileMetadata);
            }
            if (charset == null) {
                throw new UnrecognizedEncodingException();
            }
            try {
                return Files.readString(textFile.toPath(), charset);
            } catch (MalformedInputException | UnmappableCharacterException e) {
                throw new UnrecognizedEncodingException(e);
            }
        }
    }

    /**
     * Creates or truncates the file and ends every line, the last included, with a bare newline.
     */
    public static void writeLines(File file, List<String> lines) throws IOException {
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            for (final String line : lines) {
                bufferedWriter.write(line);
                bufferedWriter.write("\n");
            }
        }
    }
}
