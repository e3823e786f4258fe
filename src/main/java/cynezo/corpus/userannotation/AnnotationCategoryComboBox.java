/*
 * Provides a combo box that lists the user annotation categories of the corpus held by an
 * observable, and lets the user create, edit or delete those categories. The item list stays
 * content-bound to whichever corpus the observable currently holds. Create and edit actions are
 * handed to CommandInvoker as commands. The package-private methods below load the category
 * overlay into the tool wrapper view. Deleting asks for confirmation first if uncommitted
 * annotations use the category. One of the setUp overloads must be called before anything else,
 * because every other method reads the corpus observable and the tool wrapper view that setUp
 * stores.
 */
package cynezo.corpus.userannotation;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.ui.node.ActionComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ComboBoxUtil;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;

public class AnnotationCategoryComboBox extends ActionComboBox<AnnotationCategory> {
	/**
	 * This action entry is passed to the superclass only when a tool wrapper view is present.
	 * doAction checks for this exact instance by identity.
	 */
	private static final AnnotationCategory DEFINE_NEW_CATEGORY =
			new AnnotationCategory(I18n.getMessage("annotations.addCategory"));

	/**
	 * Empty when no tool wrapper view was given. In that case no create entry is offered, and
	 * getToolWrapperView and the overlay methods must not be called.
	 */
	private Optional<ToolWrapperView> toolWrapperView;

	private ObservableValue<Corpus> corpusProperty;

	public AnnotationCategoryComboBox() {
		getStyleClass().add("annotation-category-combo-box");
	}

	public void setUp(ObservableValue<Corpus> corpusProperty) {
		setUp(Optional.empty(), corpusProperty);
	}

	public void setUp(ToolWrapperView toolWrapperView, ObservableValue<Corpus> corpusProperty) {
		setUp(Optional.ofNullable(toolWrapperView), corpusProperty);
	}

	/**
	 * With a tool wrapper view present, any change of the chosen value closes an open overlay.
	 * Without one, the box only lists the categories.
	 */
	public void setUp(
			Optional<ToolWrapperView> toolWrapperView,
			ObservableValue<Corpus> corpusProperty) {
		this.toolWrapperView = toolWrapperView;
		this.corpusProperty = corpusProperty;

		if (toolWrapperView.isPresent()) {
			super.setUp(false, FXCollections.observableArrayList(), DEFINE_NEW_CATEGORY);
		} else {
			super.setUp(false, FXCollections.observableArrayList());
		}

		corpusProperty.addListener(this::onCorpusChange);

		toolWrapperView.ifPresent(twv -> actualValueProperty.addListener(change -> twv.closeOverlayIfOpen()));

		// A listener added now fires only on later changes, so the current corpus is bound by
		// hand, with no old corpus to unbind.
		if (getCorpus() != null) {
			onCorpusChange(corpusProperty, null, getCorpus());
		}

		ComboBoxUtil.fixDropdownPositionWhenShownFirstTime(this);
	}

	public ToolWrapperView getToolWrapperView() {
		// This method should only be called when the tool wrapper view is guaranteed to be present.
		assert toolWrapperView.isPresent();
		return toolWrapperView.get();
	}

	public Corpus getCorpus() {
		return corpusProperty.getValue();
	}

	@Override
	protected Node getCellGraphic(AnnotationCategory category) {
		// A category with no name stands for uncategorized items. Its cell shows only the label,
		// without the superclass's cell graphic.
		if (category.getName() == null) {
			// If no category is specified, just return the cell label.
			return getCellLabel(category);
		}
		return super.getCellGraphic(category);
	}

	@Override
	protected ObservableValue<String> getDisplayString(AnnotationCategory category) {
		return category.getName() == null
				? I18n.getMessageProperty("annotations.noCategory")
				: new SimpleStringProperty(category.getName());
	}

	@Override
	protected List<Node> createHoverButtons(AnnotationCategory category) {
		return List.of(createEditButton(category), createDeleteButton(category));
	}

	@Override
	protected Node createEditButton(AnnotationCategory category) {
		Button editButton = (Button) super.createEditButton(category);
		editButton.setOnAction(actionEvent -> CommandInvoker.invoke(new OpenAnnotationCategoryEditorCommand(this, category)));
		return editButton;
	}

	@Override
	protected Node createDeleteButton(AnnotationCategory category) {
		Button deleteButton = (Button) super.createDeleteButton(category);
		deleteButton.setOnAction(actionEvent -> askToDeleteAnnotationCategoryIfNecessary(category));
		return deleteButton;
	}

	@Override
	protected void doAction(AnnotationCategory actionItem) {
		// Only the create entry is ever registered as an action item, so no other value is
		// expected here.
		assert actionItem == DEFINE_NEW_CATEGORY;

		CommandInvoker.invoke(new OpenAnnotationCategoryCreatorCommand(this));
	}

	/**
	 * Loads a fresh overlay from FXML on each call and sets it up for creating. The overlay then
	 * reads this box's corpus and tool wrapper view when saving or closing.
	 */
	void openCreateAnnotationCategoryOverlay() throws IOException {
		assert toolWrapperView.isPresent();

		ControlledFxml<AnnotationCategoryOverlayView, Parent> overlay =
				new ControlledFxml<>(AnnotationCategoryOverlayView.class, "AnnotationCategoryOverlay.fxml");
		AnnotationCategoryOverlayView overlayView = overlay.getController();
		overlayView.setUpForCreating(this);
		toolWrapperView.get().setOverlay(overlayView, overlay.getRoot());
	}

	/**
	 * Works like the creating variant, but also passes the category, so the overlay fills in that
	 * category's name and templates.
	 */
	void openEditAnnotationCategoryOverlay(AnnotationCategory category) throws IOException {
		assert toolWrapperView.isPresent();

		ControlledFxml<AnnotationCategoryOverlayView, Parent> overlay =
				new ControlledFxml<>(AnnotationCategoryOverlayView.class, "AnnotationCategoryOverlay.fxml");
		AnnotationCategoryOverlayView overlayView = overlay.getController();
		overlayView.setUpForEditing(this, category);
		toolWrapperView.get().setOverlay(overlayView, overlay.getRoot());
	}

	/**
	 * Moves the content binding from the old corpus's category list to the new one, so actualItems
	 * mirrors only the current corpus. The new corpus is used without a null check.
	 */
	private void onCorpusChange(
			ObservableValue<? extends Corpus> observable, Corpus oldCorpus, Corpus newCorpus) {
		if (oldCorpus != null) {
			Bindings.unbindContent(actualItems, oldCorpus.getUserAnnotationCategories());
		}
		Bindings.bindContent(actualItems, newCorpus.getUserAnnotationCategories());
	}

	/**
	 * The dialog appears only when an uncommitted annotation carries this category's name. Yes
	 * deletes with deleteAnnotations set to true. No deletes with it set to false. Cancel, or
	 * closing the dialog, deletes nothing.
	 */
	private void askToDeleteAnnotationCategoryIfNecessary(AnnotationCategory category) {
		if (getCorpus().getUncommittedUserAnnotations().stream()
				.anyMatch(annotation -> Objects.equals(annotation.getCategory(), category.getName()))) {
			Optional<ButtonType> result = Alerter.showAndWait(Alert.AlertType.CONFIRMATION,
					I18n.getMessageProperty("annotations.deletePrompt.heading"),
					I18n.getMessageProperty("annotations.deletePrompt.body"),
					ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

			if (result.isPresent() && result.get() == ButtonType.YES) {
				deleteAnnotationCategory(category, true);
			} else if (result.isPresent() && result.get() == ButtonType.NO) {
				deleteAnnotationCategory(category, false);
			}
		} else {
			deleteAnnotationCategory(category, false);
		}
	}

	private void deleteAnnotationCategory(AnnotationCategory category, boolean deleteAnnotations) {
		CommandInvoker.invoke(new DeleteAnnotationCategoryCommand(getCorpus(), category, deleteAnnotations));
	}
}
