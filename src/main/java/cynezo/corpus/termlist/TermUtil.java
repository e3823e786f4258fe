/*
 * Turns a term, the list of its present elements, into per-slot values and strings using a
 * hopscotch's boolean sequence: true slots take the next term element in order, false slots are
 * gaps. getTermPart maps a slot index to its element, while both string builders walk all slots,
 * writing each element through a mapper and each gap as a placeholder.
 */
package cynezo.corpus.termlist;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import cynezo.corpus.TokenTag;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;

public class TermUtil {

    public static String getTermPart(List<String> term, Hopscotch hopscotch, int index) {
        // The slot index maps to a term index by counting true slots before it, e.g. with [true,
        // false, true], index 2 gives element 1 and index 1 gives null.
        if (hopscotch.sequence().get(index)) {
            int indexInTerm = 0;
            List<Boolean> sequence = hopscotch.sequence();
            for (int i = 0; i < index ; ++i) {
                if (sequence.get(i)) {
                    ++indexInTerm;
                }
            }
            return term.get(indexInTerm);
        } else {
            return null;
        }
    }

    public static String getTermDisplayString(List<String> term, Hopscotch hopscotch) {
        // E.g. term [big, dog] with sequence [true, false, true] gives "big — dog".
        return buildStringFromTerm(term, hopscotch, termPart -> termPart, "—", " ");
    }

    public static String getTermQueryString(List<String> term, Hopscotch hopscotch, TokenTag tokenTag) {
        // Each element becomes a query string for the token tag and each gap becomes [], joined by
        // spaces.
        return buildStringFromTerm(term, hopscotch, termPart -> QueryParser.createQueryString(termPart, tokenTag),
                "[]", " ");
    }

    private static String buildStringFromTerm(List<String> term, Hopscotch hopscotch,
                                              Function<String, String> termPartMapper, String absentString, String separator) {
        final StringBuilder stringBuilder = new StringBuilder();
        // The lambda needs a mutable counter of consumed term elements, which a plain local int
        // cannot provide.
        final AtomicInteger indexInTerm = new AtomicInteger(0);
        hopscotch.sequence().forEach(isPresent -> {
            // A separator goes before every slot once any text has been written.
            if (!stringBuilder.isEmpty()) {
                stringBuilder.append(separator);
            }
            if (isPresent) {
                final String termPart = term.get(indexInTerm.get());
                stringBuilder.append(termPartMapper.apply(termPart));
                indexInTerm.getAndIncrement();
            }
            else {
                stringBuilder.append(absentString);
            }
        });
        return stringBuilder.toString();
    }
}
