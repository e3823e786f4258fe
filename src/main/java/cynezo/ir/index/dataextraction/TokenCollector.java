/*
 * Read-only view of the data gathered from one file: token strings and tags, punctuation, element
 * and attribute data, clitic words and counts. TokenExtractor holds one implementation and
 * forwards each of its getters to it.
 */
package cynezo.ir.index.dataextraction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import cynezo.corpus.AttributeValueTree;

public interface TokenCollector {
    List<String> getTokenStrings();

    List<Map<String, String>> getTokenTagStrings();

    String getPunctuationString();

    Map<String, String> getPunctuationTagStrings();

    String getElementString();

    Map<String, String> getElementAttributeStrings();

    AttributeValueTree getAttributeValues();

    Set<Pair<String, String>> getAttributeValueGraphEdges();

    Set<String> getCliticWords();

    int getTokenCount();

    int getWordCount();

    List<Pair<Integer, Integer>> getPunctuationNumbers();

    List<String> getTexts();
}
