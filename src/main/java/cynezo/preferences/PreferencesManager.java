/*
 * Holds the application's preferences as one static object, read from a JSON file in the
 * installation directory when the class initialises, and writes the whole object back after every
 * change. Each setter updates that object, copies locale, language pack, zoom or hopscotch values
 * into read-only JavaFX properties for the UI, then saves the file and increments a shared
 * counter. Properties from getObservablePreference depend on that counter, so they re-read their
 * getter after each save. A file that cannot be parsed is renamed aside and replaced by defaults,
 * and an error dialog is shown.
 */
package cynezo.preferences;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Alert;

import cynezo.Constants;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.concurrent.AtomicCounterProperty;
import cynezo.util.file.FileUtil;

public class PreferencesManager {
    
    /**
     * Read once at class initialisation and overwritten in full on every update.
     */
    public static final File PREFERENCES_FILE = new File(Constants.INSTALLATION_DIR, "preferences.json");
    
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Saving goes through this writer, whose default pretty printer indents the JSON; reading uses
     * the plain mapper.
     */
    private static final ObjectWriter OBJECT_WRITER = OBJECT_MAPPER.writer(new DefaultPrettyPrinter());
    /**
     * These starting values come from the system default locale and fixed numbers; load replaces
     * them straight away, so they remain only when load returns early.
     */
    private static final ReadOnlyObjectWrapper<Locale> localeProperty = new ReadOnlyObjectWrapper<>(Locale.getDefault());
    private static final ReadOnlyObjectWrapper<Locale> languagePackProperty = new ReadOnlyObjectWrapper<>(I18n.getLanguagePackOrFallbackForLocale(Locale.getDefault()));
    private static final ReadOnlyDoubleWrapper zoomProperty = new ReadOnlyDoubleWrapper(1);
    private static final ReadOnlyDoubleWrapper fontSizeProperty = new ReadOnlyDoubleWrapper(12);
    /**
     * The starting text matches a font size of 12; once load binds it, it follows
     * fontSizeProperty.
     */
    private static final ReadOnlyStringWrapper baseFontSizeStyleProperty = new ReadOnlyStringWrapper("-fx-font-size: 12");
    private static final ReadOnlyObjectWrapper<List<Hopscotch>> hopscotchesProperty = new ReadOnlyObjectWrapper<>();
    /**
     * Incremented before every write and passed as the dependency of each property made by
     * getObservablePreference, so one increment makes those properties re-read their getters.
     */
    private static final AtomicCounterProperty updateCounter = new AtomicCounterProperty(0);
    
    static {
        // Static initialisers run in textual order, so this call sees the mapper and wrappers
        // above already built; placed above them, load would find them null. The preferences field
        // below has no initialiser, so the value load assigns to it is kept.
        load();
    }

    private static Preferences preferences;
    
    /**
     * Any failure to parse, not only an I/O error, leads to a rename and defaults, so a file with
     * bad content is kept aside rather than overwritten by the defaults saved at the end. If the
     * rename fails, the early return skips that save and all property setup, and the dialog ends
     * the process with status 1.
     */
    private static void load() {
        if (PREFERENCES_FILE.exists()) {
            try {
                preferences = OBJECT_MAPPER.readValue(PREFERENCES_FILE, Preferences.class);
            } catch (Throwable e) {
                e.printStackTrace();
                
                File newLocation = FileUtil.addNumberToFilenameIfAlreadyExists(PREFERENCES_FILE);
                preferences = new Preferences();
                
                try {
                    Files.move(PREFERENCES_FILE.toPath(), newLocation.toPath());
                } catch (IOException ex) {
                    // runNowOrLater lets this work whether class initialisation happens on the
                    // JavaFX thread or not; System.exit runs only after Alerter.showAndWait
                    // returns inside the same callback.
                    PlatformUtil.runNowOrLater(() -> {
                        Alerter.showAndWait(Alert.AlertType.ERROR,
                                BindingUtil.concatObservably(
                                        I18n.getMessageProperty("preferences.errorMoving"),
                                        "\n\t",
                                        I18n.getMessageProperty("error.message", ex.getMessage()),
                                        "\n\t",
                                        I18n.getMessageProperty("preferences.path", PREFERENCES_FILE.getAbsolutePath())
                                )
                        );
                        System.exit(1);
                    });
                    return;
                }
                
                PlatformUtil.runNowOrLater(() -> {
                    Alerter.showAndWait(Alert.AlertType.ERROR,
                            BindingUtil.concatObservably(
                                    I18n.getMessageProperty("preferences.cannotBeProcessed", newLocation.getName()),
                                    "\n\t",
                                    I18n.getMessageProperty("error.message", e.getMessage()),
                                    "\n\t",
                                    I18n.getMessageProperty("preferences.path", PREFERENCES_FILE.getAbsolutePath())
                            )
                    );
                });
            }
        } else {
            preferences = new Preferences();
        }
        
        // Saves even after a successful read, so the file afterwards holds the full Preferences
        // object as Jackson serialises it.
        updatePreferencesFileAndCounter();
        
        localeProperty.set(preferences.getLocale());
        // Also changes the JVM-wide default locale, which affects any formatting that relies on
        // the default.
        Locale.setDefault(preferences.getLocale());
        languagePackProperty.set(preferences.getLanguagePack());
        zoomProperty.set(preferences.getZoom());
        // Bound once here and never rebound; setters only change zoomProperty and the font size
        // follows, e.g. zoom 1.5 gives 18 and a style text of "-fx-font-size: 18.0".
        fontSizeProperty.bind(zoomProperty.multiply(12));
        baseFontSizeStyleProperty.bind(Bindings.concat(
                "-fx-font-size: ",
                fontSizeProperty.asString()
        ));
        hopscotchesProperty.set(preferences.getWords().getHopscotches());
    }
    
    /**
     * Returns the stored object itself, so edits made directly to it are neither saved nor
     * signalled until a setter or setPreferences runs.
     */
    public static Preferences getPreferences() {
        return preferences;
    }
    
    public static void setPreferences(Preferences prefs) {
        // The deep copy keeps later edits by the caller out of the stored preferences. All
        // mirrored properties are set before the save and counter increment, so counter-based
        // properties re-read values that are already in place.
        preferences = prefs.deepCopy();
        
        localeProperty.set(preferences.getLocale());
        Locale.setDefault(preferences.getLocale());
        languagePackProperty.set(preferences.getLanguagePack());
        zoomProperty.set(preferences.getZoom());
        hopscotchesProperty.set(preferences.getWords().getHopscotches());
        
        updatePreferencesFileAndCounter();
    }
    
    public static ReadOnlyObjectProperty<Locale> getLocaleProperty() {
        return localeProperty.getReadOnlyProperty();
    }
    
    public static ReadOnlyObjectProperty<Locale> getLanguagePackProperty() {
        return languagePackProperty.getReadOnlyProperty();
    }
    
    public static ReadOnlyDoubleProperty getZoomProperty() {
        return zoomProperty.getReadOnlyProperty();
    }
    
    public static ReadOnlyObjectProperty<List<Hopscotch>> getHopscotchesProperty() {
        return hopscotchesProperty.getReadOnlyProperty();
    }
    
    /**
     * Returns a property that functions like a getter. It will be updated when the
     * value obtained from this getter changes.
     */
    public static <T> ReadOnlyObjectProperty<T> getObservablePreference(Supplier<T> preferenceGetter) {
        return BindingUtil.createEagerProperty(preferenceGetter, updateCounter);
    }
    
    public static Locale getLocale() {
        return localeProperty.get();
    }
    
    public static void setLocale(Locale newLocale) {
        preferences.setLocale(newLocale);
        localeProperty.set(newLocale);
        Locale.setDefault(newLocale);
        updatePreferencesFileAndCounter();
    }
    
    public static Locale getLanguagePack() {
        return languagePackProperty.get();
    }
    
    public static void setLanguagePack(Locale newLanguagePack) {
        preferences.setLanguagePack(newLanguagePack);
        languagePackProperty.set(newLanguagePack);
        updatePreferencesFileAndCounter();
    }
    
    public static double getZoom() {
        // Reads the stored object, whereas getLocale and getLanguagePack read their properties.
        return preferences.getZoom();
    }
    
    public static void setZoom(double newZoom) {
        preferences.setZoom(newZoom);
        zoomProperty.set(newZoom);
        updatePreferencesFileAndCounter();
    }
    
    public static ReadOnlyDoubleProperty getFontSizeProperty() {
        return fontSizeProperty.getReadOnlyProperty();
    }
    
    public static double getFontSize() {
        return fontSizeProperty.get();
    }
    
    public static ReadOnlyStringProperty getBaseFontSizeStyleProperty() {
        return baseFontSizeStyleProperty.getReadOnlyProperty();
    }
    
    public static DiskCachingPreferences getDiskCaching() {
        return preferences.getDiskCaching();
    }
    
    /**
     * Sections without a mirrored property only replace the field and save; UI code can follow
     * them through getObservablePreference.
     */
    public static void setDiskCaching(DiskCachingPreferences newDiskCaching) {
        preferences.setDiskCaching(newDiskCaching);
        updatePreferencesFileAndCounter();
    }
    
    public static CorpusLoadingPreferences getCorpusLoading() {
        return preferences.getCorpusLoading();
    }
    
    public static void setCorpusLoading(CorpusLoadingPreferences newCorpusLoading) {
        preferences.setCorpusLoading(newCorpusLoading);
        updatePreferencesFileAndCounter();
    }
    
    public static KwicPreferences getKwic() {
        return preferences.getKwic();
    }
    
    public static void setKwic(KwicPreferences newKwic) {
        preferences.setKwic(newKwic);
        updatePreferencesFileAndCounter();
    }
    
    public static GraphCollPreferences getGraphColl() {
        return preferences.getGraphColl();
    }
    
    public static void setGraphColl(GraphCollPreferences newGraphColl) {
        preferences.setGraphColl(newGraphColl);
        updatePreferencesFileAndCounter();
    }
    
    public static WordsPreferences getWords() {
        return preferences.getWords();
    }
    
    public static void setWords(WordsPreferences newWords) {
        preferences.setWords(newWords);
        // The words section is the only one besides locale, language pack and zoom that also sets
        // a property, so lists bound to the hopscotches follow the new value.
        hopscotchesProperty.set(newWords.getHopscotches());
        updatePreferencesFileAndCounter();
    }
    
    public static MinicondaPreferences getMiniconda() {
        return preferences.getMiniconda();
    }
    
    public static void setMiniconda(MinicondaPreferences newMiniconda) {
        preferences.setMiniconda(newMiniconda);
        updatePreferencesFileAndCounter();
    }
    
    private static void updatePreferencesFileAndCounter() {
        // Incremented before writing, so observers refresh even when the save fails.
        updateCounter.increment();
        
        try {
            OBJECT_WRITER.writeValue(PREFERENCES_FILE, preferences);
        } catch (Throwable e) {
            e.printStackTrace();
            // Unlike the load path, always queues the dialog with Platform.runLater, even when
            // already on the JavaFX thread.
            Platform.runLater(() -> {
                Alerter.showAndWait(Alert.AlertType.ERROR,
                        BindingUtil.concatObservably(
                                I18n.getMessageProperty("preferences.failedToWrite"),
                                "\n\t",
                                I18n.getMessageProperty("error.message", e.getMessage()),
                                "\n\t",
                                I18n.getMessageProperty("preferences.path", PREFERENCES_FILE.getAbsolutePath())
                        )
                );
            });
        }
    }
}
