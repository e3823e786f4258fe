/*
 * Loads a saved term list file into TermDatum objects and returns the terms read together with a
 * flag that is true only when every requested record was read. The header is read as one line, and
 * its "Position N" columns fix how many tab-separated parts each term has. Exactly actualTermCount
 * records follow, each made of a term with that many parts and a 48-byte statistics block.
 * Cancellation is checked before the header and before each record, and a cancel returns false
 * with the terms read so far.
 */
package cynezo.corpus.termlist;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.util.Pair;

import cynezo.util.UncheckedHandledException;
import cynezo.util.concurrent.WaitableTask;

public class LoadTermListTask extends WaitableTask<Pair<Boolean, List<TermDatum>>> {

    private final File termListFile;
    private final int actualTermCount;

    public LoadTermListTask(File termListFile, int actualTermCount) {
        this.termListFile = termListFile;
        this.actualTermCount = actualTermCount;
    }

    @Override
    protected Pair<Boolean, List<TermDatum>> execute() throws Exception {
        final List<TermDatum> termList = new ArrayList<>();

        try { // catching UncheckedHandledException because then we know the task was canceled
            throwUncheckedHandledExceptionIfCancelled();
            updateProgress(0, actualTermCount);

            try (InputStream input = Files.newInputStream(termListFile.toPath());
                 BufferedInputStream bufferedInput = new BufferedInputStream(input)) {

                // the header line holds the tab-separated column names
                throwUncheckedHandledExceptionIfCancelled();
                // With Integer.MAX_VALUE as the tab limit, only a newline or the end of the stream
                // ends the header, so its tabs are kept.
                String headerLine = new String(readStringBytes(bufferedInput, Integer.MAX_VALUE), StandardCharsets.UTF_8);

                // A header with the columns Position 1 and Position 2 gives 2 term parts.
                int numberOfTermParts = (int) Arrays.stream(headerLine.split("\t"))
                        .filter(columnHeader -> columnHeader.matches("Position [0-9]+"))
                        .count();

                // The number of records comes from the caller, not from the file.
                for (int i = 1; i <= actualTermCount; i++) {
                    throwUncheckedHandledExceptionIfCancelled();

                    TermDatum termDatum = readTermDatum(bufferedInput, numberOfTermParts);
                    termList.add(termDatum);

                    // progress is reported every 100 terms
                    if (i % 100 == 0) {
                        updateProgress(i, actualTermCount);
                    }
                }
            }

            throwUncheckedHandledExceptionIfCancelled();
            // Reports full progress even when actualTermCount is not a multiple of 100.
            updateProgress(actualTermCount, actualTermCount);
        } catch (UncheckedHandledException e) {
            // A cancel raised inside the try-with-resources closes the stream before this line
            // returns false with the terms read so far.
            return new Pair<>(false, termList);
        }

        return new Pair<>(true, termList);
    }

    private TermDatum readTermDatum(InputStream inputStream, int numberOfTermParts) throws IOException {
        // With 2 term parts, the input big, tab, dog, tab yields the bytes of big, tab, dog; the
        // second tab is consumed and not kept, and the statistics start right after it.
        byte[] termBytes = readStringBytes(inputStream, numberOfTermParts);

        // fixed-size block of statistics following the term
        byte[] statisticsBytes = inputStream.readNBytes(48);

        return new TermDatum(termBytes, statisticsBytes);
    }

    private byte[] readStringBytes(InputStream inputStream, int tabLimit) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int tabsSeen = 0;
        byte b = (byte) inputStream.read();
        // The tab count rises only on tab bytes because of short-circuiting; the stopping byte is
        // consumed but not kept, and the -1 that read returns at the end of the stream is still -1
        // after the byte cast.
        while (b != -1 && b != '\n' && !(b == '\t' && ++tabsSeen == tabLimit)) {
            baos.write(b);
            b = (byte) inputStream.read();
        }

        return baos.toByteArray();
    }
}
