/*
 * Serves a corpus catalogue and its archives from a local JDK HttpServer, points the program at it
 * through the cynezo.corporaUrl system property, and checks the Download tab. The first test
 * filters the catalogue, accepts the license, downloads and unpacks a corpus, and searches it. The
 * second test serves the same catalogue with a raised minimum version and expects the tab to show
 * its update overlay. The handler runs on the server's threads and reads catalogue, which each
 * test assigns before any UI loads it, hence volatile.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.downloadtab;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaTabView;
import cynezo.ui.util.ControlledFxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user downloads a corpus from the stand-in corpora server (stubs/corpora), served from this machine. */
class DownloadTabTest {
    /** The stand-in server's folder (the tests run in target/data) */
    static final Path STUB = Path.of("../../stubs/corpora");
    static HttpServer server;
    static volatile String catalogue;

    @BeforeAll
    static void serveTheStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash so the path is a file name under STUB; only corpora-info.xml
            // comes from the catalogue string.
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = name.equals("corpora-info.xml") ? catalogue.getBytes() : Files.readAllBytes(STUB.resolve(name));
            if (exchange.getRequestMethod().equals("HEAD")) { // the download asks for the size first
                // A HEAD reply has no body, so the size is put in Content-Length by hand and -1
                // tells the server to send no body.
                exchange.getResponseHeaders().set("Content-Length", "" + body.length);
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Passing the body length makes this a fixed-length response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Set before any test starts the program, so the program reads this URL when it fetches
        // the catalogue.
        System.setProperty("cynezo.corporaUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void aCorpusIsDownloadedFromTheCatalogue() throws Exception {
        catalogue = Files.readString(STUB.resolve("corpora-info.xml"));
        // A clean corpora folder makes the downloaded corpus the first and only one.
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Scene scene = Fx.startProgram();
        // Waits until the tab pane is enabled before reading its first tab.
        Fx.waitUntil(() -> !scene.lookup("#tabPane").isDisabled(), Duration.ofSeconds(30));
        Parent tab = Fx.call(() -> (Parent) ((TabPane) scene.lookup("#tabPane")).getTabs().get(0).getContent());
        TreeTableView<?> table = (TreeTableView<?>) tab.lookup("#downloadTable");
        // The served catalogue lists two corpora, so the table has two rows.
        assertEquals(2, Fx.call(() -> table.getRoot().getChildren().size()));

        Fx.run(() -> ((TextField) tab.lookup("#filterTextField")).setText("fab"));
        Fx.run(() -> table.getSelectionModel().select(0));
        CheckBox agree = Fx.labeled(scene.getRoot(), CheckBox.class, "I agree to the license");
        Button download = Fx.labeled(scene.getRoot(), Button.class, "Download");
        assertEquals(1, Fx.call(() -> table.getRoot().getChildren().size()));
        // Download stays disabled while the license box is unticked.
        assertTrue(Fx.call(download::isDisabled));
        Fx.run(() -> agree.setSelected(true));
        Fx.click(download);
        // The download is taken as finished once a corpus is listed.
        Fx.waitUntil(() -> !CorporaManager.getCorpora().isEmpty(), Duration.ofSeconds(60));
        assertEquals(List.of("The corpus was downloaded."), Fx.dialogs());

        Corpus corpus = CorporaManager.getCorpora().get(0);
        assertEquals("Fables", corpus.getName());
        assertEquals(new File(Constants.CORPORA_DIR, "Fables"), corpus.getIndexDir());
        // After unpacking, the archive must not remain in the corpora folder.
        assertFalse(new File(Constants.CORPORA_DIR, "Fables.7z").exists());
        // Two files of Fables must match grapes; fileExtents counts files, not documents.
        assertEquals(2, new IndexSearcher(corpus.getIndexDir()).search(new QueryParser().parse("grapes")).fileExtents.size());
        // Once Fables is installed it no longer appears in the table, which is still filtered to
        // fab.
        assertEquals(0, Fx.call(() -> table.getRoot().getChildren().size()));
    }

    @Test
    void aCatalogueForANewerVersionIsRefused() throws Exception {
        // The pattern matches the opening tag and its text up to the next '<', so only the version
        // value is replaced.
        catalogue = Files.readString(STUB.resolve("corpora-info.xml"))
                .replaceFirst("<minCynezoVersion>[^<]*", "<minCynezoVersion>99.0");
        // Starts only the JavaFX toolkit; the tab is built alone from its FXML, so setUp must be
        // called by hand.
        Fx.start();
        Parent tab = Fx.call(() -> {
            ControlledFxml<AddCorporaTabView, Parent> fxml = new ControlledFxml<>(DownloadTabView.class, "DownloadTab.fxml");
            fxml.getController().setUp();
            return fxml.getRoot();
        });
        // setUp compares the served minimum version with the program's and shows the overlay when
        // the program is older.
        assertTrue(tab.lookup("#updateOverlay").isVisible());
        assertEquals("Version 99.0 or newer of CyneZo X is needed to download corpora.", ((Label) tab.lookup("#updateVersionLabel")).getText());
    }
}
