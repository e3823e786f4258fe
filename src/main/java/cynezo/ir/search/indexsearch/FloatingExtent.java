package cynezo.ir.search.indexsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import cynezo.corpus.IndexDetails;
import cynezo.ir.search.indexsearch.query.ConsecutiveExtent;
import cynezo.ir.search.indexsearch.query.ElementExtent;
import cynezo.ir.search.indexsearch.query.PunctuationPosition;
import cynezo.util.ComparisonUtil;
import cynezo.util.collection.CollectionUtil;

/**
 * Represents a pattern to identify corpus extents based on punctuation lengths.
 */
public class FloatingExtent {

    public final IndexDetails indexDetails;
    private final List<FloatingPunctuationLength> punctuationLengths;
    private final boolean consecutiveBefore;
    private final boolean consecutiveAfter;

    public FloatingExtent(IndexDetails indexDetails, Integer... punctuationLengths) {
        this(indexDetails, CollectionUtil.map(Arrays.asList(punctuationLengths), FloatingPunctuationLength::new), false, false);
    }

    public FloatingExtent(IndexDetails indexDetails, FloatingPunctuationLength... punctuationLengths) {
        this(indexDetails, Arrays.asList(punctuationLengths), false, false);
    }

    /**
     * Copy constructor allowing the consecutiveBefore and consecutiveAfter properties to be specified.
     * @param floatingExtent The original floating extent.
     * @param consecutiveBefore Whether to consider the first punctuation length the same type.
     * @param consecutiveAfter Whether to consider the final punctuation length the same type.
     */
    public FloatingExtent(FloatingExtent floatingExtent, boolean consecutiveBefore, boolean consecutiveAfter) {
        this(floatingExtent.indexDetails, floatingExtent.punctuationLengths, consecutiveBefore, consecutiveAfter);
    }

    public FloatingExtent(IndexDetails indexDetails, List<FloatingPunctuationLength> punctuationLengths, boolean consecutiveBefore, boolean consecutiveAfter) {
        // A single zero length is the empty extent, as tested by isEmpty.
        if (punctuationLengths.size() < 1) {
            throw new IllegalArgumentException("A floating extent must have at least one (possibly empty) punctuation length.");
        }
        // Only the first length may be zero, meaning the extent starts exactly on a token. A zero
        // anywhere later is rejected.
        if (punctuationLengths.stream().skip(1).anyMatch(punctuationLength -> punctuationLength.length == 0)) {
            throw new IllegalArgumentException("There should be any case where a non-empty floating extent needs zero punctuation length after a token position");
        }
        this.indexDetails = indexDetails;
        // The list is kept by reference, and the copy constructor shares it, so callers must not
        // change it afterwards.
        this.punctuationLengths = punctuationLengths;
        this.consecutiveBefore = consecutiveBefore;
        this.consecutiveAfter = consecutiveAfter;
    }

    /**
     * Returns whether this extent represents only the follow-on from a matching extent.
     *
     * @return true if and only if this represents the follow-on part only.
     */
    public boolean isConsecutiveBefore() {
        return consecutiveBefore;
    }

    /**
     * Returns whether this extent represents only the preamble of a matching extent.
     *
     * @return true if and only if this represents the preamble part only.
     */
    public boolean isConsecutiveAfter() {
        return consecutiveAfter;
    }

    /**
     * Returns whether this extent represents zero characters.
     *
     * @return true if and only if this represents zero characters.
     */
    public boolean isEmpty() {
        return punctuationLengths.size() == 1 && firstLength().length == 0;
    }

    /**
     * Returns the number of fully-defined tokens contained within this extent.
     * That is, the tokens whose token extent is part of this extent.
     *
     * @return the number of tokens contained by this extent.
     */
    public int getTokenLength() {
        if (isEmpty()) {
            return 0;
        }
        // Two entries are the punctuation at each end. A non-zero first entry means a partial
        // first token that still counts. For example, [2, 1, 3] gives 2, [0, 1, 3] gives 1, and
        // [3] gives 0.
        return punctuationLengths.size() - 2 + (firstLength().length == 0 ? 0 : 1);
    }

    /**
     * Returns the number of tokens that are at least partly contained in this extent.
     * The first punctuation length is not counted, nor are empty ones.
     *
     * @return the number of tokens that this extent interacts with.
     */
    public int getTokensContained() {
        // Entries after the first are never zero, so this equals size - 1. For example, [2, 1, 3]
        // gives 2, while [0] and [3] both give 0.
        return (int) punctuationLengths.stream().skip(1).filter(punctuationLength -> punctuationLength.length > 0).count();
    }

    /**
     * Returns whether the given corpus extent exactly matches this pattern.
     * The corpus extent must be normalized.
     *
     * @param pattern The corpus extent to check.
     * @return true if and only if the punctuation lengths within pattern correspond to the floating lengths given in this extent.
     */
    public boolean matches(CorpusExtent pattern) {
        int fileNumber = pattern.getItemId();

        // Rejects malformed or out-of-file patterns before any index lookups. The token lengths
        // must agree, or the pattern may be one token longer when it ends at punctuation 0 of the
        // following token. The end punctuation may reach count + 1, but only punctuation 0 is
        // allowed at the file's token count.
        if (fileNumber < 0
            || pattern.getStartTokenNumber() < -1
            || pattern.getStartPunctuationNumber() < 0
            || (pattern.getStartTokenNumber() == -1 && pattern.getStartPunctuationNumber() == 0)
            || !(getTokenLength() == pattern.getTokenLength() || getTokenLength() == pattern.getTokenLength() - 1 && pattern.getEndPunctuationNumber() == 0)
            || pattern.getEndTokenNumber() > indexDetails.getTokenCountForFile(pattern.getItemId())
            || (pattern.getEndTokenNumber() == indexDetails.getTokenCountForFile(pattern.getItemId()) && pattern.getEndPunctuationNumber() > 0)
            || pattern.getStartPosition().compareTo(pattern.getEndPosition()) > 0
            || pattern.getStartPunctuationNumber() > indexDetails.getPunctuationCountForPosition(fileNumber, pattern.getStartTokenNumber())
            || pattern.getEndPunctuationNumber() > indexDetails.getPunctuationCountForPosition(fileNumber, pattern.getEndTokenNumber()) + 1) {
            return false;
        }

        // remove the final token of the floating extent from consideration if it's not fully contained by the pattern
        if (pattern.getTokenLength() > this.getTokenLength()) {
            // A pattern ending at punctuation 0 of the next token is rewritten to end at count + 1
            // on the token before. For example, if that token has 2 punctuation, the end becomes
            // punctuation 3. The max keeps the end from falling before the start.
            pattern = ConsecutiveExtent.create(pattern.getStartPosition(), ComparisonUtil.max(pattern.getStartPosition(), new PunctuationPosition(fileNumber, pattern.getEndTokenNumber() - 1, indexDetails.getPunctuationCountForPosition(fileNumber, pattern.getEndTokenNumber() - 1) + 1)));
        }

        if (this.isEmpty()) {
            // An empty pattern matches only zero-width extents.
            return pattern.getStartPosition().equals(pattern.getEndPosition());
        }

        // An extent starting on a token must line up with punctuation 0, and only such an extent
        // may. Any mismatch in either direction fails.
        if (this.startsOnTokenOnly() || pattern.getStartPunctuationNumber() == 0) {
            if (this.startsOnTokenOnly() && pattern.getStartPunctuationNumber() == 0) {
                //ok
            } else {
                return false;
            }
        } else {
            if (pattern.getTokenLength() == 0) {
                // Token lengths agreed above, so here this extent has a single length spanning
                // only punctuation on one token, and it is compared with the whole pattern.
                return firstLength().matches(pattern.getPunctuationLength());
            }

            int punctuationCountForFirstToken = indexDetails.getPunctuationCountForPosition(fileNumber, pattern.getStartTokenNumber());
            // Punctuation from the start position to the end of the first token. For example, a
            // token with 3 punctuation and start punctuation 2 gives 3 + 1 - 2 = 2.
            int punctuationCountToMatch = punctuationCountForFirstToken + 1 - pattern.getStartPunctuationNumber();
            if (!firstLength().matches(punctuationCountToMatch)) {
                return false;
            }
        }

        for (int i = 1; i < punctuationLengths.size() - 1; i++) {
            // Each middle length covers one whole token. When the extent starts on a token, the
            // first entry covers none, so the index shifts back by one. For example, start token 5
            // and i = 1 gives token 6 normally, or token 5 when starting on a token.
            int tokenNumber = pattern.getStartTokenNumber() + i + (startsOnTokenOnly() ? -1 : 0);
            int punctuationCountForToken = indexDetails.getPunctuationCountForPosition(fileNumber, tokenNumber);
            if (!punctuationLengths.get(i).matches(punctuationCountForToken + 1)) {
                return false;
            }
        }

        return finalLength().matches(pattern.getPunctuationLength());
    }

    /**
     * Returns all instances (explicit) of this floating corpus matching within this corpus extent.
     *
     * @param corpusExtent The extent within which all instances will be sought.
     * @return The set of all instances found.
     */
    public Set<CorpusExtent> instancesWithin(CorpusExtent corpusExtent) {
        return instancesStronglyWithin(corpusExtent.getWidenedExtent());
    }

    /**
     * Returns the first instance of this floating corpus extent within a given corpus extent.
     *
     * @param corpusExtent The extent to find an instance of this floating extent within.
     * @return the first instance matching within given corpus extent.
     */
    public CorpusExtent firstInstanceWithin(CorpusExtent corpusExtent) {
        return firstInstanceStronglyWithin(corpusExtent.getWidenedExtent());
    }

    /**
     * Returns the first instance of this floating corpus extent according to the
     * strong-within definition.
     *
     * @param corpusExtent The extent to find an instance of this floating extent within.
     * @return the first instance matching within given corpus extent.
     */
    public CorpusExtent firstInstanceStronglyWithin(CorpusExtent corpusExtent) {
        int fileNumber = corpusExtent.getItemId();
        int lastPossibleStartTokenNumber = corpusExtent.getEndTokenNumber() - this.getTokenLength();
        for (int startTokenNumber = corpusExtent.getStartTokenNumber(); startTokenNumber <= lastPossibleStartTokenNumber; startTokenNumber++) {
            // start at the largest possible punctuation length.
            // this will result in the longest extents being returned first.
            int minStartPunctuationNumber = this.isEmpty() || this.startsOnTokenOnly()
                    ? 0
                    : (startTokenNumber == corpusExtent.getStartTokenNumber())
                        ? Math.max(corpusExtent.getStartPunctuationNumber(), 1)
                        : 1;
            // Only one candidate per start token is built here, so later starts on the same token
            // are not tried.
            PunctuationPosition startPosition = new PunctuationPosition(fileNumber, startTokenNumber, minStartPunctuationNumber);
            CorpusExtent candidateSubextent = firstPossibleExtentStartingAt(startPosition);
            if (candidateSubextent.isStronglyWithin(corpusExtent) && matches(candidateSubextent)) {
                return candidateSubextent;
            }
        }
        // Null when no start token yields a strongly contained match.
        return null;
    }

    /**
     * Returns all instances (explicit) of this floating corpus matching strongly within this corpus extent.
     *
     * @param corpusExtent The extent within which all instances will be sought.
     * @return The set of all instances found.
     */
    public Set<CorpusExtent> instancesStronglyWithin(CorpusExtent corpusExtent) {
        int fileNumber = corpusExtent.getItemId();
        Set<CorpusExtent> instances = new HashSet<>();
        // The latest start token that still leaves room for every whole token before the end.
        int lastPossibleStartTokenNumber = corpusExtent.getEndTokenNumber() - this.getTokenLength();
        for (int startTokenNumber = corpusExtent.getStartTokenNumber(); startTokenNumber <= lastPossibleStartTokenNumber; startTokenNumber++) {
            int punctuationCountForToken = indexDetails.getPunctuationCountForPosition(fileNumber, startTokenNumber);
            // maximum punctuation number is 0 if the floating extent starts on a token (i.e. first punctuation length is zero)
            int maxStartPunctuationNumber = this.startsOnTokenOnly()
                    ? 0
                    : punctuationCountForToken + 1 - this.firstLength().length;
            // on the first token the search begins at the given extent's start punctuation number.
            int minStartPunctuationNumber = (startTokenNumber == corpusExtent.getStartTokenNumber())
                    ? corpusExtent.getStartPunctuationNumber()
                    : (this.isEmpty() || this.startsOnTokenOnly())
                        ? 0
                        : 1;
            // Runs zero times when the first token's start punctuation leaves no room for the
            // first length.
            for (int punctuationNumber = minStartPunctuationNumber; punctuationNumber <= maxStartPunctuationNumber; punctuationNumber++) {
                PunctuationPosition startPosition = new PunctuationPosition(fileNumber, startTokenNumber, punctuationNumber);
                Set<CorpusExtent> candidateSubextents = startingAt(startPosition);
                instances.addAll(CollectionUtil.filter(candidateSubextents, candidate -> candidate.isStronglyWithin(corpusExtent)));
            }
        }
        return instances;
    }

    /**
     * Returns all instances of this floating extent that contain the given corpus extent.
     *
     * @param corpusExtent A corpus extent to find all matches of this floating extent containing.
     * @return all instances of this floating extent containing the given corpus extent.
     */
    public List<CorpusExtent> instancesContaining(CorpusExtent corpusExtent) {
        // An extent with fewer tokens than the target cannot contain it.
        if (getTokensContained() < corpusExtent.getTokensContained()) {
            return List.of();
        }

        List<CorpusExtent> narrowedExtents = corpusExtent.getNarrowedExtents(indexDetails);
        // Narrowed extents can yield the same instance, so duplicates are removed before the exact
        // sort.
        return narrowedExtents.stream()
                .flatMap(narrowedExtent -> firstInstancesStronglyContaining(narrowedExtent, Integer.MAX_VALUE).stream())
                .distinct()
                .sorted(ElementExtent.EXACT_COMPARATOR)
                .toList();
    }

    /**
     * Returns the first instances of this floating extent up to a given limit that contain the given corpus extent.
     *
     * @param corpusExtent A corpus extent to find all matches of this floating extent containing.
     * @param limit the maximum number of extents to return.
     * @return the first instances up to the limit of this floating extent containing the given corpus extent.
     */
    public List<CorpusExtent> firstInstancesContaining(CorpusExtent corpusExtent, int limit) {
        if (getTokensContained() < corpusExtent.getTokensContained()) {
            return List.of();
        }

        List<CorpusExtent> narrowedExtents = corpusExtent.getNarrowedExtents(indexDetails);
        List<CorpusExtent> results = new ArrayList<>();
        for (CorpusExtent narrowedExtent : narrowedExtents) {
            // Once the limit is reached, numberRemaining is 0 and later calls return nothing.
            // Unlike instancesContaining, results are neither deduplicated nor re-sorted across
            // narrowed extents.
            int numberRemaining = limit - results.size();
            results.addAll(firstInstancesStronglyContaining(narrowedExtent, numberRemaining));
        }

        return results;
    }

    /**
     * Returns the first instances of this floating extent within a limit that strongly-contain the given corpus extent.
     *
     * @param corpusExtent A corpus extent to find all strong-matches of this floating extent containing.
     * @param limit the maximum number of extents to return.
     * @return the first instances within a limit of this floating extent strongly-containing the given corpus extent.
     */
    public List<CorpusExtent> firstInstancesStronglyContaining(CorpusExtent corpusExtent, int limit) {
        List<CorpusExtent> instances = new ArrayList<>();

        // this method uses the index data to find every place where the whole given corpus extent
        // is strongly contained by an extent matching this floating extent. The candidates are
        // gathered per end token and sorted before being added.

        int fileNumber = corpusExtent.getItemId();
        // An instance containing the extent must start at or before its start token, so the end
        // can be at most tokenLength tokens later, capped at the file's token count.
        int lastPossibleEndTokenNumber = Math.min(corpusExtent.getStartTokenNumber() + this.getTokenLength(), indexDetails.getTokenCountForFile(fileNumber));
        // The loop stops early once the limit is met. An end token below tokenLength - 1 would
        // need a start token below -1.
        for (int endTokenNumber = Math.max(corpusExtent.getEndTokenNumber(), this.getTokenLength() - 1); endTokenNumber <= lastPossibleEndTokenNumber && instances.size() < limit; endTokenNumber++) {
            int punctuationCount = indexDetails.getPunctuationCountForPosition(fileNumber, endTokenNumber);
            // On the extent's own end token, the end may not come before the extent's end
            // punctuation.
            int endPunctuationNumber = Math.max(this.finalLength().length, (endTokenNumber == corpusExtent.getEndTokenNumber() ? corpusExtent.getEndPunctuationNumber() : 0));
            List<CorpusExtent> instancesForTokenNumber = new ArrayList<>();
            for (; endPunctuationNumber <= punctuationCount + 1; endPunctuationNumber++) {
                PunctuationPosition endPosition = new PunctuationPosition(fileNumber, endTokenNumber, endPunctuationNumber);
                List<CorpusExtent> candidateContainers = possibleExtentsEndingAt(endPosition);
                // Only the first candidate, which starts earliest and so is the longest, is
                // checked with matches. The rest differ only in start punctuation and are not
                // rechecked.
                if (!candidateContainers.isEmpty() && corpusExtent.isStronglyWithin(candidateContainers.get(0)) && matches(candidateContainers.get(0))) {
                    // find the last candidate that strongly contains the given extent
                    int lastStrongContainerIndex = Math.min(candidateContainers.size() - 1, limit - instances.size());
                    while(lastStrongContainerIndex > 0 && !corpusExtent.isStronglyWithin(candidateContainers.get(lastStrongContainerIndex))) {
                        lastStrongContainerIndex--;
                    }
                    instancesForTokenNumber.addAll(CollectionUtil.subListUpTo(candidateContainers, lastStrongContainerIndex + 1));
                }
            }

            // Candidates are sorted within one end token before being added. Together with the
            // ascending end-token loop, this gives results ordered by end token, then by
            // CorpusExtent order.
            instancesForTokenNumber.sort(CorpusExtent::compareTo);
            // Up to one more than the remaining limit can be collected per end token, so the
            // sorted list is cut back to the remaining limit here.
            instances.addAll(CollectionUtil.subListUpTo(instancesForTokenNumber, limit - instances.size()));
        }

        return instances;
    }

    /**
     * Finds the instances of this floating extent between two extents that are not within that second extent.
     *
     * @param firstExtent The first extent to start from.
     * @param secondExtent The second extent to stop at.
     * @return the set of all instances of this floating extent after firstExtent and not within secondExtent.
     */
    public Set<CorpusExtent> instancesBetweenAndNotWithin(CorpusExtent firstExtent, CorpusExtent secondExtent) {
        CorpusPosition start = getStartForNonContainedInstancesAfter(firstExtent);
        CorpusPosition endOfStartFile = getEndOfFile(start.getItemId());
        // A start past the end of its file moves to the start of the next file.
        if (start.compareTo(endOfStartFile) > 0) {
            start = new PunctuationPosition(start.getItemId() + 1, -1, 1);
        }

        // Both start helpers and the roll-over above always produce punctuation 1.
        assert (start.getPunctuationNumber() == 1);

        // Instances may start no later than the second extent's first token plus this extent's
        // tokens minus one. For example, first token 10 and 3 tokens give end token 12.
        CorpusPosition end = new CorpusPosition(secondExtent.getItemId(), secondExtent.getNumberOfFirstTokenFromStart() + this.getTokensContained() - 1);
        end = ComparisonUtil.min(end, getEndOfFile(secondExtent.getItemId()));
        if (start.compareTo(end) > 0) {
            return Set.of();
        }

        // Across files, the search covers the rest of the start file, every file in between, then
        // the end file up to end. A HashSet merges the results.
        if (start.getItemId() == end.getItemId()) {
            // all in one file

            return instancesStronglyWithin(CorpusExtent.create(start, end));
        } else {
            // cross-file
            // instances from start to end of the file
            Set<CorpusExtent> instances = new HashSet<>(instancesStronglyWithin(CorpusExtent.create(start, endOfStartFile)));
            // add all the instances for the whole files in between
            IntStream.range(start.getItemId() + 1, end.getItemId())
                    .forEach(i -> instances.addAll(instancesStronglyWithin(CorpusExtent.create(new PunctuationPosition(i, -1, 1), getEndOfFile(i)))));
            // add instances of the final extent
            instances.addAll(instancesStronglyWithin(CorpusExtent.create(new PunctuationPosition(end.getItemId(), -1, 1), end)));
            return instances;
        }
    }

    /**
     * Finds the instances of this floating extent after a corpus extent that are not containing another extent.
     * Note that instances with the second extent <b>within</b> the instances found here are not excluded.
     *
     * @param firstExtent The extent to start from.
     * @param secondExtent The extent to search for that we aren't containing.
     * @return The set of instances of this floating extent between firstExtent and secondExtent that do not contain secondExtent.
     */
    public Set<CorpusExtent> instancesBetweenAndNotContaining(CorpusExtent firstExtent, CorpusExtent secondExtent) {
        CorpusPosition start = getStartForNonContainingInstancesAfter(firstExtent);
        CorpusPosition endOfStartFile = getEndOfFile(start.getItemId());
        if (start.compareTo(endOfStartFile) > 0) {
            start = new PunctuationPosition(start.getItemId() + 1, -1, 1);
        }

        assert (start.getPunctuationNumber() == 1);

        // If this extent holds at least as many tokens as the second, the search stops before the
        // second's first token from the end. Otherwise it uses the same bound as the not-within
        // search.
        CorpusPosition end = (this.getTokensContained() >= secondExtent.getTokensContained())
                ? new CorpusPosition(secondExtent.getItemId(), secondExtent.getNumberOfFirstTokenFromEnd() - 1)
                : new CorpusPosition(secondExtent.getItemId(), secondExtent.getNumberOfFirstTokenFromStart() + this.getTokensContained() - 1);

        end = ComparisonUtil.min(end, getEndOfFile(secondExtent.getItemId()));

        assert (end.getPunctuationNumber() == 0);

        if (start.compareTo(end) > 0) {
            return Set.of();
        }

        if (start.getItemId() == end.getItemId()) {
            // all in one file

            return instancesStronglyWithin(CorpusExtent.create(start, end));
        } else {
            // cross-file
            // instances from start to end of the file
            Set<CorpusExtent> instances = new HashSet<>(instancesStronglyWithin(CorpusExtent.create(start, endOfStartFile)));
            // add all the instances for the whole files in between
            IntStream.range(start.getItemId() + 1, end.getItemId())
                    .forEach(i -> instances.addAll(instancesStronglyWithin(CorpusExtent.create(new PunctuationPosition(i, -1, 1), getEndOfFile(i)))));
            // add instances of the final extent
            instances.addAll(instancesStronglyWithin(CorpusExtent.create(new PunctuationPosition(end.getItemId(), -1, 1), end)));
            return instances;
        }
    }

    /**
     * Returns a new floating extent where this pattern is followed by floatingExtent.
     *
     * @param floatingExtent the following floating extent
     * @return The combination floating extent.
     */
    public FloatingExtent followedBy(FloatingExtent floatingExtent) {
        // An empty side adds no lengths; its consecutive flags fold into the other side's
        // adjoining end.
        if (this.isEmpty()) {
            return new FloatingExtent(floatingExtent, this.consecutiveBefore || this.consecutiveAfter || floatingExtent.consecutiveBefore, floatingExtent.consecutiveAfter);
        }

        if (floatingExtent.isEmpty()) {
            return new FloatingExtent(this, this.consecutiveBefore, this.consecutiveAfter || floatingExtent.consecutiveBefore || floatingExtent.consecutiveAfter);
        }

        boolean connectConsecutively = this.consecutiveAfter || floatingExtent.consecutiveBefore;
        List<FloatingPunctuationLength> newPunctuationLengths = new ArrayList<>(punctuationLengths);
        // The last length of this and the first length of the other fuse into one entry, e.g.
        // final 1 plus first 2 gives 3. The extra punctuation is allowed unless the join is
        // consecutive and both sides are exact. The sum is never zero, because a non-empty
        // extent's final length is never zero, so the constructor's check holds.
        newPunctuationLengths.set(punctuationLengths.size() - 1, new FloatingPunctuationLength(this.finalLength().length + floatingExtent.firstLength().length, this.finalLength().allowsMore || floatingExtent.firstLength().allowsMore || !connectConsecutively));
        newPunctuationLengths.addAll(CollectionUtil.subListFrom(floatingExtent.punctuationLengths, 1));
        return new FloatingExtent(indexDetails, newPunctuationLengths, this.consecutiveBefore, floatingExtent.consecutiveAfter);

    }

    /**
     * Creates a set of corpus extents that follow this floating extent.
     *
     * @param corpusExtent The corpus extent matching this floating extent.
     * @return the set of corpus extents starting with this floating extent followed immediately by the given corpus extent.
     */
    public Set<CorpusExtent> followedBy(CorpusExtent corpusExtent) {
        boolean connectConsecutively = this.consecutiveAfter || corpusExtent.isConsecutiveBefore();

        if (this.isEmpty()) {
            // An empty extent only merges its consecutive flags into the extent's start and keeps
            // its normalized mark.
            ConsecutiveExtent result = new ConsecutiveExtent(corpusExtent, this.consecutiveBefore || this.consecutiveAfter || corpusExtent.isConsecutiveBefore(), corpusExtent.isConsecutiveAfter());
            if (corpusExtent.isNormalized()) {
                result.markAsNormalized();
            }
            return CollectionUtil.setOf(new CorpusExtent[]{result});
        }

        int fileNumber = corpusExtent.getItemId();
        Set<CorpusExtent> possibleExtents = new HashSet<>();

        if (punctuationLengths.size() == 1) {
            // there's only a single punctuation length.
            // assume we're joining onto the start of the extent in corpusExtent.
            assert (firstLength().length > 0);

            int startTokenNumber;
            int maxStartPunctuation;

            // An extent starting at punctuation 0 takes its preceding punctuation from the
            // previous token (count + 1 - length). Otherwise the room is before its start
            // punctuation. For example, start punctuation 4 and length 2 allow starts 1 and 2.
            if (corpusExtent.getStartPunctuationNumber() == 0) {
                startTokenNumber = corpusExtent.getStartTokenNumber() - 1;
                int punctuationForToken = indexDetails.getPunctuationCountForPosition(fileNumber, startTokenNumber);
                maxStartPunctuation = punctuationForToken + 1 - this.firstLength().length;
            } else {
                startTokenNumber = corpusExtent.getStartTokenNumber();
                maxStartPunctuation = corpusExtent.getStartPunctuationNumber() - this.firstLength().length;
            }

            // iterate through all possible start positions and add them to possibleExtents.
            for (int punctuationNumber = 1; punctuationNumber <= maxStartPunctuation; punctuationNumber++) {
                // When joined consecutively and the first length is exact, only the start at
                // maxStartPunctuation is kept, where the length touches the extent. Otherwise
                // every start from 1 to max is kept.
                if (!connectConsecutively || punctuationNumber >= maxStartPunctuation || firstLength().allowsMore) {
                    CorpusPosition startPosition = new PunctuationPosition(fileNumber, startTokenNumber, punctuationNumber);
                    possibleExtents.add(CorpusExtent.create(startPosition, corpusExtent.getEndPosition(), consecutiveBefore, corpusExtent.isConsecutiveAfter()));
                }
            }
        }

        else {
            List<CorpusPosition> startPositions = new ArrayList<>();
            // A match of this extent may end on the extent's own start token at punctuation equal
            // to the final length. A consecutive join requires that to be exactly the extent's
            // start punctuation.
            if (corpusExtent.getStartPunctuationNumber() >= this.finalLength().length && (!connectConsecutively || corpusExtent.getStartPunctuationNumber() == this.finalLength().length)) {
                // there is a match of the last token based on corpusExtent
                CorpusPosition candidateMatchEndPosition = new PunctuationPosition(fileNumber, corpusExtent.getStartTokenNumber(), this.finalLength().length);
                startPositions.addAll(getStartPositionsOfMatchesEndingAt(candidateMatchEndPosition));
            }

            // When the extent starts at punctuation 0, a match may also end on the previous token.
            // That token offers count + 1 punctuation for the final length.
            if (corpusExtent.getStartPunctuationNumber() == 0) {
                assert (this.finalLength().length > 0);

                int endTokenNumber = corpusExtent.getStartTokenNumber() - 1;
                int tokenPunctuationLength = indexDetails.getPunctuationCountForPosition(fileNumber, endTokenNumber) + 1;
                if (tokenPunctuationLength >= this.finalLength().length && (!connectConsecutively || tokenPunctuationLength == this.finalLength().length)) {
                    PunctuationPosition candidateMatchEndPosition = new PunctuationPosition(fileNumber, endTokenNumber, this.finalLength().length);
                    startPositions.addAll(getStartPositionsOfMatchesEndingAt(candidateMatchEndPosition));
                }
            }

            possibleExtents.addAll(CollectionUtil.map(startPositions, startPosition -> CorpusExtent.create(startPosition, corpusExtent.getEndPosition(), consecutiveBefore, corpusExtent.isConsecutiveAfter())));
        }

        if (corpusExtent.isNormalized()) {
            possibleExtents.forEach(CorpusExtent::markAsNormalized);
        }
        return possibleExtents;
    }

    /**
     * Creates a set of corpus extents that end with this floating extent.
     *
     * @param corpusExtent The corpus extent matching the start of these extents.
     * @return the set of corpus extents ending with this floating extent with this floating extent preceded immediately by the given corpus extent.
     */
    public Set<CorpusExtent> precededBy(CorpusExtent corpusExtent) {
        // An empty extent only merges its flags into the end of corpusExtent.
        if (this.isEmpty()) {
            return CollectionUtil.setOf(new CorpusExtent[]{new ConsecutiveExtent(corpusExtent, corpusExtent.isConsecutiveBefore(), corpusExtent.isConsecutiveAfter() || this.consecutiveBefore || this.consecutiveAfter)});
        }

        // Consecutive joins take every extent starting exactly at corpusExtent's end, with no
        // search for other start positions.
        if (corpusExtent.isConsecutiveAfter() || this.consecutiveBefore) {
            Set<CorpusExtent> endExtents = startingAt(corpusExtent.getEndPosition());
            Set<CorpusExtent> results = CollectionUtil.map(endExtents, endExtent -> CorpusExtent.create(corpusExtent.getStartPosition(), endExtent.getEndPosition(), corpusExtent.isConsecutiveBefore(), this.consecutiveAfter));
            results.forEach(CorpusExtent::markAsNormalized);
            return results;
        }

        int fileNumber = corpusExtent.getItemId();

        // When this starts on punctuation and corpusExtent ends at punctuation 0, no candidate is
        // added and the result is empty.
        Set<CorpusPosition> candidateStartPositions = new HashSet<>();
        if (this.startsOnTokenOnly()) {
            if (corpusExtent.getEndPunctuationNumber() == 0) {
                // there has to be a token separator between. candidate is simply after the end of corpusExtent.
                candidateStartPositions.add(corpusExtent.getEndPosition());
            } else {
                // start position candidate is the next token after the end of corpusExtent
                candidateStartPositions.add(new CorpusPosition(fileNumber, corpusExtent.getEndTokenNumber() + 1));
            }
        } else if (corpusExtent.getEndPunctuationNumber() != 0) {
            int punctuationCount = indexDetails.getPunctuationCountForPosition(fileNumber, corpusExtent.getEndTokenNumber());
            // For example, 3 punctuation and a first length of 2 give a latest start of 2.
            int maxStartPunctuation = punctuationCount + 1 - this.firstLength().length;

            // With whole tokens inside, the only start is the one whose first length exactly
            // reaches the end of the token. Without tokens, every start from corpusExtent's end
            // punctuation up to the max is tried.
            if (this.getTokenLength() > 0) {
                // just one candidate: the extent begins on the exact same token that corpusExtent ends on.
                candidateStartPositions.add(new PunctuationPosition(fileNumber, corpusExtent.getEndTokenNumber(), maxStartPunctuation));
            } else {
                // we have multiple possible places where the token might begin
                for (int punctuationNumber = corpusExtent.getEndPunctuationNumber(); punctuationNumber <= maxStartPunctuation; punctuationNumber++) {
                    candidateStartPositions.add(new PunctuationPosition(fileNumber, corpusExtent.getEndTokenNumber(), punctuationNumber));
                }
            }
        }

        // test each candidate. if the extent matches, add all possible ending positions to our list
        Set<CorpusPosition> endPositions = new HashSet<>();
        for (CorpusPosition candidateStartPosition : candidateStartPositions) {
            CorpusExtent candidateMatch = firstPossibleExtentStartingAt(candidateStartPosition);
            if (matches(candidateMatch)) {
                endPositions.add(candidateMatch.getEndPosition());
                // When the final length allows more, later end positions on the same token also
                // match. They run up to the token's punctuation count, plus punctuation 0 of the
                // following token.
                if (this.finalLength().allowsMore && candidateMatch.getEndPunctuationNumber() > 0) {
                    // also enable other combinations of punctuation lengths.
                    // since more punctuation is allowed, the later ending positions on the same token also match.
                    int punctuationCount = indexDetails.getPunctuationCountForPosition(fileNumber, candidateMatch.getEndTokenNumber());
                    for (int punctuationNumber = candidateMatch.getEndPunctuationNumber() + 1; punctuationNumber <= punctuationCount; punctuationNumber++) {
                        endPositions.add(new PunctuationPosition(fileNumber, candidateMatch.getEndTokenNumber(), punctuationNumber));
                    }
                    endPositions.add(new PunctuationPosition(fileNumber, candidateMatch.getEndTokenNumber() + 1, 0));
                    // A match already ending at count + 1 is dropped in favour of the next token's
                    // punctuation 0 added above, so only one form of that end is returned.
                    if (candidateMatch.getEndPunctuationNumber() == punctuationCount + 1) {
                        // remove the one because it's already added.
                        endPositions.remove(candidateMatch.getEndPosition());
                    }
                }
            }
        }

        return CollectionUtil.map(endPositions, endPosition -> CorpusExtent.create(corpusExtent.getStartPosition(), endPosition, corpusExtent.isConsecutiveBefore(), this.consecutiveAfter));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // indexDetails is not compared, so extents over different indexes with equal lengths and
        // flags are equal, consistent with hashCode.
        if (other == null || getClass() != other.getClass()) return false;
        FloatingExtent otherExtent = (FloatingExtent) other;
        return punctuationLengths.equals(otherExtent.punctuationLengths)
                && consecutiveBefore == otherExtent.consecutiveBefore
                && consecutiveAfter == otherExtent.consecutiveAfter;
    }

    @Override
    public int hashCode() {
        return Objects.hash(punctuationLengths, consecutiveBefore, consecutiveAfter);
    }

    @Override
    public String toString() {
        // A leading or trailing colon marks the consecutive flags, e.g. ":[…]".
        return (consecutiveBefore ? ":" : "")
                + "[" + punctuationLengths.stream().map(FloatingPunctuationLength::toString).collect(Collectors.joining(", ")) + "]"
                + (consecutiveAfter ? ":" : "");
    }

    /**
     * Construct the first possible extent beginning with the given position.
     * The floating lengths are first checked from the beginning of the token so subsequent matches
     * would begin further on.
     *
     * @param startPosition the position to begin the extent at.
     * @return the first possible extent beginning with the given position.
     */
    private CorpusExtent firstPossibleExtentStartingAt(CorpusPosition startPosition) {
        CorpusPosition endPosition;
        int fileId = startPosition.getItemId();
        // A single length stays on the start token, e.g. start 2 plus length 3 ends at 5. The
        // result is not checked; callers call matches.
        if (punctuationLengths.size() == 1) {
            endPosition = new PunctuationPosition(
                    fileId,
                    startPosition.getTokenNumber(),
                    startPosition.getPunctuationNumber() + this.finalLength().length
            );
        } else {
            endPosition = new PunctuationPosition(
                    fileId,
                    startPosition.getTokenNumber() + this.getTokenLength(),
                    this.finalLength().length
            );
        }
        return CorpusExtent.create(startPosition, endPosition, this.consecutiveBefore, this.consecutiveAfter);
    }

    /**
     * Constructs a list of all the extents matching this floating extent and ending at given position,
     * in decreasing punctuation length size (i.e. increasing start position).
     * In the case that the floating extent allows extra punctuation to be matched (i.e. non-greedy),
     * one extent will be returned for each possible punctuation length.
     *
     * @param endPosition The end position for all extents.
     * @return the list of all possible extents ending in this floating extent at the given position.
     */
    private List<CorpusExtent> possibleExtentsEndingAt(CorpusPosition endPosition) {
        List<CorpusPosition> possibleStartPositions = new ArrayList<>();
        int fileNumber = endPosition.getItemId();

        if (this.isEmpty()) {
            possibleStartPositions.add(endPosition);
        } else {
            int tokenNumber = endPosition.getTokenNumber() - this.getTokenLength();
            if (this.startsOnTokenOnly()) {
                possibleStartPositions.add(new PunctuationPosition(fileNumber, tokenNumber, 0));
            } else {
                assert (this.startsOnPunctuationOnly());
                // A single length lies wholly inside the end token, so it is measured back from
                // the end punctuation. Otherwise it ends at the end of the start token (count +
                // 1).
                int punctuationNumber = (punctuationLengths.size() == 1)
                        ? endPosition.getPunctuationNumber() - firstLength().length
                        : indexDetails.getPunctuationCountForPosition(fileNumber, tokenNumber) + 1 - firstLength().length;
                // Positions are inserted at the front, so the list ends up in increasing start
                // order. The loop stops after one entry when the first length is exact. It adds
                // nothing, leaving an empty list, when the first position is below 1. For example,
                // 3 punctuation, a first length of 2 and allowsMore give starts [1, 2].
                while (punctuationNumber >= 1) {
                    possibleStartPositions.add(0, new PunctuationPosition(fileNumber, tokenNumber, punctuationNumber));

                    if (!this.firstLength().allowsMore) {
                        break;
                    }

                    punctuationNumber--;
                }
            }
        }

        return CollectionUtil.map(possibleStartPositions, startPosition -> CorpusExtent.create(startPosition, endPosition, this.consecutiveBefore, this.consecutiveAfter));
    }

    private CorpusPosition getStartForNonContainedInstancesAfter(CorpusExtent extent) {
        // set the start to the beginning of the document
        PunctuationPosition startOfFile = new PunctuationPosition(extent.getItemId(), -1, 1);

        // if the extent begins before the start of the file, start from the beginning of the file.
        if (extent.getStartPosition().compareTo(startOfFile) < 0) {
            return startOfFile;
        }

        // if we were to hop into the middle of the extent, shift to the right so all of them
        // are behind the given extent.
        return new PunctuationPosition(
                extent.getItemId(),
                extent.getNumberOfFirstTokenFromStart() - 1 + Math.max(extent.getTokensContained() + 1 - this.getTokensContained(), 0),
                1
        );
    }

    private CorpusPosition getStartForNonContainingInstancesAfter(CorpusExtent extent) {
        // set the start to the beginning of the document
        PunctuationPosition startOfFile = new PunctuationPosition(extent.getItemId(), -1, 1);

        // if the extent begins before the start of the file, start from the beginning of the file.
        if (extent.getStartPosition().compareTo(startOfFile) < 0) {
            return startOfFile;
        }

        // if we were to hop into the middle of the extent, make sure we always end before
        return new PunctuationPosition(
                extent.getItemId(),
                extent.getNumberOfFirstTokenFromStart() + (this.getTokensContained() >= extent.getTokensContained() ? 0 : -1),
                1
        );
    }

    private CorpusPosition getEndOfFile(int fileId) {
        return new CorpusPosition(fileId, indexDetails.getTokenCountForFile(fileId));
    }

    /**
     * Returns the list of all possible start positions for a corpus extent matching
     * this floating extent and ending at given position.
     * In the case that the floating extent allows extra punctuation to be matched (i.e. non-greedy),
     * one extent will be returned for each possible punctuation length.
     *
     * @param endPosition The end position for all extents.
     * @return the list of all possible start positions.
     */
    private List<CorpusPosition> getStartPositionsOfMatchesEndingAt(CorpusPosition endPosition) {
        return getFirstStartPositionsOfMatchesEndingAt(endPosition, Integer.MAX_VALUE);
    }

    /**
     * Returns the first up to limit start positions for a corpus extent matching
     * this floating extent and ending at given position.
     * In the case that the floating extent allows extra punctuation to be matched (i.e. non-greedy),
     * one extent will be returned for each possible punctuation length.
     *
     * @param endPosition The end position for all extents.
     * @param limit The maximum number of start positions returned.
     * @return the list of the first start positions up to the given limit.
     */
    private List<CorpusPosition> getFirstStartPositionsOfMatchesEndingAt(CorpusPosition endPosition, int limit) {
        // Single-length extents are handled directly by followedBy and never reach here.
        assert (punctuationLengths.size() > 1);
        List<CorpusPosition> candidateMatchStartPositions = new ArrayList<>();
        // A non-positive limit returns an empty list.
        if (limit > 0) {
            int fileId = endPosition.getItemId();
            int startTokenNumber = endPosition.getTokenNumber() - this.getTokenLength();
            if (this.startsOnTokenOnly()) {
                candidateMatchStartPositions.add(new CorpusPosition(fileId,  startTokenNumber));
            } else {
                int punctuationForToken = indexDetails.getPunctuationCountForPosition(fileId, startTokenNumber);
                int maxStartPunctuation = punctuationForToken + 1 - this.firstLength().length;
                for (int punctuationNumber = 1; punctuationNumber <= maxStartPunctuation; punctuationNumber++) {
                    candidateMatchStartPositions.add(new PunctuationPosition(fileId, startTokenNumber, punctuationNumber));
                }
            }
        }

        // The limit is applied after the match filter, so it counts matches rather than
        // candidates.
        return candidateMatchStartPositions.stream()
                .filter(startPosition -> matches(CorpusExtent.create(startPosition, endPosition)))
                .limit(limit)
                .toList();
    }

    /**
     * Returns all possible extents starting from given position and matching this floating extent.
     *
     * @param startPosition The start position of all corpus extents.
     * @return the set of corpus extents starting with this floating extent at given start position.
     */
    private Set<CorpusExtent> startingAt(CorpusPosition startPosition) {
        // Normalizing first keeps token and punctuation numbers comparable with the index counts
        // used below.
        startPosition = indexDetails.normalize(startPosition);
        int fileId = startPosition.getItemId();

        int endTokenNumber = startPosition.getTokenNumber() + this.getTokenLength();
        int punctuationCount = indexDetails.getPunctuationCountForPosition(fileId, endTokenNumber);
        // Without whole tokens, the end is on the start token, so it must lie the final length
        // past the start punctuation. For example, start 2 and final length 3 give a minimum of 5.
        int minPunctuationNumber = this.finalLength().length + (this.getTokenLength() == 0 ? startPosition.getPunctuationNumber() : 0);
        Set<CorpusExtent> instances = new HashSet<>();

        for (int punctuationNumber = minPunctuationNumber; punctuationNumber <= punctuationCount + 1; punctuationNumber++) {
            CorpusExtent candidateMatch = CorpusExtent.create(
                    startPosition,
                    (punctuationNumber < punctuationCount + 1)
                            ? new PunctuationPosition(
                                fileId,
                                endTokenNumber,
                                punctuationNumber
                            )
                            : new CorpusPosition(
                                fileId,
                                endTokenNumber + 1
                            ),
                    consecutiveBefore,
                    consecutiveAfter
            );
            // matches requires a normalized extent, so the mark must come before the check.
            candidateMatch.markAsNormalized();
            if (matches(candidateMatch)) {
                instances.add(candidateMatch);
            }
        }
        return instances;
    }

    /**
     * The empty extent is neither token-starting nor punctuation-starting.
     */
    private boolean startsOnTokenOnly() {
        return firstLength().length == 0 && !this.isEmpty();
    }

    private boolean startsOnPunctuationOnly() {
        return firstLength().length > 0;
    }

    private FloatingPunctuationLength firstLength() {
        return punctuationLengths.get(0);
    }

    private FloatingPunctuationLength finalLength() {
        // With a single entry, this is the same as the first length.
        return CollectionUtil.getFinal(punctuationLengths);
    }

}
