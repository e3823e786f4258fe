package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.util.Objects;

/**
 * A spaCy or PyMUSAS model (tagger), identified by its package name (e.g. <code>en_core_web_sm</code>) and version.
 * Placeholder entries (e.g. a suggested default model) have no version.
 */
public class SpacyModel {
    public final String name;
    public final String version;
    /** The language code that starts the model's name (e.g. <code>en</code>). */
    public final String languageCode;

    public SpacyModel(String name) {
        this(name, null);
    }

    public SpacyModel(String name, String version) {
        this.name = name;
        this.version = version;
        // With a limit of 2, only the text before the first underscore is taken, e.g.
        // en_core_web_sm gives en. A name without an underscore is used whole.
        this.languageCode = name.split("_", 2)[0];
    }

    @Override
    public boolean equals(Object other) {
        // A versionless placeholder equals only another versionless entry with the same name.
        return other instanceof SpacyModel model && name.equals(model.name) && Objects.equals(version, model.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        // Only the name is shown, so two versions of one model print alike.
        return name;
    }
}
