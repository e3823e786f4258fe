/*
 * Indexes a plain corpus from the command line, then loads a tagged XML text through a
 * LoadCorpusTask while the program runs. It checks two kinds of grouped-tag queries on the loaded
 * corpus. First, the lemma tag made at load time is queried for cat_N. Then a new unit is built
 * through a token-tag combo box: the pos tag is chosen, a regex replacement that cuts each value
 * to its first character is added, and once OK is clicked the test waits until a tag named pos*
 * exists. The helper hits turns a value and a tag into a parsed query and counts the extents the
 * index search returns.
 */
package cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay;

import indexmetadata.IndexUserInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.TokenTag;
import cynezo.ir.CommandLineKwic;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.TokenTagComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.LoadCorpusTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Supraunits: the lemma made when a tagged corpus is loaded, and one made in the supraunit creator; a query by either finds its members. */
class SupraunitOverlayTest {
    @TempDir
    Path dir;

    /**
     * Opens a searcher on the corpus's own index folder, so each count reads the index as it is at
     * the time of the call.
     */
    private static int hits(Corpus corpus, String value, TokenTag tokenTag) throws Exception {
        // The query text for a value on a given tag comes from the parser's own builder rather
        // than being written out by hand.
        String query = QueryParser.createQueryString(value, tokenTag);
        return new IndexSearcher(corpus.getIndexDir()).search(corpus.getQueryParser().parse(query)).docExtents.size();
    }

    @Test
    void supraunitQueriesFindTheirMembers() throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Files.writeString(dir.resolve("plain.txt"), "A plain text.");
        // With two corpora present, the Tagged corpus is later found by name rather than by
        // position.
        CommandLineKwic.main(new String[]{"-index", dir.resolve("plain.txt").toString(), new File(Constants.CORPORA_DIR, "Plain").getPath()});
        // Three cat tokens share the headword cat but carry the pos values NN, NNS and VB, and dog
        // is NN.
        Files.writeString(dir.resolve("tagged.xml"), "<text><s><w hw=\"cat\" pos=\"NN\">cat</w> <w hw=\"cat\" pos=\"NNS\">cats</w> "
                + "<w hw=\"cat\" pos=\"VB\">cat</w> <w hw=\"dog\" pos=\"NN\">dog</w></s></text>");
        Scene scene = Fx.startProgram();
        // runAndGetResult runs the load on this thread, and the program then shows an information
        // dialog that must be dismissed.
        new LoadCorpusTask(List.of(dir.resolve("tagged.xml").toFile()), new File(Constants.CORPORA_DIR, "Tagged"), new IndexUserInfo("Tagged"), null, null).runAndGetResult();
        Fx.press(Fx.dialog(".information"), ButtonType.OK); // the corpus was made
        Corpus tagged = CorporaManager.getCorpora().stream().filter(corpus -> corpus.getName().equals("Tagged")).findFirst().get();

        assertEquals(2, hits(tagged, "cat_N", tagged.getTokenTag("lemma").get())); // the nouns cat and cats, not the verb

        // The combo box is built outside the scene and bound to the scene's tool wrapper view and
        // a fixed property holding the tagged corpus; the creator it opens is then looked up in
        // the scene.
        TokenTagComboBox tokenTagComboBox = new TokenTagComboBox();
        Fx.run(() -> {
            tokenTagComboBox.setUp(((SubcorpusComboBox) scene.lookup(".subcorpus-combo-box")).getToolWrapperView(), new SimpleObjectProperty<>(tagged));
            tokenTagComboBox.setValue(tokenTagComboBox.getItems().get(tokenTagComboBox.getItems().size() - 1)); // new unit
        });
        Fx.waitUntil(() -> scene.lookup("#tokenTagComboBox") != null, Duration.ofSeconds(30));
        // The creator's own combo box picks pos as the tag whose values are rewritten.
        Fx.run(() -> ((ComboBox<TokenTag>) scene.lookup("#tokenTagComboBox")).setValue(tagged.getTokenTag("pos").get()));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Add a replacement"));
        Fx.waitUntil(() -> scene.lookup("#gridPane").isVisible(), Duration.ofSeconds(30));
        Fx.run(() -> {
            List<ValidatedTextField> fields = scene.lookup("#gridPane").lookupAll("*").stream()
                    .filter(ValidatedTextField.class::isInstance).map(ValidatedTextField.class::cast).toList();
            // The pattern ^(.).*$ with $1 keeps only the first character, so NN and NNS both
            // become N and VB becomes V.
            fields.get(0).replaceText("^(.).*$");
            fields.get(1).replaceText("$1");
        });
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "OK"));
        // The new unit appears under the source tag's name plus an asterisk, and only after OK is
        // processed, hence the poll.
        Fx.waitUntil(() -> tagged.getTokenTag("pos*").isPresent(), Duration.ofSeconds(30));

        assertEquals(3, hits(tagged, "N", tagged.getTokenTag("pos*").get())); // cat, cats and dog
        // Once the unit is made, the combo box that opened the creator holds it as its value.
        assertEquals(tagged.getTokenTag("pos*").get(), tokenTagComboBox.getActualValue());
    }
}
