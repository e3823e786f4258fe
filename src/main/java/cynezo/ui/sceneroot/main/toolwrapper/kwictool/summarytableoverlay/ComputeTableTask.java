/*
 * Builds the summary table for a KWIC tool on a background task, filling it with rows from one of
 * two kinds of computation chosen by the first selected category. For node or context categories,
 * concordance lines are grouped by the token-tag values of the chosen tokens. For attribute or
 * annotation categories, an extent iterator is built per value, iterators are intersected across
 * categories into composite rows, and the search hits inside each row's extents are counted. The
 * constructor snapshots the overlay's settings and the table's sort order. All table and
 * progress-bar changes are posted to the JavaFX thread, and the heavy work runs on the task thread
 * and in worker pools.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Pair;

import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.Corpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.userannotation.UserAnnotation;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.Token;
import cynezo.ir.search.TokenSegment;
import cynezo.ir.search.TokenSegmentType;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsubsumedExtentIterator;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.InterruptionChecker;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.AggregatorThreadPool;
import cynezo.util.concurrent.WaitableTask;

public class ComputeTableTask extends WaitableTask<Boolean> {

  /**
   * Placeholder for context positions that fall outside the text, used to pad short context
   * windows. getValuesForTokenTag recognises it by equality and shows its symbol instead of a tag
   * value.
   */
  private static final Token MISSING_TOKEN = new Token(
      Map.of(),
      new TokenSegment("", TokenSegmentType.WORD_OPENING_XML),
      new TokenSegment("⌀", TokenSegmentType.WORD),
      new TokenSegment("", TokenSegmentType.WORD_CLOSING_XML)
  );

  /**
   * Placeholder for positions between the first and last selected context positions that the user
   * did not select.
   */
  private static final Token SKIPPED_TOKEN = new Token(
      Map.of(),
      new TokenSegment("", TokenSegmentType.WORD_OPENING_XML),
      new TokenSegment("—", TokenSegmentType.WORD),
      new TokenSegment("", TokenSegmentType.WORD_CLOSING_XML)
  );

  /**
   * Extra pseudo-value appended to each attribute's values. It yields a row for extents that carry
   * none of the attribute's known values (see computeExtentIterator).
   */
  private static final String NO_MATCHING_ELEMENT = "(No match)";

  private final SummaryTableOverlayView overlayView;

  private final TableView<SummaryTableRow> summaryTable;
  private final ComboBox<TokenTag> tokenTagComboBox;
  private final ComboBox<String> annotationAttributeComboBox;
  private final Corpus corpus;
  private final FiniteExtentIterator filteredSubcorpusExtentIterator;
  private final List<CorpusExtent> filteredSearchExtents;
  private final List<ContextWindow> filteredLines;
  private final SummaryTableOverlayView.CategoryType categoryType;
  private final List<SummaryCategory> categories;
  private final boolean resetColumnVisibilities;
  /**
   * Copied at construction because execute clears the table's live sort order before the rows are
   * computed.
   */
  private final List<TableColumn<SummaryTableRow, ?>> previousSortOrder;

  /**
   * Set by computeTable only for an annotation category. It is then read by computeExtentIterator
   * from the pool threads.
   */
  private List<UserAnnotation> matchingAnnotations;

  /**
   * Maps each token to its value for the tag, keeping the placeholder symbol for missing or
   * skipped tokens and turning null into "NA". For example, [word, MISSING_TOKEN] with an untagged
   * word gives ["NA", "⌀"].
   */
  public static List<String> getValuesForTokenTag(List<Token> tokens, TokenTag tokenTag, Corpus corpus) {
    return tokens.stream()
        .map(token -> List.of(MISSING_TOKEN, SKIPPED_TOKEN).contains(token)
            ? token.getMainContent()
            : token.getTokenTagValue(tokenTag, corpus)
        ).map(value -> value == null ? "NA" : value).collect(Collectors.toList());
  }

  public ComputeTableTask(
      SummaryTableOverlayView overlayView,
      Corpus corpus,
      FiniteExtentIterator filteredSubcorpusExtentIterator,
      List<CorpusExtent> filteredSearchExtents,
      List<ContextWindow> filteredLines,
      Optional<SummaryTableOverlayView.CategoryType> previousCategoryType
  ) {
    this.overlayView = overlayView;
    this.summaryTable = overlayView.summaryTable;
    this.tokenTagComboBox = overlayView.tokenTagComboBox;
    this.annotationAttributeComboBox = overlayView.annotationAttributeComboBox;
    this.corpus = corpus;
    this.filteredSubcorpusExtentIterator = filteredSubcorpusExtentIterator;
    this.filteredSearchExtents = filteredSearchExtents;
    this.filteredLines = filteredLines;
    // Category type and categories are read once here, so later changes to the overlay do not
    // affect a running computation.
    this.categoryType = overlayView.categoryTypeProperty.get();
    // Only the first numberOfCategories selections take part; the first of them decides which
    // computation runs.
    this.categories = CollectionUtil.subListUpTo(
        overlayView.selectedCategories, overlayView.numberOfCategoriesProperty.get()
    );
    // True when the category type changed or there was no previous type. Column visibilities and
    // sort order are then reset instead of kept.
    this.resetColumnVisibilities = previousCategoryType.orElse(null) != categoryType;
    this.previousSortOrder = new ArrayList<>(summaryTable.getSortOrder());
  }

  /**
   * Returns true when the table is filled. An interruption caused by cancellation returns false,
   * and any other interruption is rethrown.
   */
  @Override
  protected Boolean execute() throws InterruptedException {
    try {
      // Prepare for computing
      Platform.runLater(() -> {
        summaryTable.setDisable(true);
        summaryTable.getItems().clear();
        summaryTable.getSortOrder().clear();
        overlayView.graphView.setDisable(true);
        overlayView.progressBar.setVisible(true);
      });

      // Compute the table
      computeTable();

      // Display the result
      Platform.runLater(() -> {
        summaryTable.setDisable(false);
        overlayView.graphView.setDisable(false);
        overlayView.progressBar.setVisible(false);
      });

      return true;
    } catch (InterruptedException e) {
      if (isCancelled()) {
        return false;
      }
      throw e;
    }
  }

  /**
   * Dispatches on the identity of the first category, comparing it against the overlay's node,
   * left and right option objects. A progress of -1 makes the JavaFX progress bar indeterminate
   * until a stage reports real progress.
   */
  private void computeTable() throws InterruptedException {
    setProgress(-1);

    SummaryCategory mainCategory = categories.get(0);
    if (mainCategory == overlayView.nodeOption) {
      computeTableRowsForNode();
    } else if (mainCategory == overlayView.leftOption) {
      computeTableRowsForContext(true);
    } else if (mainCategory == overlayView.rightOption) {
      computeTableRowsForContext(false);
    } else if (mainCategory instanceof AnnotationSummaryCategory) {
      // Only uncommitted annotations whose category name equals the selected annotation category
      // are used.
      matchingAnnotations = corpus.getUncommittedUserAnnotations().stream()
          .filter(annotation -> Objects.equals(
              annotation.getCategory(),
              ((AnnotationSummaryCategory) mainCategory).annotationCategory.getName()
          )).toList();

      // Annotations lacking the chosen attribute are grouped under "(No value)".
      // computeExtentIterator applies the same substitution, so the values match.
      List<String> attributeValues = matchingAnnotations.stream().map(
          annotation -> NullUtil.firstNotNull(
              annotation.getAttribute(annotationAttributeComboBox.getValue()), "(No value)"
          )
      ).distinct().collect(CollectionUtil.toMutableList());

      // An annotation summary has a single category, so its values are passed as the only inner
      // list.
      computeTableRowsForAttribute(CollectionUtil.listOf(attributeValues));
    } else {
      // Every category here is cast to Attribute, so this branch assumes that all selected
      // categories are attributes.
      List<List<String>> attributeValues = CollectionUtil.map(categories, category -> {
        Attribute attribute = (Attribute) category;
        List<String> values = corpus.getAttributeValues().getValues(
            attribute.elementName, attribute.attributeName
        );
        values.add(NO_MATCHING_ELEMENT);
        return values;
      });

      computeTableRowsForAttribute(attributeValues);
    }

  }

  private void computeTableRowsForNode() throws InterruptedException {
    computeTableRowsForTokens(ContextWindow::getNode);
  }

  /**
   * Selected positions are distances from the node starting at 1. They are turned into indexes
   * into a context list padded to maxContextRadius. With radius 5, left position 1 becomes index 4
   * (the token next to the node) and right position 1 becomes index 0.
   */
  private void computeTableRowsForContext(boolean isLeft) throws InterruptedException {
    int maxContextRadius = PreferencesManager.getKwic().getMaxContextRadius();
    List<Integer> contextIndexes = overlayView.contextPositionList.selectedValues.stream().map(
        i -> isLeft ? maxContextRadius - i : i - 1
    ).sorted().toList();

    computeTableRowsForTokens(contextWindow -> {
      List<Token> contextTokens = isLeft
          ? contextWindow.getLeftContext(maxContextRadius)
          : contextWindow.getRightContext(maxContextRadius);
      // Pads at the far end from the node: the front for left context, the end for right context.
      // Every window then has exactly maxContextRadius tokens, so the indexes point at the same
      // distances.
      List<Token> missingTokens = Collections.nCopies(
          maxContextRadius - contextTokens.size(), MISSING_TOKEN
      );

      contextTokens.addAll(isLeft ? 0 : contextTokens.size(), missingTokens);

      List<Token> selectedTokens = new ArrayList<>();
      // Takes every index from the smallest to the largest selected one, inserting SKIPPED_TOKEN
      // for gaps. With left indexes {2, 4}, this yields [token2, SKIPPED_TOKEN, token4]. An empty
      // selection gives an empty list, so all lines share one row.
      if (!contextIndexes.isEmpty()) {
        for (int i = contextIndexes.get(0); i <= contextIndexes.get(contextIndexes.size() - 1); i++) {
          if (contextIndexes.contains(i)) {
            selectedTokens.add(contextTokens.get(i));
          } else {
            selectedTokens.add(SKIPPED_TOKEN);
          }
        }
      }

      return selectedTokens;
    });
  }

  /**
   * Groups lines by the list of primary-tag values of their extracted tokens. The HashMap relies
   * on List equality, so equal value sequences share a row. Each row records the line's item id
   * and its tokens.
   */
  private void computeTableRowsForTokens(
      Function<ContextWindow, List<Token>> tokenExtractor
  ) throws InterruptedException {
    List<TokenTag> tokenTags = tokenTagComboBox.getItems();
    TokenTag primaryTokenTag = tokenTagComboBox.getValue();

    Map<List<String>, TokensTableRow> rows = new HashMap<>();
    for (ContextWindow contextWindow : filteredLines) {
      // Checked once per line, so cancellation takes effect between lines.
      InterruptionChecker.throwExceptionIfInterrupted();

      List<Token> tokens = tokenExtractor.apply(contextWindow);

      List<String> primaryValue = getValuesForTokenTag(tokens, primaryTokenTag, corpus);
      TokensTableRow row = rows.computeIfAbsent(
          primaryValue, pv -> new TokensTableRow(corpus, primaryTokenTag, pv, tokenTags)
      );

      row.add(contextWindow.getNodeExtent().getItemId(), tokens);
    }

    // Called before the block below, so the column update is queued on the JavaFX thread ahead of
    // adding the items.
    setTableColumnsForTokens();

    PlatformUtil.runOnFxThreadAndWaitInterruptibly(() -> {
      summaryTable.getItems().addAll(rows.values());

      // Keeps previously sorted columns that still exist. The table falls back to the frequency
      // column when the type changed or none of them survive.
      Set<TableColumn<SummaryTableRow, ?>> sortOrder = CollectionUtil.intersection(
          previousSortOrder, summaryTable.getColumns()
      );

      summaryTable.getSortOrder().setAll(
          resetColumnVisibilities || sortOrder.isEmpty() ? List.of(overlayView.frequencyColumn) : sortOrder
      );
    });
  }

  /**
   * The tokens, frequency and texts columns come first, followed by one column per other token
   * tag; the selected tag is left out.
   */
  private void setTableColumnsForTokens() {
    TokenTag selectedTokenTag = tokenTagComboBox.getValue();
    Platform.runLater(() -> {
      summaryTable.getColumns().setAll(
          overlayView.tokensColumn, overlayView.frequencyColumn, overlayView.textsColumn
      );
      for (TokenTag tokenTag : tokenTagComboBox.getItems()) {
        if (!tokenTag.equals(selectedTokenTag)) {
          summaryTable.getColumns().add(overlayView.tokenTagColumns.get(tokenTag));
        }
      }

      // On reset, widths are measured while every column is visible. Afterwards everything past
      // the first three columns is hidden.
      if (resetColumnVisibilities) {
        summaryTable.getColumns().forEach(column -> column.setVisible(true));
      }

      TableViewUtil.setColumnWidthsBasedOnMaxWidths(summaryTable);

      if (resetColumnVisibilities) {
        summaryTable.getColumns().stream().skip(3).forEach(column -> column.setVisible(false));
      }
    });
  }

  /**
   * Each row is one combination of category values. Hits are search results lying inside the row's
   * extents, and the text count is the number of distinct item ids among those hits.
   */
  private void computeTableRowsForAttribute(
      List<List<String>> attributeValues
  ) throws InterruptedException {
    InterruptionChecker.throwExceptionIfInterrupted();

    // Step 1 - Compute an iterator for each complete row
    List<Pair<List<String>, UnsubsumedExtentIterator>> iteratorsByCompositeValue = getIteratorsByCompositeValue(attributeValues);

    // Step 2 - Compute row properties
    List<List<String>> rowValues = CollectionUtil.map(iteratorsByCompositeValue, Pair::getKey);
    List<UnsubsumedExtentIterator> rowIterators = CollectionUtil.map(
        iteratorsByCompositeValue, Pair::getValue
    );
    List<Integer> rowElementCounts = CollectionUtil.map(
        rowIterators, FiniteExtentIterator::getExtentCount
    );
    List<Integer> rowTokenCounts = CollectionUtil.map(
        rowIterators, FiniteExtentIterator::getTokenCount
    );
    List<Integer> rowFileCounts = CollectionUtil.map(
        rowIterators, FiniteExtentIterator::getItemCount
    );

    // Step 3 - Compute rows for hits and text count
    List<Integer> rowHits = new ArrayList<>(rowValues.size());
    List<Set<Integer>> rowHitFileIds = new ArrayList<>(rowValues.size());
    computeHitsAndFileIds(rowIterators, rowHits, rowHitFileIds);

    // Build the rows
    ObservableList<SummaryTableRow> rows = FXCollections.observableArrayList();
    for (int i = 0; i < rowValues.size(); i++) {
      InterruptionChecker.throwExceptionIfInterrupted();
      rows.add(new AttributeTableRow(
          rowValues.get(i), rowHits.get(i), rowHitFileIds.get(i).size(), rowElementCounts.get(i),
          rowTokenCounts.get(i), rowFileCounts.get(i)
      ));
    }

    PlatformUtil.runOnFxThreadAndWaitInterruptibly(() -> {
      // Obtain sort order on a copy, since setting the columns will change it
      List<TableColumn<SummaryTableRow, ?>> sortOrder = previousSortOrder;

      boolean isNormalAttribute = categoryType == SummaryTableOverlayView.CategoryType.ATTRIBUTE;
      setTableColumnsForAttribute(isNormalAttribute);

      summaryTable.getItems().addAll(rows);

      // On reset, attribute tables hide the instances and texts columns and sort by relative
      // frequency. Annotation tables hide only instances and sort by frequency.
      if (resetColumnVisibilities) {
        sortOrder.clear();
        if (isNormalAttribute) {
          summaryTable.getColumns().forEach(
              column -> column.setVisible(!List.of(overlayView.instancesColumn, overlayView.textsColumn).contains(column))
          );
          sortOrder.add(overlayView.relativeFrequencyColumn);
        } else {
          summaryTable.getColumns().forEach(
              column -> column.setVisible(overlayView.instancesColumn != column)
          );
          sortOrder.add(overlayView.frequencyColumn);
        }
      }

      summaryTable.getSortOrder().setAll(sortOrder);
    });
  }

  /**
   * First finds the extents for each single value, then intersects them across categories into
   * composite rows.
   */
  private List<Pair<List<String>, UnsubsumedExtentIterator>> getIteratorsByCompositeValue(
      List<List<String>> attributeValues
  ) throws InterruptedException {
    List<List<Pair<List<String>, UnsubsumedExtentIterator>>> iteratorsBySimpleValue = getIteratorsBySimpleValue(attributeValues);
    return mergeIteratorsBySimpleValue(iteratorsBySimpleValue);
  }

  /**
   * Returns one list per category, in category order, holding only the values whose extents are
   * not empty.
   */
  private List<List<Pair<List<String>, UnsubsumedExtentIterator>>> getIteratorsBySimpleValue(
      List<List<String>> attributeValues
  ) throws InterruptedException {
    setProgress(0.0);
    // Each list is pre-filled with one null slot per value. Each pooled job writes only its own
    // slot, so list sizes never change while the jobs run. Slots still null (empty iterators) are
    // removed after the pool finishes.
    List<List<Pair<List<String>, UnsubsumedExtentIterator>>> iteratorsByValue = CollectionUtil.map(
        attributeValues, categoryValues -> CollectionUtil.<Pair<List<String>, UnsubsumedExtentIterator>>listOf(
            () -> null, categoryValues.size()
        )
    );

    AggregatorThreadPool<Boolean> aggregatorThreadPool = new AggregatorThreadPool<>(10);
    try {
      // Progress counts finished value jobs out of the total number of values over all categories.
      int numberOfValues = attributeValues.stream().mapToInt(List::size).sum();

      // Add computation for each attribute value
      for (int i = 0; i < attributeValues.size(); i++) {
        List<String> values = attributeValues.get(i);
        SummaryCategory category = categories.get(i);
        List<Pair<List<String>, UnsubsumedExtentIterator>> iteratorsByValueForCategory = iteratorsByValue.get(i);

        for (int j = 0; j < values.size(); j++) {
          String value = values.get(j);

          int valueIndex = j;
          aggregatorThreadPool.execute(() -> {
            UnsubsumedExtentIterator iterator = computeExtentIterator(category, value);

            if (!iterator.isEmpty()) {
              iteratorsByValueForCategory.set(valueIndex, new Pair<>(List.of(value), iterator));
            }
            return true;
          });
        }
      }

      aggregatorThreadPool.aggregateResults((result, resultsReceived) -> {
        double progress = (double) resultsReceived / numberOfValues;
        setProgress(progress);
      });

    } finally {
      // In a finally block, so an interruption or failure while aggregating still stops the
      // remaining jobs.
      aggregatorThreadPool.shutdownNow();
    }

    // Remove nulls in certain iterator lists
    iteratorsByValue.forEach(list -> list.removeIf(Objects::isNull));

    return iteratorsByValue;
  }

  /**
   * Repeatedly replaces the first two lists with their cartesian product. Only pairs whose extents
   * intersect are kept, and their value keys are concatenated. The loop continues until one list
   * remains. With keys ["a"] and ["x"], the merged key is ["a", "x"]. If any category has no
   * values left, the result is empty.
   */
  private List<Pair<List<String>, UnsubsumedExtentIterator>> mergeIteratorsBySimpleValue(
      List<List<Pair<List<String>, UnsubsumedExtentIterator>>> iteratorsBySimpleValue
  ) {
    setProgress(0.0);
    // The product of all list sizes is used as the progress denominator; sizes 3, 4 and 2 give 24.
    // With a single category the loop never runs, so the 0 is never divided by.
    long numberOfCombinations = iteratorsBySimpleValue.size() == 1
        ? 0
        : iteratorsBySimpleValue.stream().mapToLong(List::size).reduce(1, (total, size) -> total * size);

    AtomicLong i = new AtomicLong(0);
    while (iteratorsBySimpleValue.size() > 1) {
      List<Pair<List<String>, UnsubsumedExtentIterator>> newFirstList = CollectionUtil.mapAndFilterOutNull(
          CollectionUtil.cartesianProduct(iteratorsBySimpleValue.subList(0, 2)),
          twoPairs -> {
            setProgress((double) (i.getAndIncrement()) / numberOfCombinations);
            Pair<List<String>, UnsubsumedExtentIterator> firstPair = twoPairs.get(0);
            Pair<List<String>, UnsubsumedExtentIterator> secondPair = twoPairs.get(1);

            UnsubsumedExtentIterator intersection = firstPair.getValue().getUnsubsumedIntersection(secondPair.getValue());

            return intersection.isEmpty()
                ? null
                : new Pair<>(
                    CollectionUtil.withAll(firstPair.getKey(), secondPair.getKey()),
                    intersection
                );
          }
      );

      // The second list is removed before the first is replaced, so the merged list takes the
      // first position and the next category moves up to be merged on the next pass.
      iteratorsBySimpleValue.remove(1);
      iteratorsBySimpleValue.set(0, newFirstList);
    }

    return iteratorsBySimpleValue.get(0);
  }

  /**
   * Builds the extents belonging to one value of one category. Each call creates its own
   * IndexSearcher, so the pool jobs do not share one. Checked exceptions are wrapped as
   * RuntimeException so the method can run inside pool jobs.
   */
  private UnsubsumedExtentIterator computeExtentIterator(SummaryCategory category, String value) {
    UnsubsumedExtentIterator rowExtents;
    if (categoryType == SummaryTableOverlayView.CategoryType.ATTRIBUTE) {
      try {
        IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());
        AttributeValueTree attributeValueTree = new AttributeValueTree();
        Attribute attribute = (Attribute) category;
        // For the no-match row, the search collects extents having any known value of the
        // attribute. The inverse of that set is then taken, leaving extents with none of them.
        if (value.equals("(No match)")) {
          // Negative attribute
          for (String v : corpus.getAttributeValues().getValues(
              attribute.elementName, attribute.attributeName
          )) {
            attributeValueTree.put(attribute.elementName, attribute.attributeName, v);
          }
        } else {
          // Positive attribute
          attributeValueTree.put(attribute.elementName, attribute.attributeName, value);
        }
        rowExtents = indexSearcher.findSubcorpusFileExtents(attributeValueTree);
        assert rowExtents != null;

        // Complement with the negative values if inverse search
        if (value.equals("(No match)")) {
          rowExtents = rowExtents.getInverse(indexSearcher.getIndexDetails());
        }

        // Only select extents that are in the iterator (if applicable):
        if (filteredSubcorpusExtentIterator != null) {
          rowExtents = rowExtents.getUnsubsumedIntersection(filteredSubcorpusExtentIterator);
        }
      } catch (IOException | InterruptedException e) {
        // TODO: Handle exception gracefully
        throw new RuntimeException(e);
      }
    } else {
      // Annotation
      List<CorpusExtent> matchingAnnotationExtents = matchingAnnotations.stream().filter(
          annotation -> value.equals(
              NullUtil.firstNotNull(
                  annotation.getAttribute(annotationAttributeComboBox.getValue()), "(No value)"
              )
          )
      ).map(UserAnnotation::getExtent).toList();

      // For annotations, the row's extents are those of the matching annotations whose attribute
      // value, or "(No value)", equals this value.
      rowExtents = new UnsubsumedExtentIterator(new FiniteExtentIterator(matchingAnnotationExtents));
    }

    return rowExtents;
  }

  /**
   * Fills rowHits and rowFileIds in the same order as rowExtentIterators. Both lists must be empty
   * on entry, because each row's starting entry is appended here. With no search extents, every
   * row keeps 0 hits and an empty set.
   */
  private void computeHitsAndFileIds(
      List<UnsubsumedExtentIterator> rowExtentIterators,
      List<Integer> rowHits,
      List<Set<Integer>> rowFileIds
  ) throws InterruptedException {
    setProgress(0.0);

    // Initialise row values
    List<ReentrantLock> rowLocks = new ArrayList<>(rowExtentIterators.size());
    for (int i = 0; i < rowExtentIterators.size(); i++) {
      InterruptionChecker.throwExceptionIfInterrupted();
      rowHits.add(0);
      rowFileIds.add(new HashSet<>());
      rowLocks.add(new ReentrantLock());
    }

    if (!filteredSearchExtents.isEmpty()) {
      AggregatorThreadPool<Boolean> aggregatorThreadPool = new AggregatorThreadPool<>(10);
      try {
        // Split jobs by search result
        int jobCount = Math.min(100, filteredSearchExtents.size());
        int jobSize = filteredSearchExtents.size() / jobCount;
        for (int jobNumber = 0; jobNumber < jobCount; jobNumber++) {
          InterruptionChecker.throwExceptionIfInterrupted();

          int startResultIndex = jobNumber * jobSize;
          int endResultIndex = jobNumber + 1 == jobCount ? filteredSearchExtents.size() : startResultIndex + jobSize;

          aggregatorThreadPool.execute(() -> computeHitsAndFileIdsJob(
              rowExtentIterators,
              rowHits,
              rowFileIds,
              rowLocks,
              startResultIndex,
              endResultIndex
          ));
        }

        aggregatorThreadPool.aggregateResults((result, resultsReceived) -> {
          double progress = (double) resultsReceived / jobCount;
          setProgress(progress);
        });
      } finally {
        aggregatorThreadPool.shutdownNow();
      }
    }
  }

  /**
   * Tests each hit in its range against every row, so a hit counts in every row whose extents
   * subsume it. Several jobs update the same row, so each row's counter and id set are changed
   * only while holding that row's lock.
   */
  private boolean computeHitsAndFileIdsJob(
      List<UnsubsumedExtentIterator> rowExtentIterators,
      List<Integer> rowHits,
      List<Set<Integer>> rowFileIds,
      List<ReentrantLock> rowLocks,
      int startResultIndex,
      int endResultIndex
  ) {
    // Compute hits and file IDs
    for (int i = startResultIndex; i < endResultIndex; i++) {
      // The unchecked variant is used here because this method runs inside a pool job and declares
      // no checked exception.
      InterruptionChecker.throwUncheckedExceptionIfInterrupted();
      CorpusExtent searchResultExtent = filteredSearchExtents.get(i);
      for (int j = 0; j < rowExtentIterators.size(); j++) {
        InterruptionChecker.throwUncheckedExceptionIfInterrupted();
        ReentrantLock rowLock = rowLocks.get(j);
        rowLock.lock();
        try {
          if (rowExtentIterators.get(j).subsumes(searchResultExtent)) {
            rowHits.set(j, rowHits.get(j) + 1);
            rowFileIds.get(j).add(searchResultExtent.getItemId());
          }
        } finally {
          rowLock.unlock();
        }
      }
    }

    return true;
  }

  /**
   * Posted to the JavaFX thread because it may be called from the task thread or from a pool's
   * aggregation callback.
   */
  private void setProgress(double progress) {
    Platform.runLater(() -> overlayView.progressBar.setProgress(progress));
  }

  /**
   * Called from inside the JavaFX block of computeTableRowsForAttribute. Annotation tables drop
   * the size and relative-frequency columns. Value columns past the category count are dropped
   * too: with 2 categories, valueColumns from index 2 onward are excluded.
   */
  private void setTableColumnsForAttribute(boolean isNormalAttribute) {
    PlatformUtil.runNowOrLater(() -> {
      List<TableColumn<SummaryTableRow, ?>> excludedAttributeColumns =
          isNormalAttribute
              ? CollectionUtil.<TableColumn<SummaryTableRow, ?>>listOf()
              : CollectionUtil.<TableColumn<SummaryTableRow, ?>>listOf(
                  overlayView.sizeColumn, overlayView.relativeFrequencyColumn
              );
      excludedAttributeColumns.addAll(
          CollectionUtil.subListFrom(
              overlayView.valueColumns,
              overlayView.numberOfCategoriesProperty.get()
          )
      );

      summaryTable.getColumns().setAll(
          CollectionUtil.withoutAll(overlayView.attributeTableColumns, excludedAttributeColumns)
      );

      // On reset, all remaining columns are made visible before widths are measured. The caller
      // then hides the ones that are not wanted.
      if (resetColumnVisibilities) {
        summaryTable.getColumns().forEach(column -> column.setVisible(true));
      }

      TableViewUtil.setColumnWidthsBasedOnMaxWidths(summaryTable);
    });
  }

}
