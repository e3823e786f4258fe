package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.VPos;
import javafx.scene.layout.FlowPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.windowextraction.WindowsExtractor;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.ClipboardUtil;

import org.apache.lucene.document.Document;

/**
 * The view used for the {@link javafx.scene.control.Tooltip} that appears when the mouse hovers over a concordance
 * line. This class reads a fxml file to load the structure, and then loads the context window data separately into
 * the specified fields.
 */
public class ContextWindowTooltipView {

    /**
     * The size of the context to get in the tooltip.
     */
    private static final int LARGE_CONTEXT_RADIUS = 50;

    /**
     * These fields are injected when the fxml is loaded, so setUp must run after loading.
     */
    @FXML private FlowPane flowPane;
    @FXML private TextFlow textFlow;
    @FXML private Text left;
    @FXML private Text node;
    @FXML private Text right;

    private TextLayer textLayer;

    private ContextWindow largeWindow;

    /**
     * This method should be called immediately when the root node (specified by the fxml file) is instantiated.
     * It loads the large window and puts the fields in the root node.
     * @param smallWindow the element in the context window list</br>
     *                    Its node extent can be used to look up the file in the index directory.
     * @param indexDir the index directory
     * @param textLayer the nodes in the small context window only have extents, and not words like "she" or "ran".
     *                  To load these, we need to use a text layer.
     */
    public void setUp(ContextWindow smallWindow, File indexDir, TextLayer textLayer) {
        try {
            this.textLayer = textLayer;
            // Opens a new IndexSearcher on indexDir every time a tooltip is set up.
            largeWindow = getLargeWindow(smallWindow.getNodeExtent(), indexDir);
            // If we take too much context, cut from the left
            String leftString = textLayer.stringify(largeWindow.getLeftContext(LARGE_CONTEXT_RADIUS));
            // Caps the shown left context at 500 characters and keeps the end next to the node.
            // For example, 800 characters become "…" plus the last 500.
            if (leftString.length() > 500) {
                leftString = "…" + leftString.substring(leftString.length() - 500);
            }
            left.setText(leftString);
            node.setText(textLayer.stringify(largeWindow.getNode()));
            // If we take too much context, cut from the right
            String rightString = textLayer.stringify(largeWindow.getRightContext(LARGE_CONTEXT_RADIUS));
            // Keeps the first 500 characters, the part next to the node.
            if (rightString.length() > 500) {
                rightString = rightString.substring(0, 500) + "…";
            }
            right.setText(rightString);
            // Keeps the pane at least as tall as the wrapped text.
            flowPane.minHeightProperty().bind(textFlow.heightProperty());
            flowPane.setRowValignment(VPos.TOP);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure only the left text shows an error, and largeWindow may remain unset.
            left.textProperty().bind(I18n.getMessageProperty("kwic.concordanceLine.tooltipError"));
        }
    }

    /**
     * Needs largeWindow from a successful setUp. Copies the full context, not the 500-character
     * display.
     */
    @FXML
    protected void copy() {
        List<Token> tokens = largeWindow.getLeftContext(LARGE_CONTEXT_RADIUS);
        tokens.addAll(largeWindow.getNode());
        tokens.addAll(largeWindow.getRightContext(LARGE_CONTEXT_RADIUS));
        ClipboardUtil.setClipboard(textLayer.stringify(tokens));
    }

    /**
     * Gets a large context window (see {@link ContextWindowTooltipView#LARGE_CONTEXT_RADIUS}) around
     * the node of the specified context window.
     */
    private ContextWindow getLargeWindow(CorpusExtent nodeExtent, File indexDir) throws IOException {
        // The conversion takes an iterator, so the single node extent is wrapped in one.
        List<CorpusExtent> extentAsList = new ArrayList<>();
        extentAsList.add(nodeExtent);
        FiniteExtentIterator extentAsIterator = new FiniteExtentIterator(extentAsList);
        IndexSearcher indexSearcher = new IndexSearcher(indexDir);
        List<IndexDocumentExtent> docExtents = indexSearcher.convertFileExtentsToDocExtents(extentAsIterator);
        // Only the first document extent is used; the node is taken to start in that document.
        int docId = docExtents.get(0).getStartDocId();
        Document loadedDocument = indexSearcher.loadDocument(docId);
        WindowsExtractor extractor = new WindowsExtractor(
                loadedDocument,
                docExtents,
                LARGE_CONTEXT_RADIUS, // We take a large context here and display as much as we can
                indexSearcher,
                docId,
                indexSearcher.getIndexDetails().getCorpusPosition(docId)
        );
        // Only one extent was given, so the first window is the one around the node.
        return extractor.getWindows().get(0);
    }

}
