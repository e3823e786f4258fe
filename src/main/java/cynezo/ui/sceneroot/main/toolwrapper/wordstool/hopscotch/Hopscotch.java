package cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.stream.Collectors;

import cynezo.ui.util.i18n.I18n;

/**
 * Hopscotch settings for the Words tool: a name and a list of {@link Boolean}s specifying,
 * for each token position, whether that position is included or skipped.
 *
 * @param name     The name describing this setting.
 * @param sequence For each position, true if it is included, false if it is skipped.
 */
public record Hopscotch(String name, List<Boolean> sequence) {

    /**
     * The hopscotch for single words.
     */
    public static final Hopscotch SINGLE_WORDS_HOPSCOTCH = new Hopscotch(
            I18n.getMessage("1Gram.name"),
            List.of(true));


    @JsonIgnore // Don't include this extra bit of information in the JSON
    public String getCanonicalName() {
        // For example, [true, true] gives "2-grams" and [true, false, true] gives "X-X-grams".
        return isNGram() ? sequence.size() + "-grams"
                : sequence.stream().map(isIncluded -> isIncluded ? "X" : "-").collect(Collectors.joining()) + "-grams";
    }

    @JsonIgnore // Don't include this extra bit of information in the JSON
    public boolean isNGram() {
        // An empty sequence has no false entry, so it counts as an n-gram.
        return !sequence.contains(false);
    }

    public int size() {
        return sequence.size();
    }

    /**
     * Counts only the included positions, for example [true, false, true] gives 2.
     */
    public int presentSize() {
        return (int) sequence.stream().filter(isPresent -> isPresent).count();
    }
}
