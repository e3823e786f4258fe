/*
 * Stores a single shuffleFiles flag, true by default. Because it is a primitive, deepCopy through
 * the private constructor yields a fully independent copy.
 */
package cynezo.preferences;

public class CorpusLoadingPreferences implements DeepCopyable {
    private boolean shuffleFiles;

    public CorpusLoadingPreferences() {
        this(true);
    }

    private CorpusLoadingPreferences(boolean shuffleFiles) {
        this.shuffleFiles = shuffleFiles;
    }

    public boolean getShuffleFiles() {
        return shuffleFiles;
    }

    public void setShuffleFiles(boolean shuffleFiles) {
        this.shuffleFiles = shuffleFiles;
    }

    @Override
    public CorpusLoadingPreferences deepCopy() {
        return new CorpusLoadingPreferences(shuffleFiles);
    }
}
