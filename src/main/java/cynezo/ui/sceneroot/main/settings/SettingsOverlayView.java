/*
 * Controller for the settings overlay. setUp wires each control to a preference so that changes
 * flow both ways, couples the language and locale pickers, and locks the KWIC and GRAPHCOLL
 * settings while those tools are open in the main view. Every preference write goes through
 * bindPropertyToPreference, which replaces the whole Preferences object with an edited deep copy.
 * setUp must run after FXML injection and before close, since close uses the stored main view.
 */
package cynezo.ui.sceneroot.main.settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

import cynezo.ir.index.dataextraction.InvalidStringContentException;
import cynezo.preferences.CollocationCalculationPreferences;
import cynezo.preferences.Preferences;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.node.SearchableComboBox;
import cynezo.ui.sceneroot.main.MainView;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.util.ComboBoxUtil;
import cynezo.ui.util.StringConverterUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.RegexUtil;
import cynezo.util.collection.CollectionUtil;

import org.apache.commons.lang3.SystemUtils;

public class SettingsOverlayView {
    
    @FXML protected SearchableComboBox<String> languageComboBox;
    @FXML protected SearchableComboBox<Locale> localeComboBox;
    @FXML protected ComboBox<Locale> languagePackComboBox;
    
    @FXML protected Label zoomLabel;
    @FXML protected Slider zoomSlider;
    
    @FXML protected Label closeKwicNotice;
    @FXML protected RevertingSpinner<Integer> kwicRadiusSpinner;
    @FXML protected RevertingSpinner<Integer> kwicLargeConcordanceThresholdSpinner;
    @FXML protected RevertingSpinner<Integer> kwicLargeConcordanceSampleSpinner;
    
    @FXML protected Label closeGraphCollNotice;
    @FXML protected RevertingSpinner<Integer> graphCollRadiusSpinner;
    @FXML protected ComboBox<CollocationCalculationPreferences.WindowCorrection> windowCorrectionComboBox;
    
    /**
     * Set in setUp; close relies on it.
     */
    private MainView mainView;
    
    public void setUp(MainView mainView) throws IOException {
        this.mainView = mainView;
        
        // Sorted by language name first. Within a language the generic locale comes first, because
        // the flag is false when the display name equals the language name and false sorts before
        // true. The rest are ordered by the part in parentheses. So English comes before English
        // (Australia), which comes before English (United States). The root locale is left out.
        List<Locale> locales =
                Arrays.stream(Locale.getAvailableLocales())
                        .filter(locale -> !locale.equals(Locale.ROOT))
                        .sorted(Comparator.comparing(this::localeToLanguageDisplayString, String.CASE_INSENSITIVE_ORDER)
                                .thenComparing(locale -> !localeToDisplayString(locale).equals(localeToLanguageDisplayString(locale)))
                                .thenComparing(this::localeToDisplayStringWithoutLanguage, String.CASE_INSENSITIVE_ORDER))
                        .toList();
        // distinct keeps the first occurrence, so the languages stay in the sorted order above.
        List<String> languageCodes = locales.stream().map(Locale::getLanguage).distinct().toList();
        
        // Set up the locale combo boxes
        languageComboBox.setUp(FXCollections.observableList(languageCodes), localeComboBox::requestFocus);
        languageComboBox.converter.set(this::languageCodeToDisplayString);
        
        localeComboBox.setUp(FXCollections.observableArrayList(locales), zoomSlider::requestFocus);
        localeComboBox.valueChangeDescriber.set(locale -> I18n.getMessage("activity.changedLocale", localeToDisplayString(locale)));
        // The locale box shows only the region part, since the language box already shows the
        // language.
        localeComboBox.converter.set(this::localeToDisplayStringWithoutLanguage);
        localeComboBox.itemOrderingProperty.set((previous, next) -> 0); // We'll keep the list from above
        
        // Update displayed locales when the language changes
        BindingUtil.addEagerListener(languageComboBox.valueProperty, () -> {
            // Shows only the locales of the new language and keeps the same region if that
            // language has one. For example, moving from English (Canada) to French picks French
            // (Canada) if it is listed. Otherwise it picks the first French locale, which the sort
            // makes the generic one when that exists.
            List<Locale> compatibleLocales = CollectionUtil.filter(locales, locale -> locale.getLanguage().equals(languageComboBox.getValue()));
            Locale prevLocale = localeComboBox.getValue();
            Locale newLocale = CollectionUtil.getFirstOrEmpty(compatibleLocales, locale -> {
                return localeToDisplayStringWithoutLanguage(locale).equals(localeToDisplayStringWithoutLanguage(prevLocale));
            }).orElse(compatibleLocales.get(0));
            localeComboBox.getItems().setAll(compatibleLocales); // Necessary for following statement
            localeComboBox.setValue(newLocale);
        });
        
        // Update selected language when the locale changes
        AtomicBoolean localeHasBeenSet = new AtomicBoolean(false);
        BindingUtil.addEagerListener(localeComboBox.valueProperty, () -> {
            // Keeps the language box in step with the chosen locale.
            languageComboBox.setValue(localeComboBox.getValue().getLanguage());
            if (localeHasBeenSet.getAndSet(true)) {
                Optional<Locale> languagePack = I18n.getLanguagePackForLocale(localeComboBox.getValue());
                languagePack.ifPresent(lp -> languagePackComboBox.setValue(lp));
            }
        });
        
        bindPropertyToPreference(localeComboBox.valueProperty, PreferencesManager::getLocale, Preferences::setLocale);
        
        // Set up the language pack combo box
        languagePackComboBox.setConverter(StringConverterUtil.makeStringConverter(this::localeToDisplayString));
        // Only the packs that I18n lists are offered.
        languagePackComboBox.getItems().setAll(I18n.LANGUAGE_PACKS);
        
        bindPropertyToPreference(languagePackComboBox.valueProperty(), PreferencesManager::getLanguagePack, Preferences::setLanguagePack);
        
        //<editor-fold desc="Set up the zoom controls">
        zoomLabel.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty(
                "settings.zoom.tooltip",
                SystemUtils.IS_OS_MAC ? "Cmd+=" : "Ctrl+=",
                SystemUtils.IS_OS_MAC ? "Cmd+-" : "Ctrl+-")));
        
        // The range and keyboard step come from Preferences, so the slider cannot leave the
        // allowed zoom range.
        zoomSlider.setMin(Preferences.MIN_ZOOM);
        zoomSlider.setMax(Preferences.MAX_ZOOM);
        zoomSlider.setBlockIncrement(Preferences.ZOOM_STEP);
        zoomSlider.setMajorTickUnit(.5);
        // round(0.4 / 0.1) is 4, which gives four minor ticks between major ticks 0.5 apart, or
        // one tick every 0.1.
        zoomSlider.setMinorTickCount((int)Math.round(.4 / .1));
        
        // Preference to slider: a zoom change made elsewhere also moves the slider.
        BindingUtil.addEagerListenerAndFire(PreferencesManager.getZoomProperty(), zoom -> zoomSlider.setValue(zoom.doubleValue()));
        // Slider to preference: nothing is written while the thumb is being dragged. Because
        // valueChanging is also listened to, the final value is saved when the drag ends. Changes
        // made while valueChanging is false are saved at once.
        BindingUtil.addEagerListeners(() -> {
            if (!zoomSlider.isValueChanging()) {
                PreferencesManager.setZoom(zoomSlider.getValue());
            }
        }, zoomSlider.valueProperty(), zoomSlider.valueChangingProperty());
        //</editor-fold>
        
        //<editor-fold desc="Set up the KWIC controls">
        closeKwicNotice.managedProperty().bind(closeKwicNotice.visibleProperty());
        
        // Settings read by an open KWIC tool are disabled, and a notice is shown. The notice's
        // managed flag follows its visibility, so it takes no layout space when hidden. The check
        // runs only once, when setUp is called.
        if (mainView.isToolOpen(ToolType.KWIC)) {
            closeKwicNotice.setVisible(true);
            kwicRadiusSpinner.setDisable(true);
            kwicLargeConcordanceThresholdSpinner.setDisable(true);
            kwicLargeConcordanceSampleSpinner.setDisable(true);
        }
        
        // Each spinner mirrors one KWIC preference. Each setter edits the copy it is handed, not
        // the live preferences.
        bindPropertyToPreference(kwicRadiusSpinner.getValueFactory().valueProperty(), () -> PreferencesManager.getKwic().getMaxContextRadius(), (preferences, maxRadius) -> preferences.getKwic().setMaxContextRadius(maxRadius));
        bindPropertyToPreference(kwicLargeConcordanceThresholdSpinner.getValueFactory().valueProperty(), () -> PreferencesManager.getKwic().getLargeConcordanceThreshold(), (preferences, threshold) -> preferences.getKwic().setLargeConcordanceThreshold(threshold));
        bindPropertyToPreference(kwicLargeConcordanceSampleSpinner.getValueFactory().valueProperty(), () -> PreferencesManager.getKwic().getLargeConcordanceSampleSize(), (preferences, sampleSize) -> preferences.getKwic().setLargeConcordanceSampleSize(sampleSize));
        //</editor-fold>
        
        //<editor-fold desc="Set up the Graph Coll controls">
        closeGraphCollNotice.managedProperty().bind(closeGraphCollNotice.visibleProperty());
        
        // As with KWIC, the GRAPHCOLL radius and window correction are locked while that tool is
        // open.
        if (mainView.isToolOpen(ToolType.GRAPHCOLL)) {
            closeGraphCollNotice.setVisible(true);
            graphCollRadiusSpinner.setDisable(true);
            windowCorrectionComboBox.setDisable(true);
        }
        
        bindPropertyToPreference(graphCollRadiusSpinner.getValueFactory().valueProperty(), () -> PreferencesManager.getGraphColl().getMaxWindowRadius(), (preferences, maxRadius) -> preferences.getGraphColl().setMaxWindowRadius(maxRadius));
        
        ComboBoxUtil.addLanguagePackListener(windowCorrectionComboBox);
        // Offers every WindowCorrection value and shows each one as a localized message. The
        // switch lists all three values with no default, so a new value will not compile without a
        // message key.
        windowCorrectionComboBox.getItems().setAll(CollocationCalculationPreferences.WindowCorrection.values());
        windowCorrectionComboBox.setConverter(StringConverterUtil.makeStringConverter(windowCorrection -> {
            return I18n.getMessage(switch (windowCorrection) {
                case NONE -> "settings.windowCorrection.none";
                case SIMPLE -> "settings.windowCorrection.simple";
                case PRECISE -> "settings.windowCorrection.precise";
            });
        }));
        
        bindPropertyToPreference(windowCorrectionComboBox.valueProperty(), () -> PreferencesManager.getGraphColl().getCollocationCalculation().getWindowCorrection(), (preferences, windowCorrection) -> preferences.getGraphColl().getCollocationCalculation().setWindowCorrection(windowCorrection));
        //</editor-fold>
    }
    
    // Signal handlers
    
    @FXML
    protected void close() {
        // Removes this overlay from the main view, which requires setUp to have stored mainView.
        mainView.removeOverlay();
    }
    
    /**
     * Turns a bare language code into a locale so that getDisplayLanguage can name it; for
     * example, "fr" gives French.
     */
    private String languageCodeToDisplayString(String languageCode) {
        // Display names are given in US English
        return Locale.forLanguageTag(languageCode).getDisplayLanguage(Locale.US);
    }
    
    private String localeToDisplayString(Locale locale) {
        return locale.getDisplayName(Locale.US);
    }
    
    /**
     * Returns the text inside the parentheses of the full display name, so English (United States)
     * gives United States. It returns Generic when the name has nothing beyond the language. The
     * greedy pattern spans from the first opening parenthesis to the last closing one. If
     * getSoleMatch fails, the stack trace is printed and the full name is returned.
     */
    private String localeToDisplayStringWithoutLanguage(Locale locale) {
        String displayName = localeToDisplayString(locale);
        
        if (displayName.equals(localeToLanguageDisplayString(locale)))
            return "Generic";
        
        try {
            return RegexUtil.getSoleMatch(displayName, "(?<=\\().+(?=\\))");
        }
        catch (InvalidStringContentException e) {
            e.printStackTrace();
            return displayName;
        }
    }
    
    /**
     * Serves as the primary sort key and is used to recognise generic locales.
     */
    private String localeToLanguageDisplayString(Locale locale) {
        return locale.getDisplayLanguage(Locale.US);
    }
    
    //<editor-fold desc="Utils">
    /**
     * Bidirectionally binds a property to a preference. The former is two-way bound to the latter and listens for changes.
     * If a change is heard, a copy of the preferences is created, updated, and set to {@link PreferencesManager}.
     *
     * @param <T> The type of value to be bound
     */
    private <T> void bindPropertyToPreference(Property<T> property, Supplier<T> preferenceGetter, BiConsumer<Preferences, T> preferenceSetter) {
        // Preference to property: getObservablePreference wraps the getter so that the
        // preference's value reaches the property now and on later changes.
        BindingUtil.addEagerListenerAndFire(
                PreferencesManager.getObservablePreference(preferenceGetter),
                property::setValue
        );
        
        // Property to preference: the setter edits a fresh deep copy, and the copy then replaces
        // the stored preferences. So the setter must modify only the object it is given.
        BindingUtil.addEagerListener(property, () -> {
            Preferences preferencesCopy = PreferencesManager.getPreferences().deepCopy();
            preferenceSetter.accept(preferencesCopy, property.getValue());
            PreferencesManager.setPreferences(preferencesCopy);
        });
    }
    //</editor-fold>
    
}
