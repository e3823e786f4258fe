/*
 * Root preference object, holding a locale, a language pack locale, a zoom factor and six nested
 * groups. The public constructor reads Locale.getDefault(), asks I18n for the language pack
 * matching it and starts zoom at 1.0. It builds every group fresh. deepCopy shares the immutable
 * Locale references, copies zoom by value and calls deepCopy on each group, so changing a copy's
 * groups leaves this instance untouched.
 */
package cynezo.preferences;

import java.util.Locale;

import cynezo.ui.util.i18n.I18n;

public class Preferences implements DeepCopyable {
    /**
     * Zoom bounds and step size for callers. setZoom stores its argument without applying them, so
     * any clamping has to happen before it is called.
     */
    public static final double MAX_ZOOM = 2.0;
    public static final double MIN_ZOOM = 0.5;
    public static final double ZOOM_STEP = 0.1;

    private Locale locale;
    /**
     * Derived from the default locale only at construction. Setting locale later does not update
     * it, and each needs its own setter.
     */
    private Locale languagePack;
    private double zoom;
    private DiskCachingPreferences diskCaching;
    private CorpusLoadingPreferences corpusLoading;
    private KwicPreferences kwic;
    private GraphCollPreferences graphColl;
    private WordsPreferences words;
    private MinicondaPreferences miniconda;


    public Preferences() {
        this(
            Locale.getDefault(),
            I18n.getLanguagePackOrFallbackForLocale(Locale.getDefault()),
            1.0,
            new DiskCachingPreferences(),
            new CorpusLoadingPreferences(),
            new KwicPreferences(),
            new GraphCollPreferences(),
            new WordsPreferences(),
            new MinicondaPreferences()
        );
    }

    /**
     * Stores every reference as given. The only callers here are the public constructor, with new
     * objects, and deepCopy, with copies.
     */
    private Preferences(Locale locale, Locale languagePack, double zoom, DiskCachingPreferences diskCaching, CorpusLoadingPreferences corpusLoading, KwicPreferences kwic, GraphCollPreferences graphColl, WordsPreferences words, MinicondaPreferences miniconda) {
        this.locale = locale;
        this.languagePack = languagePack;
        this.zoom = zoom;
        this.diskCaching = diskCaching;
        this.corpusLoading = corpusLoading;
        this.kwic = kwic;
        this.graphColl = graphColl;
        this.words = words;
        this.miniconda = miniconda;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale newLocale) {
        this.locale = newLocale;
    }

    public Locale getLanguagePack() {
        return languagePack;
    }

    public void setLanguagePack(Locale newLanguagePack) {
        this.languagePack = newLanguagePack;
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * No clamping is done here: a value outside MIN_ZOOM..MAX_ZOOM such as 3.0 is kept.
     */
    public void setZoom(double newZoom) {
        this.zoom = newZoom;
    }

    public DiskCachingPreferences getDiskCaching() {
        return diskCaching;
    }

    public void setDiskCaching(DiskCachingPreferences newDiskCaching) {
        this.diskCaching = newDiskCaching;
    }

    public CorpusLoadingPreferences getCorpusLoading() {
        return corpusLoading;
    }

    public void setCorpusLoading(CorpusLoadingPreferences newCorpusLoading) {
        this.corpusLoading = newCorpusLoading;
    }

    public KwicPreferences getKwic() {
        return kwic;
    }

    public void setKwic(KwicPreferences newKwic) {
        this.kwic = newKwic;
    }

    public GraphCollPreferences getGraphColl() {
        return graphColl;
    }

    public void setGraphColl(GraphCollPreferences newGraphColl) {
        this.graphColl = newGraphColl;
    }

    public WordsPreferences getWords() {
        return words;
    }

    public void setWords(WordsPreferences newWords) {
        this.words = newWords;
    }

    public MinicondaPreferences getMiniconda() {
        return miniconda;
    }

    public void setMiniconda(MinicondaPreferences newMiniconda) {
        this.miniconda = newMiniconda;
    }

    @Override
    public Preferences deepCopy() {
        // Any nested group set to null makes this throw NullPointerException when its deepCopy is
        // called.
        return new Preferences(
            locale,
            languagePack,
            zoom,
            diskCaching.deepCopy(),
            corpusLoading.deepCopy(),
            kwic.deepCopy(),
            graphColl.deepCopy(),
            words.deepCopy(),
            miniconda.deepCopy()
        );
    }
}
