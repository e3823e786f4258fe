/*
 * Builds a thirteen-text corpus from the command line and gives it a subcorpus-overlay
 * configuration in which the text element has a genre attribute and an INTEGER year attribute. It
 * then drives the running program's subcorpus creator to pick news texts from 2005 on. After OK,
 * the test polls the corpora manager until the first corpus lists a subcorpus. It then checks that
 * the combo box shows that subcorpus, that it holds four files, and that an index search limited
 * to its file extents finds four hits where the whole corpus gives thirteen. The corpora folder is
 * emptied first so that get(0) finds this corpus.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TitledPane;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.RangeSlider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ir.CommandLineKwic;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ui.node.CheckBoxListView;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A subcorpus made in the subcorpus creator, by a text attribute's values and a number range, restricts a search to its texts. */
class SubcorpusOverlayTest {
    @TempDir
    Path dir;

    @Test
    void aSubcorpusRestrictsASearchToItsTexts() throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        // Even i gives news and odd i gives fiction, with years 2000 to 2011, and every text
        // contains cat once.
        for (int i = 0; i < 12; i++) {
            Files.writeString(dir.resolve("t" + i + ".xml"), "<text genre=\"" + (i % 2 == 0 ? "news" : "fiction") + "\" year=\"" + (2000 + i)
                    + "\"><s>Text " + i + " has a cat.</s></text>");
        }
        // The count of four asserted below includes this text, so a non-numeric year does not drop
        // a text from the year range.
        Files.writeString(dir.resolve("u.xml"), "<text genre=\"news\" year=\"unknown\"><s>An undated cat.</s></text>");
        File indexDir = new File(Constants.CORPORA_DIR, "Years");
        CommandLineKwic.main(new String[]{"-index", dir.toString(), indexDir.getPath()});
        // The label Texts becomes the pane title checked below, and the year's INTEGER type goes
        // with the range slider the test waits for.
        Files.writeString(new File(indexDir, "subcorpus-overlay.json").toPath(), "{\"elementConfigs\": [{\"name\": \"text\", \"label\": \"Texts\", \"attributeConfigs\": ["
                + "{\"name\": \"genre\", \"label\": \"Genre\"}, {\"name\": \"year\", \"label\": \"Year\", \"type\": \"INTEGER\"}]}]}");
        Scene scene = Fx.startProgram();
        SubcorpusComboBox subcorpusComboBox = (SubcorpusComboBox) scene.lookup(".subcorpus-combo-box");

        Fx.run(() -> subcorpusComboBox.setValue(SubcorpusComboBox.CREATE_NEW_SUBCORPUS));
        // The edits below need both the slider and enabled content, so the test polls for both for
        // up to 30 seconds.
        Fx.waitUntil(() -> scene.lookup(".range-slider") != null && !scene.lookup("#overlayContent").isDisabled(), Duration.ofSeconds(30));
        assertEquals("Texts", Fx.call(() -> ((TitledPane) scene.lookup(".titled-pane")).getText())); // the element's label from the configuration
        Fx.run(() -> {
            // The genre list is found by the items it holds rather than by its position among the
            // scene's list views.
            scene.getRoot().lookupAll(".list-view").stream().filter(node -> node instanceof CheckBoxListView<?> list && list.getItems().contains("news"))
                    .forEach(list -> ((CheckBoxListView<String>) list).selectedValues.add("news"));
            // The range check box is taken as the first child of the slider's grandparent, so a
            // change to that layout breaks this lookup.
            RangeSlider years = (RangeSlider) scene.lookup(".range-slider");
            ((CheckBox) ((Parent) years.getParent().getParent()).getChildrenUnmodifiable().get(0)).fire(); // restrict to the range
            // Setting the low value between lowValueChanging true and false mimics a drag that
            // starts and then ends.
            years.setLowValueChanging(true);
            // With the high end left at its maximum, a low of 2005 keeps the news years 2006, 2008
            // and 2010.
            years.setLowValue(2005);
            years.setLowValueChanging(false);
        });
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "OK"));
        // The subcorpus appears only after OK is handled, so the test polls rather than reading it
        // at once.
        Fx.waitUntil(() -> !CorporaManager.getCorpora().get(0).getSubcorpora().isEmpty(), Duration.ofSeconds(30));

        Corpus corpus = CorporaManager.getCorpora().get(0);
        Subcorpus subcorpus = corpus.getSubcorpora().get(0);
        assertEquals(subcorpus, subcorpusComboBox.getActualValue());
        assertEquals(4, subcorpus.getFileCount()); // the news texts of 2006, 2008 and 2010, and the undated one
        IndexSearcher searcher = new IndexSearcher(indexDir);
        // Passing the file extents limits the search to the subcorpus texts, while the
        // unrestricted search below counts the cat in all thirteen texts.
        assertEquals(4, searcher.search(corpus.getQueryParser().parse("cat"), subcorpus.getFileExtents()).docExtents.size());
        assertEquals(13, searcher.search(corpus.getQueryParser().parse("cat")).docExtents.size());
    }
}
