package cynezo.ir;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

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
        IndexableField numberInSeriesField = document.getField("numberInSeries");
        return (Integer) numberInSeriesField.numericValue();
    }

    public static String getFilename(Document document) {
        return document.getField("fileName").stringValue();
    }

    public static boolean isEncrypted(Document document) {
        return document.getField("encrypted").numericValue().intValue() == 1;
    }
}
