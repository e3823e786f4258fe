/*
 * Compresses and decompresses whole byte arrays in memory with the LZ4 block format from Apache
 * Commons Compress. decompress reverses compress. Each method wraps IOException in
 * UncheckedIOException, so callers need no checked handling.
 */
package cynezo.ir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream;

public class Compressor {
    public static byte[] compress(byte[] uncompressed) {
        try {
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            // The compressor stream must close before toByteArray, since closing writes the final
            // block.
            try (BlockLZ4CompressorOutputStream compressorOutputStream =
                         new BlockLZ4CompressorOutputStream(bytesOutputStream)) {
                compressorOutputStream.write(uncompressed);
            }
            bytesOutputStream.close();
            return bytesOutputStream.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] decompress(byte[] compressed) {
        try {
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            try (BlockLZ4CompressorInputStream decompressorInputStream =
                         new BlockLZ4CompressorInputStream(new ByteArrayInputStream(compressed))) {
                // transferTo reads the compressed input to its end.
                decompressorInputStream.transferTo(bytesOutputStream);
            }
            bytesOutputStream.close();
            return bytesOutputStream.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
