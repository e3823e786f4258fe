/*
 * Shows a table column whose cells each hold a list of attribute values, and sorts it according to
 * the attribute's type. When a Filterable is supplied, each cell becomes a row of labels separated
 * by "; ", and labels at the positions the column's current filter reports as matches get the
 * "filter-match" style. The comparator is chosen once in the constructor from attributeType and
 * wrapped in a ListComparator, and getColumnType maps that same type to a ColumnType.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;

import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.AttributeFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.AttributeType;
import cynezo.util.collection.ListComparator;

public class AttributeColumn<T> extends TableColumn<T, List<String>> {

    public final AttributeType attributeType;
    public final String elementName;
    public final String attributeName;
    /**
     * When present, this supplies the column's current filter, which createGraphic uses to decide
     * which values to highlight.
     */
    public final Optional<Filterable<T>> filterable;

    public AttributeColumn(String text, AttributeType attributeType, String elementName, String attributeName) {
        this(text, attributeType, elementName, attributeName, Optional.empty());
    }

    public AttributeColumn(String text, AttributeType attributeType, String elementName, String attributeName,
                           Optional<Filterable<T>> filterable) {
        super(text);
        this.attributeType = attributeType;
        this.elementName = elementName;
        this.attributeName = attributeName;
        this.filterable = filterable;

        setCellFactory(column -> new TableCell<T, List<String>>() {
            @Override
            protected void updateItem(List<String> item, boolean empty) {
                super.updateItem(item, empty);
                // Text is cleared on every update because values are shown only through the
                // graphic, and reused cells must not keep text from an earlier row.
                setText(null);
                // This check also guards createGraphic, which asserts that a Filterable is present
                // and calls get() on it.
                if (empty || item == null || filterable.isEmpty()) {
                    setGraphic(null);
                } else {
                    setGraphic(createGraphic(item));
                }
            }
        });
        // attributeType is final, so a comparator chosen here stays consistent with getColumnType
        // for the column's whole life.
        setComparator(createComparator());
    }

    public ColumnType getColumnType() {
        return 
        attributeType == null ? ColumnType.STRING : switch (attributeType) {
            case STRING -> ColumnType.STRING;
            case INTEGER, REAL -> ColumnType.NUMBER;
            case DATE -> ColumnType.DATE;
        };
    }

    private HBox createGraphic(List<String> item) {
        assert filterable.isPresent();
        ColumnFilter<?> filter = filterable.get().getFilterForColumn(this);
        // A null filter means the column is not filtered, so the empty index list highlights
        // nothing.
        List<Integer> indicies = filter == null ?
                List.of() :
                ((AttributeFilter) filter.predicateFilter).getMatchIndexes(item);
        HBox root = new HBox();
        for (int i = 0; i < item.size(); i++) {
            // The separator goes only between values, so ["a","b","c"] renders as a; b; c with no
            // trailing separator.
            if (i > 0) {
                Label semicolonLabel = new Label("; ");
                semicolonLabel.getStyleClass().add("value-separator");
                root.getChildren().add(semicolonLabel);
            }
            Label label = new Label(item.get(i));
            if (indicies.contains(i)) {
                label.getStyleClass().add("filter-match");
            }
            root.getChildren().add(label);
        }
        root.setAlignment(Pos.CENTER_LEFT);
        return root;
    }

    private Comparator<List<String>> createComparator() {
        return 
        attributeType == null ? new ListComparator<>(String.CASE_INSENSITIVE_ORDER) :
        switch (attributeType) {
            case STRING -> new ListComparator<>(String.CASE_INSENSITIVE_ORDER);
            // Numeric order comes first, and equal numbers fall back to text order. For example,
            // "07" and "7" both parse to 7, and then "07" sorts first because '0' precedes '7'.
            case INTEGER -> new ListComparator<>((s1, s2) -> {
                int signum = Integer.compare(parseInt(s1), parseInt(s2));
                return signum != 0 ? signum : String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            });
            case REAL -> new ListComparator<>((s1, s2) -> {
                int signum = Double.compare(parseDouble(s1), parseDouble(s2));
                return signum != 0 ? signum : String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            });
            case DATE -> new ListComparator<>((s1, s2) -> {
                int signum = parseIsoDate(s1).compareTo(parseIsoDate(s2));
                return signum != 0 ? signum : String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            });
        };
    }

    private int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Unparseable text sorts at the start of ascending order, level with a real
            // Integer.MIN_VALUE, and among such values the case-insensitive text order decides.
            return Integer.MIN_VALUE;
        }
    }

    private double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // Unparseable text is placed at or below every finite number that parses.
            return -Double.MAX_VALUE;
        }
    }

    /**
     * Precision falls back step by step: a full ISO date, then year-month at day 1, then year at
     * January 1. A month-only value therefore ties with the full date of that month's first day,
     * and the text tie-break puts the shorter string first.
     */
    private LocalDate parseIsoDate(String s) {
        try {
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            try {
                return YearMonth.parse(s).atDay(1);
            } catch (DateTimeParseException e1) {
                try {
                    return Year.parse(s).atMonth(1).atDay(1);
                } catch (DateTimeParseException e2) {
                    // Text that is not any of the three forms sorts before every parseable date.
                    return LocalDate.MIN;
                }
            }
        }
    }
}
