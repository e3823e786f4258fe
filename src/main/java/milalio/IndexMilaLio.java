/*
 * Builds a catalogue of downloadable corpora from a directory of .7z archives. Each archive's
 * first metadata.tsv entry is read whole, parsed into IndexMetadata and wrapped as a
 * DownloadableCorpus. The collected list, the tool version and a clamped minimum compatible
 * version go into a DownloadableCorpora, which Jackson writes as indented XML to corpora-info.xml
 * in that same directory.
 */
package milalio;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import indexmetadata.IndexMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import milalio.model.DownloadableCorpora;
import milalio.model.DownloadableCorpus;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class IndexMilaLio {
    public static void main(String[] args) throws IOException {
        DownloadableCorpora downloadableCorpora = new DownloadableCorpora();
        downloadableCorpora.setCynezoVersion(Constants.CYNEZO_VERSION);

        List<DownloadableCorpus> downloadableCorpusList = new ArrayList<>();

        // The directory comes from the first argument; running with no arguments fails here with
        // ArrayIndexOutOfBoundsException.
        File archivesDir = new File(args[0]);
        // Only direct children are listed, not subdirectories, and the ".7z" suffix match is
        // case-sensitive.
        List<File> archiveFiles = Files.list(archivesDir.toPath())
                .map(Path::toFile)
                .filter(file -> file.getName().endsWith(".7z"))
                .collect(Collectors.toList());

        System.out.println("Found " + archiveFiles.size() + " .7z files");

        for (File archiveFile : archiveFiles) {
            System.out.println("Reading " + archiveFile.getName());

            try (SevenZFile archive = new SevenZFile(archiveFile)) {
                SevenZArchiveEntry entry = archive.getNextEntry();

                while (entry != null) {
                    // Only the last path component is tested, so a metadata.tsv inside any folder
                    // of the archive matches.
                    String entryFilename = new File(entry.getName()).getName();

                    if (entryFilename.equals("metadata.tsv")) {
                        byte[] entryBytes = new byte[(int)entry.getSize()];
                        int offset = 0;
                        // A single read may return fewer bytes than requested, so this loops until
                        // the buffer is full; a negative count means the entry ended early.
                        while (offset < entryBytes.length) {
                            int count = archive.read(entryBytes, offset, entryBytes.length - offset);
                            if (count < 0) {
                                throw new IOException("Unexpected end of entry " + entry.getName());
                            }
                            offset += count;
                        }
                        String metadataFileContents = new String(entryBytes, StandardCharsets.UTF_8);

                        IndexMetadata indexMetadata = new IndexMetadata(metadataFileContents);
                        downloadableCorpusList.add(new DownloadableCorpus(indexMetadata, archiveFile.getName()));
                        // Stops at the first match; an archive with no metadata.tsv adds no
                        // corpus.
                        break;
                    }

                    entry = archive.getNextEntry();
                }
            }
        }

        downloadableCorpora.setCorpusList(downloadableCorpusList);

        // With no corpora at all, orElseThrow raises NoSuchElementException and no XML file is
        // written.
        String minCynezoVersion = downloadableCorpusList.stream()
                .map(DownloadableCorpus::getEarliestCompatibleCynezoVersion)
                .min(VersionComparator.VERSION_COMPARATOR)
                .orElseThrow();
        // Clamps the lowest version into the range 4.0.0 to 6.0.2: a minimum of 2.1.0 becomes
        // max(4.0.0, 2.1.0) = 4.0.0, then min(6.0.2, 4.0.0) = 4.0.0.
        minCynezoVersion = VersionComparator.min(Constants.CYNEZO_VERSION, VersionComparator.max(Constants.EARLIEST_RELEASE_SUPPORTING_FILE, minCynezoVersion));
        downloadableCorpora.setMinCynezoVersion(minCynezoVersion);

        // NON_NULL leaves null fields out of the XML instead of writing empty elements.
        ObjectMapper xmlMapper = new XmlMapper().enable(SerializationFeature.INDENT_OUTPUT).setSerializationInclusion(JsonInclude.Include.NON_NULL);
        xmlMapper.writeValue(new File(archivesDir, "corpora-info.xml"), downloadableCorpora);
    }
}
