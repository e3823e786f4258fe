/*
 * Shows search results as a keyword-in-context table in which each row is a ContextWindow, with
 * number, file, left context, node and right context columns. The static factories create those
 * columns and attribute columns built from the corpus overlay configuration. The constructor only
 * creates the five fixed columns. setUp must run before the table is shown, because it stores the
 * KwicToolView and KwicConfig that the cell, tooltip, popup and filter code later reads. Token
 * cells are rich text areas that each update rebuilds from filter matches and user annotations.
 * The annotations under the mouse are kept in a list shared by all cells, so row tooltips stay
 * hidden while an annotation tooltip is up.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.userannotation.UserAnnotation;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.Token;
import cynezo.ir.search.TokenSegment;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.DetailsList;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.InteractiveTooltip;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.contextfilter.ContextFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.nodefilter.NodeFilter;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.AttributeType;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfig;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfigApplier;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.IntRange;
import cynezo.util.StringUtil;
import cynezo.util.collection.CachingList;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.NaturalListComparator;
import cynezo.util.collection.ObservableCachingList;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.richtext.event.MouseOverTextEvent;

/**
 * ColumnFilterTable used to display the key words in context of a search.
 */
public class KwicTable extends ColumnFilterTable<ContextWindow> {

  /**
   * Each fixed-column factory takes its header text from the given internationalisation key; the
   * context and node columns hold token lists.
   */
  public static TableColumn<ContextWindow, Integer> createNumberColumn() {
    return TableViewUtil.createInternationalColumn("kwic.numberColumn");
  }

  public static TableColumn<ContextWindow, String> createFileColumn() {
    return TableViewUtil.createInternationalColumn("kwic.fileColumn");
  }

  public static TableColumn<ContextWindow, List<Token>> createLeftContextColumn() {
    return TableViewUtil.createInternationalColumn("kwic.leftColumn");
  }

  public static TableColumn<ContextWindow, List<Token>> createNodeContextColumn() {
    return TableViewUtil.createInternationalColumn("kwic.nodeColumn");
  }

  public static TableColumn<ContextWindow, List<Token>> createRightContextColumn() {
    return TableViewUtil.createInternationalColumn("kwic.rightColumn");
  }

  /**
   * Builds one column per attribute of each element, in the order filterAndReorderAttributes
   * returns, then appends one UserAnnotationAttributeColumn per user annotation attribute name.
   * For example, an element with attributes [a, b] plus one user attribute gives three columns,
   * with the user column last.
   */
  public static List<AttributeColumn<ContextWindow>> createAttributeColumns(Corpus corpus) {
    List<AttributeColumn<ContextWindow>> attributeColumns = new ArrayList<>();
    OverlayConfig overlayConfig = corpus.getSubcorpusOverlayConfig();
    OverlayConfigApplier overlayConfigApplier = new OverlayConfigApplier(overlayConfig);
    List<Entry<String, List<String>>> elementsWithAttributes = overlayConfigApplier
        .filterAndReorderAttributes(corpus.getAttributeValues());
    // filter out user annotations, which are displayed by another column
    elementsWithAttributes.removeIf(elementWithAttribute -> elementWithAttribute.getKey().equals("lb-annotation"));
    for (Entry<String, List<String>> elementWithAttributes : elementsWithAttributes) {
      String elementName = elementWithAttributes.getKey();
      List<String> attributes = elementWithAttributes.getValue();
      for (String attributeName : attributes) {
        attributeColumns.add(createAttributeColumn(overlayConfigApplier, elementName, attributeName));
      }
    }
    corpus.getUserAnnotationAttributes().forEach(attributeName -> attributeColumns.add(new UserAnnotationAttributeColumn(attributeName)));
    return attributeColumns;
  }

  /**
   * Creates a column with no Filterable.
   */
  public static AttributeColumn<ContextWindow> createAttributeColumn(OverlayConfigApplier overlayConfigApplier, String elementName, String attributeName) {
    return createAttributeColumn(overlayConfigApplier, elementName, attributeName, Optional.empty());
  }

  /**
   * A null filterable becomes Optional.empty.
   */
  public static AttributeColumn<ContextWindow> createAttributeColumn(OverlayConfigApplier overlayConfigApplier, String elementName, String attributeName, Filterable<ContextWindow> filterable) {
    return createAttributeColumn(overlayConfigApplier, elementName, attributeName, Optional.ofNullable(filterable));
  }

  /**
   * The header reads "elementLabel: attributeLabel" using the overlay's labels; if the type lookup
   * throws NullPointerException, the column gets a null attribute type.
   */
  public static AttributeColumn<ContextWindow> createAttributeColumn(OverlayConfigApplier overlayConfigApplier, String elementName, String attributeName, Optional<Filterable<ContextWindow>> filterable) {
    String text = overlayConfigApplier.getElementLabel(elementName) + ": " + overlayConfigApplier.getAttributeLabel(elementName, attributeName);
    AttributeType attributeType = null;
    try {
      attributeType = overlayConfigApplier.getAttributeType(elementName, attributeName);
    } catch (NullPointerException e) {
      // is already null by default
    }
    return new AttributeColumn<>(text, attributeType, elementName, attributeName, filterable);
  }

  /**
   * Compared by identity in getColumnType and setUpColumnHeader, so these exact instances must be
   * the ones placed in the table.
   */
  public final TableColumn<ContextWindow, Integer> numberColumn;
  public final TableColumn<ContextWindow, String> fileColumn;
  public final TableColumn<ContextWindow, List<Token>> leftContextColumn;
  public final TableColumn<ContextWindow, List<Token>> nodeColumn;
  public final TableColumn<ContextWindow, List<Token>> rightContextColumn;

  /**
   * Shared by every token cell of this table; holds the user annotations currently under the
   * mouse, and while it is non-empty the row tooltips are unbound to null.
   */
  private final ObservableList<UserAnnotation> annotationsWithMouseOver;
  /**
   * Null until setUp runs; an empty Optional is accepted, but row tooltips, the filter popup and
   * annotation deletion call orElseThrow on it.
   */
  private Optional<KwicToolView> kwicToolView;
  /**
   * Null until setUp runs; column values, cell strings, context radius and text layer are all read
   * from it.
   */
  private KwicConfig kwicConfig;

  public KwicTable() {
    // The disk caching preference is read once here, so changing it later does not affect an
    // existing table.
    super(PreferencesManager.getDiskCaching().getEnabled() ? new ObservableCachingList<>(new CachingList<>()) : FXCollections.observableArrayList());
    this.annotationsWithMouseOver = FXCollections.observableArrayList();
    numberColumn = createNumberColumn();
    fileColumn = createFileColumn();
    leftContextColumn = createLeftContextColumn();
    nodeColumn = createNodeContextColumn();
    rightContextColumn = createRightContextColumn();
  }

  /**
   * The order of steps matters: super.setUp receives the columns first, and the max widths must be
   * set before setTableWidthListener, whose first split reads them.
   */
  public void setUp(Optional<KwicToolView> kwicToolView, KwicConfig kwicConfig) {
    this.kwicToolView = kwicToolView;
    this.kwicConfig = kwicConfig;
    super.setUp(List.of(numberColumn, fileColumn, leftContextColumn, nodeColumn, rightContextColumn), kwicToolView.orElse(null));
    leftContextColumn.getStyleClass().add("left-context-column");
    nodeColumn.getStyleClass().add("node-column");
    // The max widths also serve as relative weights for the first width split: file 4000, left
    // 25000, node 5000, right 25000; the number column is left out of that split.
    numberColumn.setMaxWidth(3000);
    fileColumn.setMaxWidth(4000);
    leftContextColumn.setMaxWidth(25000);
    nodeColumn.setMaxWidth(5000);
    rightContextColumn.setMaxWidth(25000);
    // Each new cell builds its own graphic once through getTableCell and reuses it on every
    // update.
    numberColumn.setCellFactory((column) -> TableViewUtil.createNumberColumnCell());
    fileColumn.setCellFactory((column) -> getTableCell(this::createFileCellGraphic, this::updateFileCellGraphic));
    leftContextColumn.setCellFactory((column) -> getTableCell(this::createLeftCellGraphic, this::updateLeftContextGraphic));
    nodeColumn.setCellFactory((column) -> getTableCell(this::createNodeCellGraphic, this::updateNodeGraphic));
    rightContextColumn.setCellFactory((column) -> getTableCell(this::createRightCellGraphic, this::updateRightContextGraphic));
    setTableWidthListener();
    // Compares the reversed lists, so the end of the left context, which sits next to the node, is
    // compared first.
    leftContextColumn.setComparator((list1, list2) -> new NaturalListComparator<Token>().compare(Lists.reverse(list1), Lists.reverse(list2)));
    rightContextColumn.setComparator(new NaturalListComparator<>());
    nodeColumn.setComparator(new NaturalListComparator<>());
    // setSortable resets this after every call, so the number column stays unsortable.
    numberColumn.setSortable(false);
    // Each non-empty row gets a fresh tooltip that shows the whole context window.
    setRowFactory(tableView -> new TableRow<>() {
      @Override
      public void updateItem(ContextWindow window, boolean isEmpty) {
        super.updateItem(window, isEmpty);
        if (window != null && !isEmpty) {
          InteractiveTooltip tooltip = new InteractiveTooltip();
          // The tooltip FXML is loaded each time the tooltip is shown; on IOException the trace is
          // printed and the tooltip stays without a graphic.
          tooltip.setOnShown(windowEvent -> {
            try {
              ControlledFxml<ContextWindowTooltipView, Parent> fxml = new ControlledFxml<>(ContextWindowTooltipView.class, "ContextWindowTooltip.fxml");
              fxml.getController().setUp(window, kwicToolView.orElseThrow().getCorpus().getIndexDir(), kwicConfig.getTextLayer());
              tooltip.setGraphic(fxml.getRoot());
            } catch (IOException e) {
              e.printStackTrace();
            }
          });
          // Binding a new tooltip replaces the row's previous binding; the tooltip resolves to
          // null while any annotation is under the mouse, so the two tooltips never overlap.
          tooltipProperty().bind(Bindings.when(Bindings.size(annotationsWithMouseOver).isEqualTo(0)).then(tooltip).otherwise((InteractiveTooltip) null));
        } else {
          // Unbinds first, because setting a bound property throws.
          tooltipProperty().unbind();
          this.setTooltip(null);
        }
      }
    });
  }

  @SuppressWarnings("unchecked")
  @Override
  public <U> ColumnType getColumnType(TableColumn<ContextWindow, U> column) {
    if (column==numberColumn) {
      return ColumnType.NUMBER;
    } else if (column==fileColumn) {
      return ColumnType.STRING;
    } else if (column==nodeColumn) {
      return ColumnType.TOKENS;
    } else if (column==leftContextColumn || column==rightContextColumn) {
      return ColumnType.CONTEXT_TOKENS;
    } else {
      return ((AttributeColumn<ContextWindow>) column).getColumnType();
    }
  }

  @Override
  public <U> Function<ContextWindow, U> getColumnValueFactory(TableColumn<ContextWindow, U> column) {
    return kwicConfig.getColumnValueFactory(column);
  }

  @Override
  public void setSortable(boolean sortable) {
    // Clears numberColumn's sortability after the superclass call, whatever the argument was.
    PlatformUtil.runNowOrLater(() -> {
      super.setSortable(sortable);
      numberColumn.setSortable(false);
    });
  }

  @Override
  public String getFilterString() {
    // Both overrides pass the one-argument formatter to the private helper below, which splits the
    // filters into groups, formats each group and joins them.
    return getFilterString(filters -> getFilterString(filters));
  }

  @Override
  public String getFilterDisplayString() {
    return getFilterString(filters -> getFilterDisplayString(filters));
  }

  @Override
  protected <U> String getCellString(TableColumn<ContextWindow, U> column, ContextWindow contextWindow) {
    return kwicConfig.getCellString(column, contextWindow);
  }

  @Override
  protected <U> void setUpColumnHeader(TableColumn<ContextWindow, U> column) {
    // The number and file columns get a plain label header with a tooltip and no filter button.
    if (column==numberColumn || column==fileColumn) {
      Label label = LabelUtil.createLabel(column.textProperty());
      label.setTooltip(TooltipUtil.createTooltip(column.textProperty()));
      column.setGraphic(label);
    } else {
      super.setUpColumnHeader(column);
      // Marks the filter button on context, node and file-independent columns; the lookup needs
      // the superclass header graphic to contain a node with the filter-button style class.
      if (!UserAnnotationAttributeColumn.isProperAttributeColumn(column)) {
        column.getGraphic().lookup(".filter-button").getStyleClass().add("context-filter-button");
      }
    }
  }

  @Override
  protected <U> Node loadColumnFilterPopupContent(TableColumn<ContextWindow, U> column, Runnable closePopupMethod) throws IOException {
    // The controller instance exists before the FXML loads and is set up afterwards; the tool view
    // must be present or orElseThrow fails.
    KwicColumnFilterPopupView<U> popupView = new KwicColumnFilterPopupView<>();
    ControlledFxml<KwicColumnFilterPopupView<U>, Parent> popup = new ControlledFxml<>(popupView, ColumnFilterPopupView.class.getResource("ColumnFilterPopup.fxml"));
    popupView.setUp(kwicToolView.orElseThrow(), this, column, closePopupMethod);
    return popup.getRoot();
  }


  /**
   * The graphic is created once per cell and kept across updates; the updater receives the whole
   * row ContextWindow rather than the cell item, so each column draws from the window.
   */
  private <T, U extends Node> TableCell<ContextWindow, T> getTableCell(Supplier<U> graphicGenerator, BiConsumer<U, ContextWindow> graphicUpdater) {
    U graphic = graphicGenerator.get();
    return new TableCell<>() {

      @Override
      protected void updateItem(T item, boolean isEmpty) {
        super.updateItem(item, isEmpty);
        // Text is always cleared because these cells show only the graphic.
        setText(null);
        // A cell shows nothing when it is empty, its item is null, or it has no row or row item.
        if (!isEmpty && item!=null && getTableRow()!=null && getTableRow().getItem()!=null) {
          graphicUpdater.accept(graphic, (ContextWindow) getTableRow().getItem());
          setGraphic(graphic);
        } else {
          setGraphic(null);
        }
      }
    };
  }

  private HBox createFileCellGraphic() {
    HBox hBox = new HBox(new Label()); // created here to center text label
    hBox.setAlignment(Pos.CENTER_LEFT);
    return hBox;
  }

  /**
   * For a non-empty name, the min width is Region.USE_PREF_SIZE (negative infinity), so the label
   * does not shrink below its text; an empty name gets 1.0.
   */
  private void updateFileCellGraphic(HBox graphic, ContextWindow contextWindow) {
    String filename = contextWindow.getFileName();
    Label label = (Label) graphic.getChildren().get(0);
    label.setText(filename);
    if (filename.isEmpty()) {
      label.setMinWidth(1.0);
    } else {
      label.setMinWidth(Double.NEGATIVE_INFINITY);
    }
  }

  /**
   * The node is centred, the left context is pushed right toward the node, and the right context
   * is pushed left.
   */
  private StackPane createNodeCellGraphic() {
    return createTokensCellGraphic(Pos.CENTER);
  }

  private StackPane createLeftCellGraphic() {
    return createTokensCellGraphic(Pos.CENTER_RIGHT);
  }

  private StackPane createRightCellGraphic() {
    return createTokensCellGraphic(Pos.CENTER_LEFT);
  }

  /**
   * Returns one highlight per visible annotation that intersects the extent, with token offsets
   * relative to the extent start; the result is empty when there is no tool view. For example,
   * extent start 100 and annotation 103–105 give 3–5. Ranges may fall outside the cell;
   * updateTokensCellGraphic drops or clips them.
   */
  private List<Highlight> getUserHighlights(CorpusExtent extent) {
    List<Highlight> highlights = new ArrayList<>();
    kwicToolView.ifPresent(ktv -> ktv.getVisibleAnnotations().forEach(annotation -> {
      if (annotation.getExtent().intersects(extent)) {
        IntRange range = convertToIntRangeRelativeTo(annotation.getExtent(), extent.getStartPosition());
        highlights.add(new Highlight(range, "user-annotation", annotation));
      }
    }));
    return highlights;
  }

  /**
   * The assert is checked only when assertions are enabled; offsets are computed from the rounded
   * extent, so start token 7 against reference token 5 gives 2.
   */
  private IntRange convertToIntRangeRelativeTo(CorpusExtent extent, CorpusPosition referencePoint) {
    assert extent.getItemId()==referencePoint.getItemId();
    extent = extent.rounded();
    int startOffset = extent.getStartTokenNumber() - referencePoint.getTokenNumber();
    int endOffset = extent.getEndTokenNumber() - referencePoint.getTokenNumber();
    return new IntRange(startOffset, endOffset);
  }

  /**
   * The area is read-only and does not wrap; its width is later bound to its text, so the
   * StackPane alignment decides where the text sits in the cell.
   */
  private StackPane createTokensCellGraphic(Pos alignment) {
    RichTextAreaWithAnnotations styledArea = new RichTextAreaWithAnnotations();
    styledArea.setEditable(false);
    styledArea.setWrapText(false);
    InteractiveTooltip tooltip = new InteractiveTooltip();
    tooltip.getStyleClass().add("user-annotation-tooltip");
    TooltipUtil.fixHeightBug(tooltip);
    PauseTransition tooltipHider = new PauseTransition(tooltip.getHideDelay()); // time to reach the tooltip's delete buttons
    tooltipHider.setOnFinished(finished -> tooltip.hide());
    // Mouse-over events start only after the pointer rests 500 ms on a character.
    styledArea.setMouseOverTextDelay(Duration.ofMillis(500));
    styledArea.addEventHandler(MouseOverTextEvent.MOUSE_OVER_TEXT_BEGIN, mouseOverEvent -> {
      // No annotation at that character hides the tooltip.
      List<UserAnnotation> annotations = styledArea.getAnnotationsAt(mouseOverEvent.getCharacterIndex());
      if (annotations.isEmpty()) {
        tooltip.hide();
      } else {
        // The tooltip is rebuilt and reopened only when the annotations under the mouse differ
        // from the last recorded set, so moving inside the same annotation does not reopen it.
        if (!annotations.equals(annotationsWithMouseOver)) {
          VBox tooltipGraphic = new VBox();
          // Adds one block per annotation, each with its attributes and a delete button, and a
          // separator before every block after the first.
          for (int i = 0; i < annotations.size(); i++) {
            UserAnnotation annotation = annotations.get(i);
            DetailsList detailsList = new DetailsList();
            annotation.getAttributes().forEach(detailsList::add);
            HBox.setHgrow(detailsList, Priority.ALWAYS);
            detailsList.setMinWidth(Region.USE_PREF_SIZE); // not narrower, so its lines don't wrap into a tall tooltip
            Button deleteButton = ButtonUtil.createButton(
                new FontSizeFontIcon("fas-times"),
                TooltipUtil.createTooltip(I18n.getMessageProperty("deleteButton.tooltip")),
                "icon-button");
            // Deleting removes the annotation from the corpus's uncommitted annotations and
            // force-hides the tooltip.
            deleteButton.setOnAction(actionEvent -> {
              kwicToolView.orElseThrow().getCorpus().getUncommittedUserAnnotations().remove(annotation);
              tooltip.forceHide();
            });
            HBox annotationContainer = new HBox(detailsList, deleteButton);
            if (i > 0) {
              tooltipGraphic.getChildren().add(new Separator());
            }
            tooltipGraphic.getChildren().add(annotationContainer);
          }
          tooltip.setGraphic(tooltipGraphic);
          // Shown 10 px right of and 8 px below the mouse's screen position.
          tooltip.show(styledArea, mouseOverEvent.getScreenPosition().getX() + 10, mouseOverEvent.getScreenPosition().getY() + 8);
        }
      }
      // Updated in every case, including empty, so row tooltips return once the mouse leaves
      // annotated text.
      annotationsWithMouseOver.setAll(annotations);
    });
    // Leaving the area clears the shared list and starts the delayed hide rather than hiding at
    // once.
    styledArea.addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
      annotationsWithMouseOver.clear();
      tooltipHider.playFromStart();
    });
    // Scroll and mouse events are consumed and refired on the parent, so the table handles
    // scrolling, selection and clicks instead of the text area.
    EventHandler<Event> passEventToParentInstead = event -> {
      event.consume(); // don't let it be handled by the text area itself
      Parent parent = styledArea.getParent();
      if (parent!=null) {
        parent.fireEvent(event.copyFor(event.getSource(), parent));
      }};
    styledArea.addEventFilter(ScrollEvent.SCROLL, passEventToParentInstead);
    styledArea.addEventFilter(MouseEvent.MOUSE_CLICKED, passEventToParentInstead);
    styledArea.addEventFilter(MouseEvent.MOUSE_PRESSED, passEventToParentInstead);
    styledArea.addEventFilter(MouseEvent.MOUSE_RELEASED, passEventToParentInstead);
    styledArea.addEventFilter(MouseEvent.MOUSE_DRAGGED, passEventToParentInstead);
    // Relies on the area's first child being a VirtualFlow whose first child is the paragraph
    // container; any other layout makes these casts fail.
    VirtualFlow<?, ?> virtualFlow = (VirtualFlow<?, ?>) styledArea.getChildrenUnmodifiable().get(0);
    ObservableList<Node> paragraphs = ((Parent) virtualFlow.getChildrenUnmodifiable().get(0)).getChildrenUnmodifiable();
    // Each time the paragraph nodes change, the min and max widths are rebound to the right edge
    // of the last Text node, so the area is exactly as wide as its text.
    paragraphs.addListener((ListChangeListener<Object>) change -> {
      Region paragraphBox = (Region) styledArea.lookup(".paragraph-box");
      Region paragraphText = (Region) styledArea.lookup(".paragraph-text");
      if (paragraphBox != null && paragraphText != null) {
        Node lastText = paragraphText.getChildrenUnmodifiable().stream()
            .filter(node -> node instanceof Text)
            .reduce((first, second) -> second)
            .orElse(null);
        if (lastText != null) {
          styledArea.minWidthProperty().unbind();
          styledArea.maxWidthProperty().unbind();
          ReadOnlyObjectProperty<Double> maxXProperty = BindingUtil.mapToProperty(lastText.boundsInParentProperty(), Bounds::getMaxX);
          styledArea.minWidthProperty().bind(maxXProperty);
          styledArea.maxWidthProperty().bind(maxXProperty);
          styledArea.requestLayout();
          // Layout is requested now, again whenever the text width changes, and once more on a
          // later pulse, so the bound widths take effect after the text is measured.
          paragraphText.widthProperty().addListener((observable, oldWidth, newWidth) -> styledArea.requestLayout());
          Platform.runLater(styledArea::requestLayout);
        }
      }
    });
    StackPane pane = new StackPane(styledArea);
    StackPane.setAlignment(styledArea, alignment);
    return pane;
  }

  /**
   * The filter on the node column is cast to NodeFilter; its match extents and the user highlights
   * are both relative to the start of the node.
   */
  private void updateNodeGraphic(StackPane graphic, ContextWindow contextWindow) {
    ColumnFilter<?> columnFilter = getFilterForColumn(nodeColumn);
    List<Pair<Integer, Integer>> filterHighlightExtents = columnFilter==null ?
        List.of() :
        ((NodeFilter<?>) columnFilter.predicateFilter).getMatchExtents(contextWindow.getNodeExtent());
    updateTokensCellGraphic(graphic, contextWindow.getNode(), filterHighlightExtents, getUserHighlights(contextWindow.getNodeExtent()));
  }

  /**
   * Filter match extents come back relative to a left context of the maximum radius, so they shift
   * by maxRadius minus the shown size. For example, with max 10, 4 tokens shown and match (7,8),
   * the offset 6 gives (1,2).
   */
  private void updateLeftContextGraphic(StackPane graphic, ContextWindow contextWindow) {
    ColumnFilter<?> columnFilter = getFilterForColumn(leftContextColumn);
    List<Pair<Integer, Integer>> filterHighlightExtents = columnFilter==null ?
        List.of() :
        ((ContextFilter) columnFilter.predicateFilter).getMatchExtents(contextWindow.getNodeExtent());
    int contextRadius = kwicConfig.getContextRadius();
    List<Token> tokens = contextWindow.getLeftContext(contextRadius);
    int contextOffsetFromMax = PreferencesManager.getKwic().getMaxContextRadius() - tokens.size();
    filterHighlightExtents = CollectionUtil.map(filterHighlightExtents,
        (pair) -> new Pair<>(pair.getKey() - contextOffsetFromMax, pair.getValue() - contextOffsetFromMax));
    // User highlights are relative to the full left extent, so they shift by the full size minus
    // the shown size. For example, 12 full and 4 shown give an offset of 8, so 9–10 becomes 1–2.
    int contextOffsetFromExtent = contextWindow.getLeftContext(Integer.MAX_VALUE).size() - tokens.size();
    List<Highlight> userHighlights = CollectionUtil.map(getUserHighlights(contextWindow.getLeftExtent()),
        (highlight) -> highlight.move(-contextOffsetFromExtent));
    updateTokensCellGraphic(graphic, tokens, filterHighlightExtents, userHighlights);
  }

  /**
   * The right context starts at the node, so both highlight lists are used without shifting.
   */
  private void updateRightContextGraphic(StackPane graphic, ContextWindow contextWindow) {
    ColumnFilter<?> columnFilter = getFilterForColumn(rightContextColumn);
    List<Pair<Integer, Integer>> highlightExtents = columnFilter==null ?
        List.of() :
        ((ContextFilter) columnFilter.predicateFilter).getMatchExtents(contextWindow.getNodeExtent());
    int contextRadius = kwicConfig.getContextRadius();
    List<Token> tokens = contextWindow.getRightContext(contextRadius);
    updateTokensCellGraphic(graphic, tokens, highlightExtents, getUserHighlights(contextWindow.getRightExtent()));
  }

  /**
   * Rebuilds the area: highlights are merged, kept only if they overlap [0, size) or are empty at
   * 0, sorted by start and clipped, and each token then fills two slots, a separator and its text.
   */
  private void updateTokensCellGraphic(StackPane graphic, List<Token> tokens, List<Pair<Integer, Integer>> filterHighlightExtents, List<Highlight> userHighlights) {
    RichTextAreaWithAnnotations styledArea = (RichTextAreaWithAnnotations) graphic.getChildren().get(0);
    styledArea.clear();
    styledArea.clearAnnotations();
    List<Highlight> highlights = CollectionUtil.map(filterHighlightExtents, pair -> new Highlight(new IntRange(pair), "filter-match", null));
    highlights.addAll(userHighlights);
    highlights = highlights.stream()
        .filter(highlight -> (highlight.getStart() < tokens.size() && highlight.getEnd() > 0)
            || (highlight.getStart() == 0 && highlight.getEnd() == 0)) // also keep empty highlights at position zero
        .sorted(Comparator.comparing(Highlight::getStart))
        .map(highlight -> highlight.clip(0, tokens.size()))
        .collect(Collectors.toList());
    TextLayer textLayer = kwicConfig.getTextLayer();

    // add token parts
    List<String> strings = new ArrayList<>();
    List<String> stringStyles = new ArrayList<>();
    List<List<String>> stringStyleClasses = new ArrayList<>();
    for (Token token : tokens) {
      // Slot 2i is a zero-width space with the "empty" class, so a highlight can mark a position
      // even when it has no text; slot 2i+1 holds the token string.
      strings.add("\u200b");
      strings.add(textLayer.stringify(List.of(token)));
      stringStyles.add("");
      stringStyles.add("");
      stringStyleClasses.add(CollectionUtil.listOf("empty"));
      stringStyleClasses.add(new ArrayList<>());
    }
    // These slot start offsets come from the stringified tokens, so annotation character ranges
    // line up only if the segments appended later add up to the same text.
    List<Integer> stringStarts = StringUtil.getStartPositions(strings);
    for (Highlight highlight : highlights) {
      // Token range [s, e) maps to slots [2s, max(2s+1, 2e)). For example, (1,3) covers slots 2–5,
      // and the empty highlight (0,0) covers only slot 0.
      int startI = highlight.getStart() * 2;
      int endI = Math.max(startI + 1, highlight.getEnd() * 2);
      for (int i = startI; i < endI; i++) {
        // A style class is added once per slot; the inline style of a later-sorted annotation
        // overwrites an earlier one on the same slot.
        if (highlight.styleClass() != null) {
          CollectionUtil.addIfNotPresent(stringStyleClasses.get(i), highlight.styleClass());
        }
        UserAnnotation annotation = highlight.userAnnotation();
        if (annotation != null) {
          // A missing fill or border colour becomes transparent.
          String backgroundColor = annotation.getColor() == null ? "transparent" : ColorUtils.toRgbaString(annotation.getColor());
          String borderColor = annotation.getBorderColor() == null ? "transparent" : ColorUtils.toRgbaString(annotation.getBorderColor());
          stringStyles.set(i, "-rtfx-background-color: " + backgroundColor + "; -rtfx-border-stroke-color: " + borderColor);
          styledArea.addAnnotation(stringStarts.get(i), stringStarts.get(i) + strings.get(i).length(), annotation);
        }
      }
    }

    // assemble
    for (int i = 0; i < tokens.size(); i++) {
      Token token = tokens.get(i);
      int j = i * 2;
      styledArea.append(strings.get(j), new Pair<>(stringStyles.get(j), stringStyleClasses.get(j)));
      List<TokenSegment> tokenSegments = token.getSegments();
      Map<String, String> tokenAttributes = token.getAttributes();
      for (TokenSegment segment : tokenSegments) {
        styledArea.append(segment.toString(textLayer, tokenAttributes),
            new Pair<>(stringStyles.get(j + 1), CollectionUtil.withAll(stringStyleClasses.get(j + 1), segment.type().getStyleClass())));
      }
    }
  }

  /**
   * Adjusts the column widths when the table width changes.
   * On the first change, the table width is split among the file and context columns
   * in proportion to their max widths. Afterwards, all columns are scaled by the ratio
   * of the new to the old table width.
   */
  private void setTableWidthListener() {
    widthProperty().addListener(new ChangeListener<>() {
      // This flag belongs to this listener only, so the proportional split happens only on the
      // first width change.
      private boolean unchanged = true;
      @Override
      public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
        if (unchanged) {
          unchanged = false;
          // For example, a table width of 1180 and a weight total of 59000 give file 80, left 500,
          // node 100 and right 500.
          double tableWidth = newValue.doubleValue();
          double totalMaxWidth = fileColumn.getMaxWidth() + leftContextColumn.getMaxWidth() + nodeColumn.getMaxWidth() + rightContextColumn.getMaxWidth();
          setColumnWidth(fileColumn, tableWidth * fileColumn.getMaxWidth() / totalMaxWidth);
          setColumnWidth(leftContextColumn, tableWidth * leftContextColumn.getMaxWidth() / totalMaxWidth);
          setColumnWidth(nodeColumn, tableWidth * nodeColumn.getMaxWidth() / totalMaxWidth);
          setColumnWidth(rightContextColumn, tableWidth * rightContextColumn.getMaxWidth() / totalMaxWidth);
        } else {
          // Later changes scale every column, including the number column, by the new-to-old width
          // ratio, for example 1.5 when 800 grows to 1200.
          double scaleFactor = newValue.doubleValue() / oldValue.doubleValue();
          for (TableColumn<ContextWindow, ?> column : getColumns()) {
            setColumnWidth(column, column.getWidth() * scaleFactor);
          }
        }
      }
    });
  }

  /**
   * Forces the width by pinning min, pref and max to newWidth, then restores the original min and
   * max limits.
   */
  private void setColumnWidth(TableColumn<ContextWindow, ?> column, double newWidth) {
    double minWidth = column.getMinWidth();
    double maxWidth = column.getMaxWidth();
    column.setMinWidth(newWidth);
    column.setPrefWidth(newWidth);
    column.setMaxWidth(newWidth);
    column.setMinWidth(minWidth);
    column.setMaxWidth(maxWidth);
  }

  private String getFilterString(Function<Collection<Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>>>, String> subfunction) {
    // No filters gives an empty string.
    if (columnFilters.isEmpty()) return "";
    // Filters on proper attribute columns go in the true group and all others in the false group;
    // each group is formatted separately.
    Map<Boolean, List<Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>>>> filtersByType = CollectionUtil.divideIntoBuckets(columnFilters.entrySet(),
        entry -> UserAnnotationAttributeColumn.isProperAttributeColumn(entry.getKey()));
    List<Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>>> xmlFilters = filtersByType.getOrDefault(true, List.of());
    List<Entry<TableColumn<ContextWindow, ?>, ColumnFilter<?>>> contextFilters = filtersByType.getOrDefault(false, List.of());
    String xmlFilterDisplayString = subfunction.apply(xmlFilters);
    String contextFilterDisplayString = subfunction.apply(contextFilters);
    // If only one group has filters, its string is returned alone.
    if (xmlFilters.isEmpty()) return contextFilterDisplayString;
    if (contextFilters.isEmpty()) return xmlFilterDisplayString;
    // A group with more than one filter is wrapped in parentheses, so two context filters and one
    // attribute filter give "(context) & attribute".
    if (contextFilters.size() > 1) contextFilterDisplayString = "(" + contextFilterDisplayString + ")";
    if (xmlFilters.size() > 1) xmlFilterDisplayString = "(" + xmlFilterDisplayString + ")";
    return contextFilterDisplayString + " & " + xmlFilterDisplayString;
  }

}
