/*
 * Builds a menu of radio items, one for each text layer that can be chosen for the current corpus,
 * and publishes the choice as one TextLayer property. setUp must run first: it stores the corpus
 * property and registers a listener that rebuilds every item through setUpForCorpus when the
 * corpus changes. Each item carries its TextLayer as user data and shares one action handler,
 * updateTextLayer. That handler asks getNewLayersToSelect for the new selection, reselects every
 * leaf item to match, then publishes either one layer or a combined layer. leafItems and
 * elementNameLayers are shared by these methods and are rebuilt for each corpus.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import static cynezo.ui.util.i18n.I18n.getMessageProperty;
import static cynezo.util.BindingUtil.addEagerListenerAndFire;
import static cynezo.util.collection.CollectionUtil.filter;
import static cynezo.util.collection.CollectionUtil.flatMap;
import static cynezo.util.collection.CollectionUtil.getAny;
import static cynezo.util.collection.CollectionUtil.getFirst;
import static cynezo.util.collection.CollectionUtil.listOf;
import static cynezo.util.collection.CollectionUtil.map;
import static cynezo.util.collection.CollectionUtil.removeAll;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;

import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTagMapping;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.TokenSegmentType;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfigApplier;
import cynezo.ui.util.i18n.InternationallyNamedBase;
import cynezo.util.UncheckedInterruptedException;

/**
 * Menu to select text layers.
 */
public class TextLayerMenu extends Menu {

    /**
     * Holds the published layer, which after a multi-selection is a combined layer built in
     * updateTextLayer rather than one carried by an item.
     */
    private final ReadOnlyObjectWrapper<TextLayer> valueProperty = new ReadOnlyObjectWrapper<>();
    /**
     * Every item whose checked state is synchronised, in menu order: basic layers first, then each
     * element's name and attribute items.
     */
    private final List<RadioMenuItem> leafItems = new ArrayList<>();
    /**
     * One "element name only" layer per element, with an empty attribute list; used to recognise
     * element-name toggles and to leave them out of combinations while STRUCTURES is selected.
     */
    private final List<TextLayer> elementNameLayers = new ArrayList<>();
    /**
     * Kept so a combined layer can be built for the corpus current at the time of the click.
     */
    private ObservableValue<Corpus> corpusProperty;

    /**
     * Set up the menu. Choices will be available only for corpus in the specified observable property.
     *
     * @param corpusProperty Observable property using which to set up the menu.
     */
    public void setUp(ObservableValue<Corpus> corpusProperty) {
        this.corpusProperty = corpusProperty;
        addEagerListenerAndFire(corpusProperty, () -> setUpForCorpus(corpusProperty.getValue()));
    }

    /**
     * Get an observable and readable instance of the text layer property.
     *
     */
    public ReadOnlyObjectProperty<TextLayer> getValueProperty() {
        return valueProperty.getReadOnlyProperty();
    }

    /**
     * Get the value of the text layer property.
     */
    public TextLayer getValue() {
        return valueProperty.get();
    }

    private void setUpForCorpus(Corpus corpus) {
        List<TextLayer> basicTextLayers = listOf(TextLayer.STRUCTURES, TextLayer.ALL_ANNOTATION);
        // Token tag layers go first, so tags POS and lemma give [POS, lemma, STRUCTURES,
        // ALL_ANNOTATION]; with no tags, STRUCTURES becomes the default.
        basicTextLayers.addAll(0, map(corpus.getTokenTags(), tokenTag -> new TextLayer(tokenTag, corpus)));
        // Set before any item is created because createRadioItem checks an item by identity with
        // getValue(), so only this first layer starts checked.
        valueProperty.set(basicTextLayers.get(0));
        leafItems.clear();
        elementNameLayers.clear();

        leafItems.addAll(basicTextLayers.stream()
                .map(textLayer -> createRadioItem(textLayer.getInternationalNameProperty(), textLayer))
                .toList());
        getItems().setAll(leafItems);

        // Elements that have no attributes get an empty map, so they still receive a submenu;
        // putIfAbsent keeps the attribute data of elements that have it.
        OverlayConfigApplier overlayConfigApplier = new OverlayConfigApplier(corpus.getSubcorpusOverlayConfig());
        Map<String, Map<String, List<String>>> mapIncludingElementsWithoutAttributes =
                new HashMap<>(corpus.getAttributeValues().asMap());
        try {
            corpus.getElementNames()
                    .forEach(elementName -> mapIncludingElementsWithoutAttributes.putIfAbsent(elementName,
                            new HashMap<>()));
        } catch (IOException e) {
            // On failure, only elements known from the attribute values get submenus, and the menu
            // is still built.
            System.err.println("Could not open IndexSearcher for " + corpus.getName()
                    + ", TextLayerMenu may be incomplete.");
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Wrapped unchecked because setUpForCorpus declares no checked exceptions.
            throw new UncheckedInterruptedException(e);
        }
        // The overlay config filters and reorders elements and attributes; the order of this list
        // is the submenu order.
        List<Map.Entry<String, List<String>>> elementsWithAttributes = overlayConfigApplier
                .filterAndReorderAttributes(new AttributeValueTree(mapIncludingElementsWithoutAttributes));

		Menu elementsMenu = new Menu();
		elementsMenu.textProperty().bind(getMessageProperty("textLayerMenu.xmlElements"));
        // Each element gets a submenu with its element-name item followed by one item per
        // attribute, and all of these join leafItems so selection syncing covers them.
        for (Map.Entry<String, List<String>> elementWithAttributes : elementsWithAttributes) {
            String elementName = elementWithAttributes.getKey();
            TextLayer elementNameLayer = new TextLayer(Map.of(elementName, List.of()));
            elementNameLayers.add(elementNameLayer);
            List<RadioMenuItem> elementRadioItems = new ArrayList<>();
            elementRadioItems.add(createRadioItem(getMessageProperty("textLayerMenu.elementName"), elementNameLayer));
            for (String attribute : elementWithAttributes.getValue()) {
                elementRadioItems.add(
                        createRadioItem(attribute, new TextLayer(Map.of(elementName, List.of(attribute)))));
            }
            leafItems.addAll(elementRadioItems);
			Menu elementMenu = new Menu(elementName);
            elementMenu.getItems().setAll(elementRadioItems);
			elementsMenu.getItems().add(elementMenu);
		}
		// getItems() holds only the basic items here, so index size-1 puts the XML elements
		// submenu just before ALL_ANNOTATION and after STRUCTURES.
		getItems().add(getItems().size() - 1, elementsMenu);
    }

    private RadioMenuItem createRadioItem(ObservableValue<String> textProperty, TextLayer textLayer) {
        RadioMenuItem radioItem = createRadioItem("", textLayer);
        // Binding keeps the label in step with the observable text, such as a localised message.
        radioItem.textProperty().bind(textProperty);
        return radioItem;
    }

    private RadioMenuItem createRadioItem(String text, TextLayer textLayer) {
        RadioMenuItem item = new RadioMenuItem(text);
        item.setMnemonicParsing(false);
        item.setUserData(textLayer);
        // Compared by identity, so a combined value checks no item.
        item.setSelected(textLayer == getValue());
        item.setOnAction(this::updateTextLayer);
        return item;
    }

    private void updateTextLayer(ActionEvent actionEvent) {
        // The clicked item's own checked state has already been read into the selection through
        // isSelected in getNewLayersToSelect.
        final TextLayer layerToggled = (TextLayer) ((RadioMenuItem) actionEvent.getSource()).getUserData();

        List<TextLayer> newSelectedLayers = getNewLayersToSelect(layerToggled);
        // Every item is re-checked from the computed list, which undoes any checked state the
        // rules reject.
        leafItems.forEach(leafItem -> leafItem.setSelected(newSelectedLayers.contains((TextLayer) leafItem.getUserData())));

        List<TextLayer> layersToCombine = new ArrayList<>(newSelectedLayers);
        // Element-name layers stay checked in the menu but are left out of the combination while
        // STRUCTURES is selected.
        if (layersToCombine.contains(TextLayer.STRUCTURES)) {
            layersToCombine.removeAll(elementNameLayers);
        }

        // Now that leafItems have been reselected, copy the new selection into the valueProperty, combining selected
        // layers if necessary.
        if (layersToCombine.size() == 1) {
            // A single layer is published as the same object, so createRadioItem's identity check
            // still matches it.
            valueProperty.set(layersToCombine.get(0));
        } else {
            // getNewLayersToSelect returns ALL_ANNOTATION only as the sole entry, so it never
            // reaches this branch.
            assert !layersToCombine.contains(TextLayer.ALL_ANNOTATION);

            Map<String, Collection<String>> elementAttributes = new HashMap<>();
            layersToCombine.forEach(layer -> {
                // putIfAbsent runs before the attributes are added, so attributes merge per
                // element: layers {p: []} and {p: [id]} give p -> {id}.
                layer.elements.forEach(element -> elementAttributes.putIfAbsent(element, new HashSet<>()));
                layer.attributes.forEach(pair -> elementAttributes.get(pair.getKey()).add(pair.getValue()));
            });
            List<TokenSegmentType> tokenSegmentTypes = flatMap(layersToCombine, layer -> layer.segmentTypes);

            List<TokenTagMapping> tokenTagMappings = layersToCombine.stream()
                    .filter(layer -> layer.tokenTag != null)
                    .map(layer -> new TokenTagMapping(layer.tokenTag.getCanonicalName()))
                    .toList();

            // For example, POS and STRUCTURES give the name "POS & STRUCTURES".
            String combinedLayerName = String.join(" & ", map(layersToCombine, InternationallyNamedBase::getCanonicalName));
            // The combined layer is named from the canonical names of its layers, not localised names.
            Supraunit tempSupraunit = new Supraunit(combinedLayerName, tokenTagMappings);

            valueProperty.set(new TextLayer(
                    tempSupraunit, corpusProperty.getValue(), elementAttributes, tokenSegmentTypes));
        }
    }

    /**
     * Starts from the checked items without ALL_ANNOTATION; if nothing is checked or
     * ALL_ANNOTATION was toggled, the result is the toggled layer alone, so the selection never
     * becomes empty.
     */
    private List<TextLayer> getNewLayersToSelect(TextLayer layerToggled) {
        List<TextLayer> selectedLayers = map(filter(leafItems, RadioMenuItem::isSelected),
                leafItem -> (TextLayer) leafItem.getUserData());
        List<TextLayer> newSelectedLayers =
                !selectedLayers.isEmpty() && layerToggled != TextLayer.ALL_ANNOTATION ?
                removeAll(selectedLayers, TextLayer.ALL_ANNOTATION) : listOf(layerToggled);

        if (elementNameLayers.contains(layerToggled)) {
            // Specific element name selected, deselect the whole-layer element names and attributes of the same element
            newSelectedLayers.remove(TextLayer.STRUCTURES);
            // An element-name layer holds exactly one element.
            String elementName = getAny(layerToggled.elements);
            newSelectedLayers.removeIf(
                    layer -> layer != layerToggled && layer.elements.contains(elementName));
        } else if (!layerToggled.attributes.isEmpty() && newSelectedLayers.contains(layerToggled)) {
            // Specific attribute of element selected, select corresponding element name
            newSelectedLayers.add(getFirst(
                    elementNameLayers, layer -> layer.elements.equals(layerToggled.elements)));
        } else if (layerToggled == TextLayer.STRUCTURES) {
            if (newSelectedLayers.contains(TextLayer.STRUCTURES)) {
                // All elements selected, select all element names
                newSelectedLayers.addAll(elementNameLayers);
            } else {
                // All elements deselected, deselect element names without attributes
                List<TextLayer> elementsWithoutAttributes = filter(
                        elementNameLayers, elementNameLayer ->
                                filter(newSelectedLayers,
                                        layer -> layer.elements.equals(elementNameLayer.elements)).size() <= 1);
                // An element-name layer is dropped when at most one selected layer has its
                // element, i.e. no attribute of it remains; p with p@id checked counts 2 and
                // stays.
                newSelectedLayers.removeAll(elementsWithoutAttributes);
            }
		}
        return newSelectedLayers;
    }

}
