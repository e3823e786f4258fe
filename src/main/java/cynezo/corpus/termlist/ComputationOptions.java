/*
 * Holds the term-list computation settings: minimum frequency, token tags and a simultaneity flag.
 */
package cynezo.corpus.termlist;

import java.util.List;

import cynezo.corpus.TokenTag;

public record ComputationOptions(int minFrequency, List<TokenTag> tokenTags, boolean isSimultaneous) {}
