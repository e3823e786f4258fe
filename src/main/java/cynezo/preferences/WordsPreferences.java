/*
 * Stores the hopscotch definitions used by the words tool, with five built-in defaults, and copies
 * them for PreferencesManager.setPreferences.
 */
package cynezo.preferences;

import java.util.List;

import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;

public class WordsPreferences implements DeepCopyable {
    
    private List<Hopscotch> hopscotches;
    
    public WordsPreferences() {
        // The defaults are the single-word hopscotch followed by 2- to 5-grams, each given one
        // true entry per position, so the n-gram for n has n entries.
        this(List.of(
                Hopscotch.SINGLE_WORDS_HOPSCOTCH,
                new Hopscotch(
                        "2-grams",
                        List.of(true, true)
                ),
                new Hopscotch(
                        "3-grams",
                        List.of(true, true, true)
                ),
                new Hopscotch(
                        "4-grams",
                        List.of(true, true, true, true)
                ),
                new Hopscotch(
                        "5-grams",
                        List.of(true, true, true, true, true)
                )
        ));
    }
    
    private WordsPreferences(List<Hopscotch> hopscotches) {
        this.hopscotches = hopscotches;
    }
    
    public List<Hopscotch> getHopscotches() {
        return hopscotches;
    }
    
    public void setHopscotches(List<Hopscotch> newHopscotches) {
        this.hopscotches = newHopscotches;
    }
    
    @Override
    public WordsPreferences deepCopy() {
        // List.copyOf gives a new unmodifiable list holding the same Hopscotch objects, and it
        // throws NullPointerException if the list or any element is null.
        return new WordsPreferences(List.copyOf(getHopscotches()));
    }
}
