/*
 * Edits an annotation template as rows of a GridPane: each row holds ordering controls, a name
 * node and a value node, and getTemplate reads those rows back into an attribute map. The color
 * and border-color attributes get fixed rows with a label and a color picker, shown or hidden by
 * their check boxes. Other attributes become free rows with a validated name field and a plain
 * value field. setUp must run after FXML injection, and before getTemplate or the color getters
 * are used, because it binds the color properties and builds the initial rows.
 */
package cynezo.corpus.userannotation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import cynezo.ui.node.ColorStringPicker;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay.OrderingControlsView;
import cynezo.ui.util.GridPaneUtil;
import cynezo.util.BindingUtil;
import cynezo.util.RegexUtil;
import cynezo.util.collection.CollectionUtil;

public class AnnotationTemplateEditorView {

    @FXML private CheckBox colorCheckBox;
    @FXML private CheckBox borderColorCheckBox;
    @FXML private GridPane gridPane;

    /**
     * The label text is the attribute key itself, so getTemplate writes this row under "color".
     */
    private final Label colorLabel = new Label(UserAnnotation.COLOR_ATTRIBUTE);
    private final ColorStringPicker colorStringPicker = new ColorStringPicker();
    private final Label borderColorLabel = new Label(UserAnnotation.BORDER_COLOR_ATTRIBUTE);
    private final ColorStringPicker borderColorStringPicker = new ColorStringPicker();

    /**
     * Only the name fields of free rows are added here; value fields and color pickers are never
     * validated.
     */
    private final ObservableList<ValidatedTextField> validatedTextFields
            = FXCollections.observableArrayList();
    /**
     * Recomputed whenever any listed field's validity changes or the list changes; allMatch on an
     * empty list gives true.
     */
    private final ReadOnlyObjectProperty<Boolean> isValidProperty = BindingUtil.createPropertyFromListElementObservables(
            () -> validatedTextFields.stream().allMatch(ValidatedTextField::isValid),
            validatedTextFields, ValidatedTextField::getIsValidProperty);

    private final ReadOnlyStringWrapper colorProperty = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper borderColorProperty  = new ReadOnlyStringWrapper();

    /**
     * Holds one entry per attribute row in row order; grid row 0 has none, so row n maps to index
     * n - 1.
     */
    private final ObservableList<OrderingControlsView> orderingControlsControllers = FXCollections.observableArrayList();

    /**
     * The picker text is preset even when the attribute is absent, so ticking the box later shows
     * that default. Color rows are added by the eager listener before the loop below, so they come
     * ahead of the free rows.
     */
    public void setUp(AnnotationTemplate originalTemplate) {
        if (originalTemplate.getColor() == null) {
            colorCheckBox.setSelected(false);
            colorStringPicker.setText("Transparent");
        } else {
            colorCheckBox.setSelected(true);
            colorStringPicker.setText(originalTemplate.getColor());
        }

        if (originalTemplate.getBorderColor() == null) {
            borderColorCheckBox.setSelected(false);
            borderColorStringPicker.setText("Gray");
        } else {
            borderColorCheckBox.setSelected(true);
            borderColorStringPicker.setText(originalTemplate.getBorderColor());
        }
        setUpColorAttribute(colorCheckBox, colorLabel, colorStringPicker, colorProperty);
        setUpColorAttribute(borderColorCheckBox, borderColorLabel, borderColorStringPicker, borderColorProperty);

        originalTemplate.getAttributes().forEach((name, value) -> {
            // These keys are excluded because the category comes from getTemplate's argument and
            // both colors have their own rows.
            if (!List.of(UserAnnotation.CATEGORY_ATTRIBUTE, UserAnnotation.COLOR_ATTRIBUTE,
                    UserAnnotation.BORDER_COLOR_ATTRIBUTE).contains(name)) {
                addGridRow(name, value);
            }
        });
    }

    public ReadOnlyObjectProperty<Boolean> getIsValidProperty() {
        return isValidProperty;
    }

    public boolean isValid() {
        return getIsValidProperty().get();
    }

    public ReadOnlyStringProperty getColorProperty() {
        return colorProperty.getReadOnlyProperty();
    }

    public String getColor() {
        return getColorProperty().get();
    }

    public ReadOnlyStringProperty getBorderColorProperty() {
        return borderColorProperty.getReadOnlyProperty();
    }

    public String getBorderColor() {
        return getBorderColorProperty().get();
    }

    /**
     * Skips the first two grid children and reads the rest as triples of controls, name node and
     * value node. The category is put first, and the LinkedHashMap keeps rows in order. A repeated
     * name, including "category", overwrites the earlier value but keeps the earlier position. An
     * unticked color has no row, so its key is absent.
     */
    public AnnotationTemplate getTemplate(String categoryName) {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put(UserAnnotation.CATEGORY_ATTRIBUTE, categoryName);
        List<Node> nodes = gridPane.getChildren().stream().skip(2).toList();
        for (int i = 0; i < nodes.size(); i += 3) {
            attributes.put(getText(nodes.get(i + 1)), getText(nodes.get(i + 2)));
        }
        return new AnnotationTemplate(attributes);
    }

    @FXML
    protected void addGridRow() {
        addGridRow("", "");
    }

    /**
     * The bound property is null while the box is unticked and follows the picker while it is
     * ticked. The listener fires once at once, so a box ticked by setUp adds its row right away.
     */
    private void setUpColorAttribute(CheckBox checkBox, Label label, ColorStringPicker colorStringPicker, StringProperty stringProperty) {
        stringProperty.bind(Bindings.createStringBinding(
                () -> checkBox.isSelected() ? colorStringPicker.getString() : null,
                checkBox.selectedProperty(), colorStringPicker.getStringProperty()));

        BindingUtil.addEagerListenerAndFire(checkBox.selectedProperty(),
                (observable, wasSelected, isSelected) -> {
                    if (isSelected) {
                        addGridRow(label, colorStringPicker);
                    } else if (gridPane.getChildren().contains(label)) {
                        removeRow(label);
                    }
                });
    }

    private void addGridRow(String attributeName, String attributeValue) {
        ValidatedTextField nameField = new ValidatedTextField();
        nameField.setValidator(name -> RegexUtil.XML_NAME_REGEX.matcher(name).matches());
        nameField.setText(attributeName);
        validatedTextFields.add(nameField);
        addGridRow(nameField, new TextField(attributeValue));
    }

    /**
     * The callbacks look up leftNode's row when they run, so they stay correct after rows are
     * moved or deleted. An IOException from loading the controls is rethrown unchecked.
     */
    private void addGridRow(Node leftNode, Node rightNode) {
        try {
            OrderingControlsView orderingControlsView = OrderingControlsView.create(orderingControlsControllers,
                    () -> moveRow(leftNode, -1), () -> moveRow(leftNode, 1), () -> removeRow(leftNode));
            orderingControlsControllers.add(orderingControlsView);
            gridPane.addRow(gridPane.getRowCount(), orderingControlsView.getRoot(), leftNode, rightNode);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The increment is -1 to move up or 1 to move down; for example, row 3 moving up moves list
     * index 2 by -1 and swaps grid rows 3 and 2.
     */
    private void moveRow(Node node, int increment) {
        int rowIndex = GridPane.getRowIndex(node);
        CollectionUtil.moveElement(orderingControlsControllers, rowIndex - 1, increment);
        GridPaneUtil.swapRows(gridPane, rowIndex, rowIndex + increment);
    }

    private void removeRow(Node node) {
        int rowIndex = GridPane.getRowIndex(node);
        orderingControlsControllers.remove(rowIndex - 1);
        GridPaneUtil.deleteRow(gridPane, rowIndex);
        // Removing a label or color picker from this list changes nothing; only free-row name
        // fields are in it.
        validatedTextFields.remove(node);
        // Unticking after the row is gone keeps the box in step when the row is deleted through
        // its own controls. When the box itself caused the removal it is already unticked, so no
        // second change event fires.
        if (node == colorLabel) {
            colorCheckBox.setSelected(false);
        } else if (node == borderColorLabel) {
            borderColorCheckBox.setSelected(false);
        }
    }

    /**
     * Covers every node type that the rows hold and throws for any other type.
     */
    private String getText(Node node) {
        if (node instanceof Label label) {
            return label.getText();
        } else if (node instanceof TextField textField) {
            return textField.getText();
        } else if (node instanceof ValidatedTextField validatedTextField) {
            return validatedTextField.getText();
        } else if (node instanceof ColorStringPicker colorStringPicker) {
            return colorStringPicker.getString();
        } else {
            throw new IllegalArgumentException("Unrecognized node type: " + node.getClass() + ".");
        }
    }
}
