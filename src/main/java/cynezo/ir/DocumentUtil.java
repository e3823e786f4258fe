/*
 * Reads stored fields from a Lucene Document. getText decrypts the binary "text" field when
 * "encrypted" is 1, then decompresses it when "compressed" is 1. This reverses storage that
 * compressed before encrypting.
 */
package cynezo.ir;

import org.apache.lucene.document.Document;

public class DocumentUtil {
    public static byte[] getText(Document document) {
        byte[] text = document.getBinaryValue("text").bytes;
        if (isEncrypted(document)) {
            text = new AugmentedChaChaCipher().decrypt(text);
        }
        if (document.getField("compressed").numericValue().intValue() == 1) {
            text = Compressor.decompress(text);
        }
        return text;
    }

    public static int getNumberInSeries(Document document) {
        // The cast needs the stored number to be an Integer; any other numeric type throws
        // ClassCastException.
        return (Integer) document.getField("numberInSeries").numericValue();
    }

    public static String getFilename(Document document) {
        return document.getField("fileName").stringValue();
    }

    public static boolean isEncrypted(Document document) {
        return document.getField("encrypted").numericValue().intValue() == 1;
    }
}
