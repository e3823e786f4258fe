package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.util.Optional;

import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.AttributeType;

/**
 * User annotation attribute column.
 *
 * @param <T> type of the column values.
 */
public class UserAnnotationAttributeColumn<T> extends AttributeColumn<T> {

    /**
     * Identifier to target user-annotated attributes
     *
     */
    public static final String USER_ANNOTATION_ELEMENT_NAME = "lb-annotation";

    /**
     * Checks the column is proper attribute column.
     * @param column the column to check.
     * @return true if this column is proper attribute column.
     * @param <S> the type of the TableView generic type
     * @param <T> the type of the content in all cells in this TableColumn.
     */
    public static <S, T> boolean isProperAttributeColumn(TableColumn<S, T> column) {
        // User annotation columns are also AttributeColumns, so they have to be excluded
        // explicitly.
        return column instanceof AttributeColumn && !(column instanceof UserAnnotationAttributeColumn);
    }

    public UserAnnotationAttributeColumn(String attributeName) {
        // The header reads, for example, "lb-annotation: note". The type is always STRING.
        super(
                "lb-annotation: " + attributeName,
                AttributeType.STRING, USER_ANNOTATION_ELEMENT_NAME, attributeName
        );
    }

    public UserAnnotationAttributeColumn(String attributeName, Optional<Filterable<T>> filterable) {
        super(
                "lb-annotation: " + attributeName,
                AttributeType.STRING, USER_ANNOTATION_ELEMENT_NAME, attributeName, filterable
        );
    }
}
