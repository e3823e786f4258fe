/*
 * Controls the overlay form that creates or edits an annotation category. The form has a name
 * field plus one tab per annotation template, and each tab holds its own template editor. One of
 * the two setUp methods must run first, and a null originalCategory marks creation mode. The OK
 * button stays disabled until the name and every template editor are valid. Saving builds a fresh
 * category from the current tabs and passes it to an add or a replace command.
 */
package cynezo.corpus.userannotation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import cynezo.command.Command;
import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;

public class AnnotationCategoryOverlayView implements ToolOverlayView {
	@FXML
	private Label heading;

	@FXML
	private ValidatedTextField nameTextField;

	@FXML
	private TabPane tabPane;

	@FXML
	private HBox addTemplateButtonContainer;

	@FXML
	private Button okButton;

	/**
	 * Links each tab to the editor that builds its template. The validity binding, the tab
	 * graphics and saving all assume every tab in the pane has an entry here.
	 */
	private final Map<Tab, AnnotationTemplateEditorView> editorViews = new HashMap<>();

	private AnnotationCategoryComboBox annotationCategoryComboBox;

	/**
	 * Null while creating; isForCreating depends on that.
	 */
	private AnnotationCategory originalCategory;

	public void setUpForCreating(AnnotationCategoryComboBox annotationCategoryComboBox) throws IOException {
		this.annotationCategoryComboBox = annotationCategoryComboBox;

		heading.textProperty().bind(I18n.getMessageProperty("annotations.categoryOverlay.create.heading"));

		setUpOkButtonDisabling();
		setUpNameTextField();
		setUpTabs();
	}

	public void setUpForEditing(
			AnnotationCategoryComboBox annotationCategoryComboBox,
			AnnotationCategory originalCategory) throws IOException {
		this.annotationCategoryComboBox = annotationCategoryComboBox;
		this.originalCategory = originalCategory;

		heading.textProperty().bind(I18n.getMessageProperty("annotations.categoryOverlay.edit.heading"));

		setUpOkButtonDisabling();
		setUpNameTextField();
		setUpTabs();
	}

	@Override
	@FXML
	public void cancelAndClose() {
		CommandInvoker.invoke(new CloseOverlayCommand(annotationCategoryComboBox.getToolWrapperView(), this));
	}

	@FXML
	protected void saveAndClose() {
		// When editing, renaming a category that uncommitted annotations still use triggers a
		// prompt. Yes keeps the replace. No switches to adding the renamed category as a new one,
		// so the original remains. Cancel, or closing the dialog, returns without saving.
		Corpus corpus = annotationCategoryComboBox.getCorpus();

		boolean createCategory = isForCreating();

		if (!isForCreating() && !nameTextField.getText().equals(originalCategory.getName()) &&
				corpus.getUncommittedUserAnnotations().stream()
						.anyMatch(annotation -> Objects.equals(annotation.getCategory(), originalCategory.getName()))) {
			Optional<ButtonType> result = Alerter.showAndWait(Alert.AlertType.CONFIRMATION,
					I18n.getMessageProperty("annotations.editPrompt.heading"),
					I18n.getMessageProperty("annotations.editPrompt.body"),
					ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

			if (result.isPresent() && result.get() == ButtonType.YES) {
				// Yes was clicked.
			} else if (result.isPresent() && result.get() == ButtonType.NO) {
				createCategory = true;
			} else {
				// Cancel was clicked.
				return;
			}
		}

		// The category is always built fresh from the name field and the tabs, in tab order. Each
		// editor receives the new name when it builds its template.
		AnnotationCategory newCategory = new AnnotationCategory(nameTextField.getText());
		tabPane.getTabs().forEach(tab -> newCategory.getTemplates().add(editorViews.get(tab).getTemplate(newCategory.getName())));

		Command command = createCategory
				? new AddAnnotationCategoryCommand(corpus, newCategory)
				: new ReplaceAnnotationCategoryCommand(corpus, originalCategory, newCategory);
		// The new category is selected and the overlay removed only when the command reports
		// success. Otherwise the form stays open.
		boolean success = CommandInvoker.invoke(command);

		if (success) {
			annotationCategoryComboBox.setActualValue(newCategory);
			annotationCategoryComboBox.getToolWrapperView().removeOverlay();
		}
	}

	@FXML
	protected void addTemplate() throws IOException {
		// A new tab starts from a template with a null category and a fixed color.
		addTab(new AnnotationTemplate(null, "Tan"));
	}

	private void setUpOkButtonDisabling() {
		// Recomputes whether all tabs are valid when the tab list changes or when any tab's
		// validity property changes, so adding or closing a tab also updates the OK button.
		ReadOnlyBooleanProperty tabsAreValidProperty = BooleanProperty.readOnlyBooleanProperty(
				BindingUtil.createPropertyFromListElementObservables(
						() -> tabPane.getTabs().stream().allMatch(tab -> editorViews.get(tab).isValid()),
						tabPane.getTabs(), tab -> editorViews.get(tab).getIsValidProperty()));
		okButton.disableProperty().bind(nameTextField.getIsValidProperty().and(tabsAreValidProperty).not());
	}

	private void setUpNameTextField() {
		// The validator is rebuilt whenever the category list changes. Comparing against
		// originalCategory lets an edit keep its own name. For example, editing "Topic" while
		// keeping the name "Topic" stays valid, but a new category named "Topic" would be
		// rejected.
		ObservableList<AnnotationCategory> categories = annotationCategoryComboBox.getActualItems();

		// Valid if not empty and not used by another category different from the original category.
		nameTextField.getValidatorProperty().bind(Bindings.createObjectBinding(
				() -> (String text) -> text != null && !text.isEmpty() && categories.stream().noneMatch(category ->
						!Objects.equals(category, originalCategory) &&
								Objects.equals(category.getName(), text)), categories));

		if (!isForCreating()) {
			nameTextField.setText(originalCategory.getName());
		}
	}

	private void setUpTabs() throws IOException {
		// When creating, null is passed, so the default templates carry no category key.
		List<AnnotationTemplate> templates = isForCreating()
				// If creating a category, initialise with the default templates.
				? AnnotationCategory.getDefaultTemplates(null)
				// If editing a category, initialise with its current templates.
				: originalCategory.getTemplates();

		for (AnnotationTemplate template : templates) {
			addTab(template);
		}

		// This needs to be run later so the StackPane is accessible.
		Platform.runLater(() -> {
			// applyCss makes the tab pane build its skin, so the lookup of the headers region
			// finds a node.
			tabPane.applyCss();
			StackPane headersRegion = (StackPane) tabPane.lookup(".headers-region");

			// Places the add-template button just right of the tab headers. The tab pane reserves
			// 80% of the button's width on its right, and the button is pushed left by the space
			// the headers leave unused. For example, a 600 wide pane, 300 wide headers and a 50
			// wide button give 600 - (300 + 10) = 290 as the button's right margin. The max keeps
			// that margin from going negative.
			BindingUtil.addEagerListenersAndFire(() -> {
				StackPane.setMargin(tabPane, new Insets(
						0, addTemplateButtonContainer.getWidth() * .8, 0, 0));
				StackPane.setMargin(addTemplateButtonContainer, new Insets(
						0, Math.max(0, tabPane.getWidth() -
						(headersRegion.getWidth() + addTemplateButtonContainer.getWidth() * .2)), 0, 0));
			}, tabPane.widthProperty(), headersRegion.widthProperty(), addTemplateButtonContainer.widthProperty());

			// Keeps the header's control-buttons area from taking mouse events.
			tabPane.lookup(".control-buttons-tab").setMouseTransparent(true);
		});
	}

	private boolean isForCreating() {
		return originalCategory == null;
	}

	/**
	 * The editor is registered in editorViews before the tab joins the list, because the validity
	 * binding reacts to the list change by looking up every tab's editor.
	 */
	private void addTab(AnnotationTemplate template) throws IOException {
		ControlledFxml<AnnotationTemplateEditorView, Parent> editor =
				new ControlledFxml<>(AnnotationTemplateEditorView.class, "AnnotationTemplateEditor.fxml");
		Parent editorRoot = editor.getRoot();
		AnnotationTemplateEditorView editorView = editor.getController();
		editorView.setUp(template);

		Tab tab = new Tab("", editorRoot);
		editorViews.put(tab, editorView);

		tabPane.getTabs().add(tab);
		tab.setGraphic(createTabGraphic(tab));

		// Ensure the tab pane is checked for re-layout when a template editor is resized.
		((GridPane) editorRoot.lookup("GridPane")).heightProperty().addListener((observable, oldHeight, newHeight) -> tabPane.requestLayout());
	}

	/**
	 * Shows the template's fill and border colors as a circle, the tab's 1-based position for the
	 * first nine tabs, and a close button that is visible only on the selected tab. For example,
	 * the tenth tab shows no digit.
	 */
	private StackPane createTabGraphic(Tab tab) {
		StackPane colorCircle = new StackPane();
		colorCircle.getStyleClass().add("color-circle");
		AnnotationTemplateEditorView editorView = editorViews.get(tab);

		colorCircle.styleProperty().bind(Bindings.createStringBinding(
				() -> "-fx-background: " + (editorView.getColor() == null ? "transparent"
						: ColorUtils.toRgbaString(editorView.getColor())) + "; " +
						"-fx-border-color: " + (editorView.getBorderColor() == null ? "transparent"
						: ColorUtils.toRgbaString(editorView.getBorderColor())),
				editorView.getColorProperty(), editorView.getBorderColorProperty()));

		Label digitLabel = new Label();
		digitLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			int position = tabPane.getTabs().indexOf(tab) + 1;
			return 1 <= position && position <= 9 ? Integer.toString(position) : "";
		}, tabPane.getTabs()));

		Button closeButton = ButtonUtil.createButton(
				new FontSizeFontIcon("fas-times"),
				TooltipUtil.createTooltip(I18n.getMessageProperty("annotations.categoryOverlay.deleteTemplate")),
				"delete-template-button");
		// A closed tab's template is left out of the next save. The digit labels of the other tabs
		// renumber, since they observe the tab list.
		closeButton.setOnAction(actionEvent -> tabPane.getTabs().remove(tab));
		closeButton.visibleProperty().bind(tab.selectedProperty());

		colorCircle.getChildren().addAll(digitLabel, closeButton);
		return colorCircle;
	}
}
