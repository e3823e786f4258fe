/*
 * Serves two linked HTML pages from an HTTP server on the loopback address, enters that address in
 * the program's web tab and checks that the new corpus holds exactly both pages. The server runs
 * only for this test, and the finally block stops it even when an assertion fails. Two index
 * searches, each for a word found on only one page, show that each page became its own searchable
 * file.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.webtab;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A user makes a corpus from a small site of two linked pages that the test serves from this machine. */
class WebTabTest {
    @Test
    void bothLinkedPagesBecomeTheCorpus() throws Exception {
        // Each page links to the other, so following links leads back to "/"; the count of two
        // files below shows that each page is kept once.
        Map<String, String> site = Map.of(
                "/", "<html><head><title>Home</title></head><body><p>The river floods in spring.</p><a href=\"two.html\">More</a></body></html>",
                "/two.html", "<html><head><title>Two</title></head><body><p>Boats wait for summer.</p><a href=\"/\">Home</a></body></html>");
        // Port 0 lets the system choose a free port, which is read back through getAddress for the
        // URL; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = site.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of -1 means no body follows, so a path outside the map gets a bare 404.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.getBytes().length);
            if (page != null) {
                exchange.getResponseBody().write(page.getBytes());
            }
            exchange.close();
        });
        server.start();
        try {
            FileUtils.cleanDirectory(Constants.CORPORA_DIR);
            Scene scene = Fx.startProgram();
            // The tab at index 2 of this pane is selected next, so the pane must first be enabled.
            Fx.waitUntil(() -> !scene.lookup("#tabPane").isDisabled(), Duration.ofSeconds(30));
            Fx.run(() -> ((TabPane) scene.lookup("#tabPane")).getSelectionModel().select(2));
            Parent tab = Fx.call(() -> (Parent) ((TabPane) scene.lookup("#tabPane")).getTabs().get(2).getContent());
            Fx.run(() -> {
                ((TextField) tab.lookup("#nameTextField")).setText("River site");
                ((TextArea) tab.lookup("#urlTextArea")).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            });
            Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Create corpus"));
            // The corpora folder was emptied before the program started, so a non-empty list holds
            // the new corpus, and get(0) below is that corpus.
            Fx.waitUntil(() -> !CorporaManager.getCorpora().isEmpty(), Duration.ofSeconds(60));
            assertEquals(List.of("The corpus was created."), Fx.dialogs());

            Corpus corpus = CorporaManager.getCorpora().get(0);
            assertEquals("River site", corpus.getName());
            assertEquals(2, corpus.getNumberOfFiles());
            IndexSearcher searcher = new IndexSearcher(corpus.getIndexDir());
            // "floods" occurs only on the home page and "boats" only on the second page, so one
            // file extent each shows that the pages were indexed as separate files.
            assertEquals(1, searcher.search(new QueryParser().parse("floods")).fileExtents.size());
            assertEquals(1, searcher.search(new QueryParser().parse("boats")).fileExtents.size());
        } finally {
            server.stop(0);
        }
    }
}
