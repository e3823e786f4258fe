/*
 * Turns query strings into Query object trees and computes editor aids for them: tokens,
 * auto-completion suggestions, and helpers that build or normalise query text. A single
 * grammar-driven language processor is built once in the static initialiser and shared by every
 * instance; each parse, scan and completion call on it runs inside a lock on that object.
 * convertToSimpleParseTree reduces the parse forest to a SimpleParseTree, and the construct
 * methods walk that tree top-down, one method per grammar rule, returning the matching Query
 * types. A tab-separated smart-search resource is read once and used both when suggesting and when
 * a bare word is parsed. Instance state, the clitic words and tagging details, only affects how
 * words and token attributes are built.
 */
package cynezo.ir.search.indexsearch.query.agl;

import indexmetadata.IndexUserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TaggingDetails;
import cynezo.corpus.TokenTag;
import cynezo.ir.search.indexsearch.query.AlternationQuery;
import cynezo.ir.search.indexsearch.query.Attribute;
import cynezo.ir.search.indexsearch.query.AttributeProposition;
import cynezo.ir.search.indexsearch.query.CompositeAttributeProposition;
import cynezo.ir.search.indexsearch.query.ConsecutiveQuery;
import cynezo.ir.search.indexsearch.query.ContainingQuery;
import cynezo.ir.search.indexsearch.query.ElementQuery;
import cynezo.ir.search.indexsearch.query.PunctuationQuery;
import cynezo.ir.search.indexsearch.query.Query;
import cynezo.ir.search.indexsearch.query.RepetitionQuery;
import cynezo.ir.search.indexsearch.query.SequenceQuery;
import cynezo.ir.search.indexsearch.query.TokenQuery;
import cynezo.ir.search.indexsearch.query.WithinQuery;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.Escaper;
import cynezo.util.IoStreamUtil;
import cynezo.util.RegexUtil;
import cynezo.util.collection.CollectionUtil;

import net.lanvofen.language.agl.Agl;
import net.lanvofen.language.agl.simple.SentenceContextAny;
import net.lanvofen.language.api.processor.CompletionItem;
import net.lanvofen.language.api.processor.CompletionItemKind;
import net.lanvofen.language.api.processor.LanguageProcessor;
import net.lanvofen.language.asm.api.Asm;
import net.lanvofen.language.parser.api.OptionNum;
import net.lanvofen.language.sppt.api.LeafData;
import net.lanvofen.language.sppt.api.SharedPackedParseTree;
import net.lanvofen.language.sppt.api.SpptDataNode;
import net.lanvofen.language.sppt.api.TreeData;

public class QueryParser {

	/**
	 * Tags of grammar rules and terminals, compared against node names in the simplified parse
	 * tree and against the names that completion items report.
	 */
	public static final String OPERATOR_NAME = "OPERATOR_NAME";
	public static final String OPERATOR_NEGATION = "OPERATOR_NEGATION";
	public static final String WORD = "WORD";
	public static final String NAME_OR_STRING = "nameOrString";
	public static final String NAME = "NAME";
	public static final String COMPARATOR = "COMPARATOR";
	public static final String QUOTED_STRING = "QUOTED_STRING";
	public static final String OPTIONAL_QUANTIFIER = "OPTIONAL_QUANTIFIER";
	public static final String NATURAL_NUMBER = "NATURAL_NUMBER";

	/**
	 * Tags used only inside this class; each string must equal the tag the grammar resource gives
	 * the rule or terminal, or the comparisons and lookups by name here stop matching.
	 */
	private static final String PUNCTUATION = "PUNCTUATION";
	private static final String PUNCTUATION_START = "PUNCTUATION_START";

	private static final String QUERY = "query";
	private static final String ALTERNATION_QUERY = "alternationQuery";
	private static final String OPERATOR_ELSE_QUERY = "operatorElseQuery";
	private static final String OPERATOR_QUERY = "operatorQuery";
	private static final String OPERATOR = "operator";
	private static final String TIGHT_QUERY = "tightQuery";
	private static final String BRACKETED_QUERY = "bracketedQuery";
	private static final String ELEMENT_QUERY = "elementQuery";
	private static final String CONSECUTIVE_QUERY = "consecutiveQuery";
	private static final String REPETITION_QUERY = "repetitionQuery";
	private static final String REPETITION_SPECIFIER = "repetitionSpecifier";
	private static final String SEQUENCE_QUERY = "sequenceQuery";
	private static final String PUNCTUATION_QUERY = "punctuationQuery";
	private static final String TOKEN_QUERY = "tokenQuery";
	private static final String ATTRIBUTE_PROPOSITION = "attributeProposition";
	private static final String ATTRIBUTE_CONJUNCTION = "attributeConjunction";
	private static final String ATTRIBUTE = "attribute";

	/**
	 * Operator keywords, compared with the OPERATOR_NAME leaf to choose the query type and also
	 * offered as completion text.
	 */
	private static final String WITHIN_OPERATOR_NAME = "within";
	private static final String CONTAINING_OPERATOR_NAME = "containing";

	/**
	 * Filled once in the static block below; each smart-search entry is the list of tab-separated
	 * fields of one resource line, field 0 the term a user types and field 1 the query string it
	 * is parsed as.
	 */
	private static final String QUERY_GRAMMAR;
	private static final List<List<String>> SMART_SEARCH_TRANSLATIONS = new ArrayList<>();
	/**
	 * Shared by every instance, so callers lock this object around each call; the instance-level
	 * synchronized on some methods alone would not serialise calls made through different
	 * instances.
	 */
	private static final LanguageProcessor<Asm, SentenceContextAny> LANGUAGE_PROCESSOR;

	static {
		// The grammar must be read before the processor is built at the end of the block; any
		// failure is rethrown unchecked, so the class fails to initialise instead of continuing
		// without a grammar.
		try {
			QUERY_GRAMMAR = readResource(QueryParser.class.getResourceAsStream("Query.agl"));
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException("Grammar file could not be loaded.", e);
		}
		try {
			// The smart-search file is found through the thread's context class loader, unlike the
			// grammar, which is resolved relative to this class's package.
			String smartSearchFileContents = readResource(Thread.currentThread().getContextClassLoader().getResourceAsStream("smart-searches.tsv"));
			// Lines are split on LF or CRLF; the limit of -1 keeps trailing empty fields, so a
			// line "abc\t" yields two fields, "abc" and "".
			Arrays.stream(smartSearchFileContents.split("\r?\n"))
						.forEach(line -> SMART_SEARCH_TRANSLATIONS.add(Arrays.stream(line.split("\t", -1))
								.collect(Collectors.toList())));
			// Longest terms first, so in getSuggestions a longer matching smart search is listed
			// before a shorter one; for exact-term lookups the order only decides which of two
			// entries with the same term wins.
			SMART_SEARCH_TRANSLATIONS.sort((entry1, entry2) -> -1 * Integer.compare(entry1.get(0).length(), entry2.get(0).length())); // Sort in descending order
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException("Smart search file could not be loaded.", e);
		}
		// Reads QUERY_GRAMMAR, so it must stay after the first try block.
		LANGUAGE_PROCESSOR = Agl.INSTANCE.processorFromStringSimpleJava(QUERY_GRAMMAR, null, null, null, null, null, Agl.INSTANCE.configurationSimple(), null).getProcessor();
	}

	private static String readResource(InputStream resourceStream) {
		return IoStreamUtil.readUtf8InputStream(resourceStream);
	}

	/**
	 * Builds query text that matches one token tag value. A Supraunit is translated into tag/regex
	 * pairs, each rendered as an attribute inside one pair of brackets, with the lowercase word
	 * tag using "word=" and others "==", which the comparator suggestions describe as
	 * case-sensitive equality. Other tags get the value escaped for double quotes and regex
	 * characters. Example: a word value "don't" fits the plain pattern and is returned bare, while
	 * "e.g." is wrapped as a bracketed word attribute.
	 */
	public static String createQueryString(String tokenTagValue, TokenTag tokenTag) {
		if (tokenTag instanceof Supraunit) {
			List<Pair<String, String>> translation = tokenTag.translate(tokenTagValue);
			return "[" + translation.stream()
					.map(translationPiece -> {
						String tagName = translationPiece.getKey();
						String regex = translationPiece.getValue();
						return (tagName.equals(TokenTag.LOWERCASE_WORD_TOKEN_TAG.getCanonicalName()))
								? ("word=\"" + regex + "\"")
								: (tagName + "==\"" + regex + "\"");
					})
					.collect(Collectors.joining(" "))
					+ "]";
		} else {
			// Escaping is only used in the bracketed forms; a bare word keeps its original text.
			String escapedTerm = Escaper.escapeCharactersForLiteralRegex(Escaper.escapeDoubleQuotesForQuery(tokenTagValue));
			String queryString;
			if (tokenTag.equals(TokenTag.LOWERCASE_WORD_TOKEN_TAG)) {
				// A value made only of ASCII letters, digits, apostrophes and hyphens is returned
				// bare as a word query; any other character, a space included, forces the
				// bracketed word attribute. An empty value matches too and comes back as an empty
				// string.
				queryString = tokenTagValue.matches("[a-zA-Z0-9'-]*") ? tokenTagValue : "[word=\"" + escapedTerm + "\"]";
			} else {
				queryString = "[" + tokenTag.getCanonicalName() + "==\"" + escapedTerm + "\"]";
			}
			return queryString;
		}
	}

	/**
	 * Replaces fullwidth, small-form and dash variants of the characters the query syntax uses
	 * with their ASCII forms, so text typed with them parses like the ASCII text. Each replaceAll
	 * takes a regex whose character class lists every variant mapped to one target, e.g. a
	 * fullwidth left square bracket becomes "[".
	 */
	public static String correctQueryString(String queryString) {
		return queryString
				.replaceAll("\uff07", "'")
				.replaceAll("\uff02", "\"")
				.replaceAll("[\u05be\u1806\u2010-\u2015\u2e3a\u2e3b\ufe58\ufe63\uff0d]", "-")
				.replaceAll("[\ufe66\uff1d]", "=")
				.replaceAll("[\uff0f]", "/")
				.replaceAll("[\ufe64\uff1c]", "<")
				.replaceAll("[\ufe65\uff1e]", ">")
				.replaceAll("[\uff3b]", "[")
				.replaceAll("[\uff3d]", "]")
				.replaceAll("[\ufe59\uff08]", "(")
				.replaceAll("[\ufe5a\uff09]", ")");
	}

	/**
	 * Clitic words with their tab split markers removed; index i here pairs with index i of
	 * cliticWordSplitLengths.
	 */
	private final List<String> cliticWords;
	/**
	 * Lengths of the tab-separated pieces of each clitic word; e.g. an entry "ab\tcd" stores
	 * "abcd" above and [2, 2] here.
	 */
	private final List<List<Integer>> cliticWordSplitLengths;
	private final TaggingDetails taggingDetails;

	/**
	 * No clitic words and a default TaggingDetails.
	 */
	public QueryParser() {
		this(Set.of(), new TaggingDetails());
	}

	public QueryParser(Set<String> cliticWords, TaggingDetails taggingDetails) {
		// Both lists come from iterating the same set, and constructCliticWordQuery relies on
		// their indices lining up.
		this.cliticWords = cliticWords.stream().map(cliticWord -> cliticWord.replace("\t", "")).collect(Collectors.toList());
		this.cliticWordSplitLengths = cliticWords.stream()
				.map(cliticWord -> Arrays.stream(cliticWord.split("\t"))
						.map(String::length)
						.collect(Collectors.toList()))
				.collect(Collectors.toList());
		this.taggingDetails = taggingDetails;
	}

	/**
	 * Returns the leaf tokens of the query text. A successful parse gives tokens from the parse
	 * tree, flattened across lines; when parsing fails and no tree comes back, the processor's
	 * scanner is used so partly valid text still gets tokens.
	 */
	public synchronized List<LeafData> tokenize(String queryString) {
		synchronized (LANGUAGE_PROCESSOR) {
			SharedPackedParseTree parseTree = LANGUAGE_PROCESSOR.parse(queryString, LANGUAGE_PROCESSOR.parseOptionsDefault()).getSppt();
			if (parseTree == null) {
				return LANGUAGE_PROCESSOR.scan(queryString, null).getAllTokens();
			} else {
				return CollectionUtil.flatten(parseTree.tokensByLineAll());
			}
		}
	}

	/**
	 * Computes completion suggestions for the cursor at position, which must lie between 0 and the
	 * query length. The processor is asked twice: what could replace the partial word before the
	 * cursor (the completion sets) and what could follow the text typed so far (the next sets).
	 * Each answer is split into rules, patterns and literals, and the sections below turn them
	 * into suggestions in a fixed order, with corpora supplying element, attribute and tag names.
	 * Literals no section consumes are appended at the end.
	 */
	public synchronized List<QuerySuggestion> getSuggestions(String queryString, int position, Set<Corpus> corpora) {

		String querySoFar = queryString.substring(0, position);
		// True when something precedes the cursor and its last character is not whitespace; most
		// templates for starting a new query part are skipped then.
		boolean afterVisibleCharacter = !querySoFar.isEmpty() && querySoFar.stripTrailing().length() == querySoFar.length();
		// The partial word is the trailing run of letters, digits, marks, modifier symbols and the
		// characters -'&_* before the cursor; e.g. querySoFar "a wi" gives "wi" and queryUpToWord
		// "a ". With whitespace before the cursor it is empty.
		String wordSoFar = RegexUtil.getSoleMatchOrEmpty(querySoFar, "[-\\p{L}\\p{N}\\p{Mn}\\p{Sk}'&_*]+$");
		String queryUpToWord = queryString.substring(0, position - wordSoFar.length());

		Set<CompletionItem> completionItems = CollectionUtil.setOf();
		// Without a partial word there is nothing to complete, so the completion sets stay empty
		// and only the next sets matter.
		if (!wordSoFar.isEmpty()) {
			synchronized (LANGUAGE_PROCESSOR) {
				// The partial word is replaced by two spaces and items are requested one character
				// into that gap; for "a wi" this asks at index 3 of "a   ", giving what may start
				// where the word begins.
				completionItems.addAll(LANGUAGE_PROCESSOR.expectedItemsAt(queryUpToWord + "  " + queryString.substring(position), queryUpToWord.length() + 1, LANGUAGE_PROCESSOR.optionsDefault()).getItems());
			}
		}

		// Segment items whose text has the form "<name>" contribute that name too; names in all
		// capitals count as patterns and any other as rules, e.g. "<NAME>" adds the pattern NAME
		// and "<tokenQuery>" the rule tokenQuery.
		Set<String> completionAdditionalRulesAndPatterns = CollectionUtil.mapAndFilterOutNull(completionItems, item -> (item.getKind() == CompletionItemKind.SEGMENT) ? RegexUtil.getSoleMatchOrNull(item.getText(), "(?<=^<)[a-zA-Z_]+(?=>)") : null);
		Set<String> completionAdditionalRules = CollectionUtil.filter(completionAdditionalRulesAndPatterns, str -> !str.toUpperCase(Locale.ROOT).equals(str));
		Set<String> completionAdditionalPatterns = CollectionUtil.filter(completionAdditionalRulesAndPatterns, str -> str.toUpperCase(Locale.ROOT).equals(str));

		Set<String> completionRules = CollectionUtil.mapAndFilterOutNull(completionItems, item -> (item.getKind() == CompletionItemKind.SEGMENT) ? item.getLabel() : null);
		completionRules.addAll(completionAdditionalRules);

		// A pattern item's text without its enclosing angle brackets.
		Set<String> completionPatterns = CollectionUtil.mapAndFilterOutNull(completionItems, item -> (item.getKind() == CompletionItemKind.PATTERN) ? RegexUtil.getSoleMatchOrNull(item.getText(), "(?<=^<).*(?=>$)") : null);
		completionPatterns.addAll(completionAdditionalPatterns);

		Set<String> completionLiterals = CollectionUtil.mapAndFilterOutNull(completionItems, item -> (item.getKind() == CompletionItemKind.LITERAL) ? item.getText() : null);

		Set<CompletionItem> nextItems = CollectionUtil.setOf();
		synchronized (LANGUAGE_PROCESSOR) {
			// Two spaces are inserted at the cursor and items are requested at position + 1,
			// inside that gap, giving what can follow the text already typed.
			nextItems.addAll(LANGUAGE_PROCESSOR.expectedItemsAt(querySoFar + "  " + queryString.substring(position), position + 1, LANGUAGE_PROCESSOR.optionsDefault()).getItems());
		}

		// As above, but literal items labelled with a quoted name such as 'abc' also feed the
		// extra names, split into rules and patterns by capitalisation.
		Set<String> nextAdditionalRulesAndPatterns = CollectionUtil.mapAndFilterOutNull(nextItems, item -> (item.getKind() == CompletionItemKind.SEGMENT) ? RegexUtil.getSoleMatchOrNull(item.getText(), "(?<=^<)[a-zA-Z_]+(?=>)") : (item.getKind() == CompletionItemKind.LITERAL) ? RegexUtil.getSoleMatchOrNull(item.getLabel(), "(?<=^')[a-zA-Z_]+(?='$)") : null);
		Set<String> nextAdditionalRules = CollectionUtil.filter(nextAdditionalRulesAndPatterns, str -> !str.toUpperCase(Locale.ROOT).equals(str));
		Set<String> nextAdditionalPatterns = CollectionUtil.filter(nextAdditionalRulesAndPatterns, str -> str.toUpperCase(Locale.ROOT).equals(str));

		Set<String> nextRules = CollectionUtil.mapAndFilterOutNull(nextItems, item -> (item.getKind() == CompletionItemKind.SEGMENT) ? item.getLabel() : null);
		nextRules.addAll(nextAdditionalRules);

		Set<String> nextPatterns = CollectionUtil.mapAndFilterOutNull(nextItems, item -> (item.getKind() == CompletionItemKind.PATTERN) ? RegexUtil.getSoleMatchOrNull(item.getText(), "(?<=^<).*(?=>$)") : null);
		nextPatterns.addAll(nextAdditionalPatterns);

		Set<String> nextLiterals = CollectionUtil.mapAndFilterOutNull(nextItems, item -> (item.getKind() == CompletionItemKind.LITERAL) ? item.getText() : null);

		List<QuerySuggestion> suggestions = new ArrayList<>();

		// Smart searches

		if (completionPatterns.contains(WORD)) {
			// isPrefixOf drops terms equal to the partial word, so with "wi" typed a term "with"
			// is listed but a term "wi" is not.
			SMART_SEARCH_TRANSLATIONS.forEach(entry -> {
				String smartSearch = entry.get(0);
				if (isPrefixOf(wordSoFar, smartSearch)) {
					suggestions.add(new QuerySuggestion(smartSearch, querySoFar, I18n.getMessageProperty("query.suggestion.smartSearch")));
				}
			});
		}

		// Word queries

		if (!afterVisibleCharacter && nextPatterns.contains(WORD)) {
			suggestions.add(new QuerySuggestion("lancaster", querySoFar, I18n.getMessageProperty("query.suggestion.wordQuery")));
		}

		// Token tag queries

		if ((completionPatterns.contains(NAME) && (completionRules.contains(ATTRIBUTE_PROPOSITION)) && completionRules.contains(TOKEN_QUERY))
				|| (wordSoFar.isEmpty() && nextPatterns.contains(NAME) && (nextRules.contains(ATTRIBUTE_PROPOSITION)) && nextRules.contains(TOKEN_QUERY))) {
			// Either a name is being typed where a token attribute may go, or nothing is typed yet
			// and one may come next.
			suggestions.addAll(getTokenTagSuggestions(querySoFar, wordSoFar, corpora));
		}

		// Element name queries (e.g. <XXX>)

		if (completionPatterns.contains(NAME) && (completionRules.contains(NAME_OR_STRING)) && completionRules.contains(ELEMENT_QUERY)) {
			// A corpus whose names cannot be read is reported and contributes none; the rest are
			// filtered by the partial word, de-duplicated and sorted ignoring case.
			List<String> elementNames = CollectionUtil.flatMap(corpora, corpus -> {
				try {
					return corpus.getElementNames();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					return List.of();
				}
			}).stream()
					.filter(elementName -> isPrefixOf(wordSoFar, elementName))
					.distinct()
					.sorted(String.CASE_INSENSITIVE_ORDER)
					.toList();
			suggestions.addAll(CollectionUtil.map(elementNames, elementName -> new QuerySuggestion(elementName, querySoFar, I18n.getMessageProperty("query.suggestion.elementName"))));
		}

		// Attribute name queries

		if (completionPatterns.contains(NAME) && !completionRules.contains(NAME_OR_STRING) && completionLiterals.containsAll(List.of("/", ">"))) {
			// Reached when a name is expected outside a nameOrString rule while "/" and ">" are
			// both allowed next; read failures count as no names, as for element names.
			List<String> attributeNames = CollectionUtil.flatMap(corpora, corpus -> {
				try {
					return corpus.getElementAttributeNames();
				} catch (IOException e) {
					e.printStackTrace();
					return List.of();
				}
			}).stream()
					.filter(attributeName -> isPrefixOf(wordSoFar, attributeName))
					.distinct()
					.sorted(String.CASE_INSENSITIVE_ORDER)
					.toList();
			suggestions.addAll(CollectionUtil.map(attributeNames, attributeName -> new QuerySuggestion(attributeName, querySoFar, I18n.getMessageProperty("query.suggestion.attributeName"))));
		}

		// Comparator queries

		if (nextPatterns.contains(COMPARATOR)) {
			CollectionUtil.addAll(suggestions,
					new QuerySuggestion("=", querySoFar, I18n.getMessageProperty("query.suggestion.equality")),
					new QuerySuggestion("!=", querySoFar, I18n.getMessageProperty("query.suggestion.nonEquality")),
					new QuerySuggestion("==", querySoFar, I18n.getMessageProperty("query.suggestion.caseSensitiveEquality")),
					new QuerySuggestion("!==", querySoFar, I18n.getMessageProperty("query.suggestion.caseSensitiveNonEquality")));
		}

		// Quoted string queries

		if (nextPatterns.contains(QUOTED_STRING)) {
			suggestions.add(new QuerySuggestion("\"X\"", querySoFar, I18n.getMessageProperty("query.suggestion.quotedString")));
		}

		// Punctuation queries

		if (nextPatterns.contains(PUNCTUATION_START)) {
			// The slash is consumed even when afterVisibleCharacter blocks the template, so it
			// never reappears as a bare literal at the end.
			nextLiterals.remove("/");
			if (!afterVisibleCharacter) {
				suggestions.add(new QuerySuggestion("/X/", querySoFar, I18n.getMessageProperty("query.suggestion.punctuationQuery")));
			}
		}

		// Token queries

		if (nextLiterals.remove("[") && !afterVisibleCharacter) {
			// remove runs before the afterVisibleCharacter test, so the literal is consumed, and
			// kept out of the final list, even when no template is offered; the same holds for the
			// sections below.
			suggestions.add(new QuerySuggestion("[]", querySoFar, I18n.getMessageProperty("query.suggestion.tokenQuery")));
		}

		// Element queries (e.g. <XXX>)

		if (nextLiterals.remove("<") && !afterVisibleCharacter) {
			CollectionUtil.addAll(suggestions,
					new QuerySuggestion("<X />", querySoFar, I18n.getMessageProperty("query.suggestion.elementQuery")),
					new QuerySuggestion("<X>", querySoFar, I18n.getMessageProperty("query.suggestion.elementStartQuery")),
					new QuerySuggestion("</X>", querySoFar, I18n.getMessageProperty("query.suggestion.elementEndQuery")));
		}

		// Alternation queries

		if (nextLiterals.remove("|") && !afterVisibleCharacter) {
			// Unlike most suggestions, this one passes the literal itself where others pass
			// querySoFar, along with an Optional description.
			suggestions.add(new QuerySuggestion("|", "|", Optional.of(I18n.getMessageProperty("query.suggestion.alternation"))));
		}

		// Operator queries

		if (completionPatterns.contains(OPERATOR_NAME) || (wordSoFar.isEmpty() && nextPatterns.contains(OPERATOR_NAME))) {
			// Keywords are filtered by the partial word; with nothing typed both are offered.
			if (isPrefixOf(wordSoFar, WITHIN_OPERATOR_NAME)) {
				suggestions.add(new QuerySuggestion(WITHIN_OPERATOR_NAME, querySoFar, I18n.getMessageProperty("query.suggestion.withinOperator")));
			}
			if (isPrefixOf(wordSoFar, CONTAINING_OPERATOR_NAME)) {
				suggestions.add(new QuerySuggestion(CONTAINING_OPERATOR_NAME, querySoFar, I18n.getMessageProperty("query.suggestion.containingOperator")));
			}
			// The negation check reads the next rules, and its "!" literal is removed so it is not
			// listed twice.
			if (nextRules.contains(OPERATOR_NEGATION)) {
				suggestions.add(new QuerySuggestion("!", querySoFar, I18n.getMessageProperty("query.suggestion.operatorNegation")));
				nextLiterals.remove("!");
			}
		} else if (!afterVisibleCharacter && nextRules.contains(OPERATOR)) {
			// When no operator keyword is being typed but an operator may follow, full operator
			// templates, plain and negated, are offered instead.
			suggestions.add(new QuerySuggestion("{within} X", querySoFar, I18n.getMessageProperty("query.suggestion.withinQuery")));
			suggestions.add(new QuerySuggestion("{containing} X", querySoFar, I18n.getMessageProperty("query.suggestion.containingQuery")));
			suggestions.add(new QuerySuggestion("{!within} X", querySoFar, I18n.getMessageProperty("query.suggestion.negatedWithinQuery")));
			suggestions.add(new QuerySuggestion("{!containing} X", querySoFar, I18n.getMessageProperty("query.suggestion.negatedContainingQuery")));
		}

		// Bracketed queries

		if (nextLiterals.remove("(") && !afterVisibleCharacter) {
			suggestions.add(new QuerySuggestion("(X)", querySoFar, I18n.getMessageProperty("query.suggestion.parentheses")));
		}

		// Consecutive query

		if (nextLiterals.remove(":") && !afterVisibleCharacter) {
			suggestions.add(new QuerySuggestion(":", ":", Optional.of(I18n.getMessageProperty("query.suggestion.consecutive"))));
		}

		// Repetition queries

		if (nextLiterals.remove("{")) {
			// Unlike the templates above, the repetition and optional suggestions are not blocked
			// by afterVisibleCharacter.
			CollectionUtil.addAll(suggestions,
					new QuerySuggestion("{X}", querySoFar, I18n.getMessageProperty("query.suggestion.repeatXTimes")),
					new QuerySuggestion("{X,Y}", querySoFar, I18n.getMessageProperty("query.suggestion.repeatXToYTimes")));
		}
		if (nextLiterals.remove("?")) {
			suggestions.add(new QuerySuggestion("?", "?", I18n.getMessageProperty("query.suggestion.optional")));
		}

		// Other
		suggestions.addAll(CollectionUtil.map(nextLiterals, literal -> new QuerySuggestion(literal, literal, Optional.empty())));

		// Order follows the sections above: smart searches first, leftover literals last.
		return suggestions;

	}

	/**
	 * Parses a complete query string into a Query. Only the processor call runs under its lock;
	 * tree conversion and query construction work on the TreeData already obtained. Any failure,
	 * including a missing parse tree or an invalid repetition range, is rethrown as a
	 * RuntimeException carrying the cause. Smart-search words call back into this method with
	 * their stored query text.
	 */
	public Query parse(String queryString) {
		try {
			TreeData treeData;
			synchronized (LANGUAGE_PROCESSOR) {
				SharedPackedParseTree aglParseTree = LANGUAGE_PROCESSOR.parse(queryString, LANGUAGE_PROCESSOR.parseOptionsDefault()).getSppt();
				treeData = aglParseTree.getTreeData();
			}
			return constructQuery(convertToSimpleParseTree(queryString, treeData, treeData.getRoot()));
		} catch (Throwable e) {
			throw new RuntimeException("Query string could not be parsed. Check it is valid.", e);
		}
	}

	/**
	 * Lists token attribute names. Names come from each corpus's non-Supraunit token tags plus the
	 * aliases hw, pos, sem, class and dep, each added when any corpus's index info names a tag for
	 * that role. The list is sorted ignoring case, de-duplicated, and "word" is moved, or added,
	 * to the front; a partial word then filters it by prefix. Example: tags "Lemma" and "word"
	 * plus a pos tag give word, Lemma, pos.
	 */
	private List<QuerySuggestion> getTokenTagSuggestions(String querySoFar, String wordSoFar, Set<Corpus> corpora) {
		Set<IndexUserInfo> indexUserInfos = CollectionUtil.map(corpora, corpus -> corpus.getIndexDetails().getIndexUserInfo());
		Set<String> headwordTagNames = CollectionUtil.mapAndFilterOutNull(indexUserInfos, indexUserInfo -> indexUserInfo.headwordTag);
		Set<String> posTagNames = CollectionUtil.mapAndFilterOutNull(indexUserInfos, indexUserInfo -> indexUserInfo.posTag);
		Set<String> semanticTagNames = CollectionUtil.mapAndFilterOutNull(indexUserInfos, indexUserInfo -> indexUserInfo.semanticTag);
		Set<String> wordClassTagNames = CollectionUtil.mapAndFilterOutNull(indexUserInfos, indexUserInfo -> indexUserInfo.wordClassTag);
		Set<String> dependencyTagNames = CollectionUtil.mapAndFilterOutNull(indexUserInfos, indexUserInfo -> indexUserInfo.dependencyTag);
		List<String> tagNames = CollectionUtil.flatMap(corpora, corpus -> corpus.getTokenTags().stream()
				.filter(tokenTag -> !(tokenTag instanceof Supraunit))
				.map(TokenTag::getCanonicalName)
				.toList());
		if (!headwordTagNames.isEmpty()) {
			tagNames.add("hw");
		}
		if (!posTagNames.isEmpty()) {
			tagNames.add("pos");
		}
		if (!semanticTagNames.isEmpty()) {
			tagNames.add("sem");
		}
		if (!wordClassTagNames.isEmpty()) {
			tagNames.add("class");
		}
		if (!dependencyTagNames.isEmpty()) {
			tagNames.add("dep");
		}
		tagNames = tagNames.stream()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.distinct()
				.collect(CollectionUtil.toMutableList());
		tagNames.remove("word");
		tagNames.add(0, "word");
		if (!wordSoFar.isEmpty()) {
			tagNames = CollectionUtil.filter(tagNames, tagName -> isPrefixOf(wordSoFar, tagName));
		}
		return CollectionUtil.map(tagNames, tagName -> {
			// Aliases get fixed descriptions; any other name is described by the first set holding
			// it, checked in the order headword, pos, word class, semantic, dependency, and gets
			// no description when none does.
			ObservableValue<String> description = switch (tagName) {
				case "word":
					yield I18n.getMessageProperty("query.suggestion.tokenWord");
				case "hw":
					yield I18n.getMessageProperty("query.suggestion.tokenHw");
				case "pos":
					yield I18n.getMessageProperty("query.suggestion.tokenPos");
				case "class":
					yield I18n.getMessageProperty("query.suggestion.tokenClass");
				case "sem":
					yield I18n.getMessageProperty("query.suggestion.tokenSem");
				case "dep":
					yield I18n.getMessageProperty("query.suggestion.tokenDep");
				default:
					yield headwordTagNames.contains(tagName)
							? I18n.getMessageProperty("query.suggestion.tokenHw")
							: posTagNames.contains(tagName)
							? I18n.getMessageProperty("query.suggestion.tokenPos")
							: wordClassTagNames.contains(tagName)
							? I18n.getMessageProperty("query.suggestion.tokenClass")
							: semanticTagNames.contains(tagName)
							? I18n.getMessageProperty("query.suggestion.tokenSem")
							: dependencyTagNames.contains(tagName)
							? I18n.getMessageProperty("query.suggestion.tokenDep")
							: null;
				};
			return description == null
					? new QuerySuggestion(tagName, querySoFar)
					: new QuerySuggestion(tagName, querySoFar, description);
		});
	}

	/**
	 * An empty candidate is a prefix of every non-empty string, so with no partial word all names
	 * pass.
	 */
	private boolean isPrefixOf(String prefixCandidate, String str) { // The string must contain chars after the prefix too
		return !prefixCandidate.equals(str) && str.startsWith(prefixCandidate);
	}

	/**
	 * Copies the parse forest into a SimpleParseTree named by rule tags. A node without children
	 * becomes a leaf holding the query text from its start position to getNextInputNoSkip.
	 * Children of nodes whose tag starts with "§" are spliced into the parent, so a node with
	 * children A and §x(B, C) yields subtrees A, B and C.
	 */
	private SimpleParseTree convertToSimpleParseTree(String queryString, TreeData treeData, SpptDataNode node) {
		List<kotlin.Pair<OptionNum, List<SpptDataNode>>> possibleChildrens = treeData.childrenFor(node);
		String ruleName = node.getRule().getTag();
		if (possibleChildrens.isEmpty()) { // Leaf node
			return new SimpleParseTree(
					ruleName,
					queryString.substring(node.getStartPosition(), node.getNextInputNoSkip()));
		}
		List<SpptDataNode> children = possibleChildrens.get(0).component2(); // Just use the first set of children (we don't expect ambiguity)
		assert !children.isEmpty();
		if (ruleName.equals("<GOAL>")) { // We don't want the empty <GOAL> tag in our simple tree. Just pass through the underlying parse tree node instead
			assert children.size() == 1;
			return convertToSimpleParseTree(queryString, treeData, children.get(0));
		}

		SimpleParseTree tree = new SimpleParseTree(node.getRule().getTag());
		for (SpptDataNode child : children) {
			if (child.getRule().getTag().startsWith("§")) { // We don't want to retain trees introduced by choice/repetitions in the grammar
				tree.addSubtrees(convertToSimpleParseTree(queryString, treeData, child).getSubtrees());
			} else {
				tree.addSubtree(convertToSimpleParseTree(queryString, treeData, child));
			}
		}
		return tree;
	}

	/**
	 * The construct methods mirror the grammar's nesting: query, then operatorElseQuery, then
	 * tightQuery, then the concrete query kinds.
	 */
	private Query constructQuery(SimpleParseTree tree) {
		SimpleParseTree unwrappedTree = tree.getSubtree(0); // In practice we only need this because some production rules using 'choice' are degenerate, but actually make sense to keep in the grammar anyway

		if (unwrappedTree.getName().equals(ALTERNATION_QUERY)) {
			return constructAlternationQuery(unwrappedTree);
		} else {
			return constructOperatorElseQuery(unwrappedTree);
		}
	}

	/**
	 * Each alternative is a full query subtree, so alternatives may nest any query form.
	 */
	private AlternationQuery constructAlternationQuery(SimpleParseTree tree) {
		List<SimpleParseTree> subqueryTrees = tree.getSubtrees(QUERY);
		return new AlternationQuery(CollectionUtil.map(subqueryTrees, this::constructQuery));
	}

	private Query constructOperatorElseQuery(SimpleParseTree tree) {
		SimpleParseTree unwrappedTree = tree.getSubtree(0); // In practice we only need this because some production rules using 'choice' are degenerate, but actually make sense to keep in the grammar anyway

		if (unwrappedTree.getName().equals(OPERATOR_QUERY)) {
			return constructOperatorQuery(unwrappedTree);
		} else {
			return constructTightQuery(unwrappedTree);
		}
	}

	/**
	 * The first operand is subqueries.get(0) and the second get(1), in text order; negation shows
	 * only as an OPERATOR_NEGATION child of the operator, and any keyword other than "within"
	 * builds a ContainingQuery.
	 */
	private Query constructOperatorQuery(SimpleParseTree tree) {
		List<Query> subqueries = CollectionUtil.map(tree.getSubtrees(OPERATOR_ELSE_QUERY), this::constructOperatorElseQuery);
		SimpleParseTree operatorTree = tree.getSubtree(OPERATOR);
		boolean isPositive = operatorTree.getSubtrees(OPERATOR_NEGATION).isEmpty();
		if (operatorTree.getSubtree(OPERATOR_NAME).getValue().equals(WITHIN_OPERATOR_NAME)) {
			return new WithinQuery(subqueries.get(0), subqueries.get(1), isPositive);
		} else {
			return new ContainingQuery(subqueries.get(0), subqueries.get(1), isPositive);
		}
	}

	private Query constructTightQuery(SimpleParseTree tree) {
		SimpleParseTree unwrappedTree = tree.getSubtree(0); // In practice we only need this because some production rules using 'choice' are degenerate, but actually make sense to keep in the grammar anyway

		if (unwrappedTree.getName().equals(REPETITION_QUERY)) {
			return constructRepetitionQuery(unwrappedTree);
		} else {
			return constructTightNonRepetitionQuery(unwrappedTree);
		}
	}

	/**
	 * Any rule name not listed falls through to the word query.
	 */
	private Query constructTightNonRepetitionQuery(SimpleParseTree tree) {
		Query query;
		SimpleParseTree unwrappedTree = tree.getSubtree(0); // In practice we only need this because some production rules using 'choice' are degenerate, but actually make sense to keep in the grammar anyway
		switch (unwrappedTree.getName()) {
			case BRACKETED_QUERY -> query = constructBracketedQuery(unwrappedTree);
			case ELEMENT_QUERY -> query = constructElementQuery(unwrappedTree);
			case CONSECUTIVE_QUERY -> query = constructConsecutiveQuery(unwrappedTree);
			case SEQUENCE_QUERY -> query = constructSequenceQuery(unwrappedTree);
			case PUNCTUATION_QUERY -> query = constructPunctuationQuery(unwrappedTree);
			case TOKEN_QUERY -> query = constructTokenQuery(unwrappedTree);
			default -> query = constructWordQuery(unwrappedTree);
		}
		return query;
	}

	/**
	 * The slash position decides the form: no slash gives START, e.g. <p>; a slash before the name
	 * gives END, e.g. </p>; a slash only after the name gives WHOLE_ELEMENT, e.g. <p />.
	 * Attributes are added in order.
	 */
	private ElementQuery constructElementQuery(SimpleParseTree tree) {
		SimpleParseTree nameSubtree = tree.getSubtree(NAME_OR_STRING);
		List<SimpleParseTree> slashSubtrees = tree.getSubtrees("'/'");
		ElementQuery.Type elementQueryType = slashSubtrees.isEmpty() // If no slash
				? ElementQuery.Type.START
				: (tree.getSubtrees().indexOf(slashSubtrees.get(0)) < tree.getSubtrees().indexOf(nameSubtree)) // If the first slash prior to the element name
				? ElementQuery.Type.END
				: ElementQuery.Type.WHOLE_ELEMENT;
		ElementQuery elementQuery = new ElementQuery(constructNameOrStringRegex(nameSubtree), elementQueryType);
		for (SimpleParseTree attributeSubtree : tree.getSubtrees(ATTRIBUTE)) {
			elementQuery.addAttribute(constructAttribute(attributeSubtree));
		}
		return elementQuery;
	}

	/**
	 * A bare name is quoted with Pattern.quote so it matches literally, e.g. p becomes \Qp\E; a
	 * quoted string is unquoted but otherwise used as a regex.
	 */
	private String constructNameOrStringRegex(SimpleParseTree tree) {
		List<SimpleParseTree> nameSubtrees = tree.getSubtrees(NAME);
		if (nameSubtrees.isEmpty()) {
			return extractQuotedString(tree.getSubtree(QUOTED_STRING).getValue());
		} else {
			return Pattern.quote(nameSubtrees.get(0).getValue());
		}
	}

	/**
	 * The brackets only group; the inner query is returned with no wrapper.
	 */
	private Query constructBracketedQuery(SimpleParseTree tree) {
		return constructQuery(tree.getSubtree(QUERY));
	}

	/**
	 * consecutiveBefore is true when the tight query is the second child, so the other child
	 * precedes it; with the tight query first it is false.
	 */
	private ConsecutiveQuery constructConsecutiveQuery(SimpleParseTree tree) {
		boolean consecutiveBefore = tree.getSubtree(1).getName().equals(TIGHT_QUERY);
		return new ConsecutiveQuery(constructTightQuery(tree.getSubtree(TIGHT_QUERY)), consecutiveBefore);
	}

	/**
	 * Nested sequences are flattened, so a bracketed sequence inside a sequence adds its members
	 * directly instead of one nested SequenceQuery.
	 */
	private SequenceQuery constructSequenceQuery(SimpleParseTree tree) {
		SequenceQuery sequenceQuery = new SequenceQuery();
		for (SimpleParseTree subtree : tree.getSubtrees(TIGHT_QUERY)) {
			Query subquery = constructTightQuery(subtree);
			if (subquery instanceof SequenceQuery sequenceSubquery) {
				sequenceQuery.addSubqueries(sequenceSubquery);
			} else {
				sequenceQuery.addSubquery(subquery);
			}
		}
		return sequenceQuery;
	}

	/**
	 * Child 0 is the repeated query; the repetitionSpecifier child gives its bounds.
	 */
	private RepetitionQuery constructRepetitionQuery(SimpleParseTree tree) {
		Query subquery = constructTightNonRepetitionQuery(tree.getSubtree(0)); // Always subtree 0 because we only reach this method in this case
		List<Integer> minAndMaxRepetitions = getMinAndMaxRepetitions(tree.getSubtree(REPETITION_SPECIFIER));
		return new RepetitionQuery(subquery, minAndMaxRepetitions.get(0), minAndMaxRepetitions.get(1));
	}

	/**
	 * With no punctuation child the query is built without a punctuation value; attributes are
	 * added in order either way.
	 */
	private PunctuationQuery constructPunctuationQuery(SimpleParseTree tree) {
		List<SimpleParseTree> punctuationSubtrees = tree.getSubtrees(PUNCTUATION);
		assert punctuationSubtrees.size() < 2;
		PunctuationQuery punctuationQuery = punctuationSubtrees.isEmpty() ? new PunctuationQuery() : new PunctuationQuery(punctuationSubtrees.get(0).getValue());
		for (SimpleParseTree attributeSubtree : tree.getSubtrees(ATTRIBUTE)) {
			punctuationQuery.addAttribute(constructAttribute(attributeSubtree));
		}
		return punctuationQuery;
	}

	/**
	 * Empty brackets give a TokenQuery with no attributes. Otherwise the proposition is put into
	 * disjunctive normal form: one conjunction yields a single TokenQuery, several yield an
	 * alternation with one TokenQuery each, e.g. a disjunction of two attributes becomes two
	 * one-attribute token queries.
	 */
	private Query constructTokenQuery(SimpleParseTree tree) {
		List<SimpleParseTree> subtrees = tree.getSubtrees(ATTRIBUTE_PROPOSITION);
		if (subtrees.isEmpty()) {
			return new TokenQuery();
		} else {
			List<List<Attribute>> dnfAttributes = constructAttributeProposition(subtrees.get(0)).toDisjunctiveNormalForm();
			return (dnfAttributes.size() == 1)
					? new TokenQuery(dnfAttributes.get(0))
					: new AlternationQuery(CollectionUtil.map(dnfAttributes, TokenQuery::new));
		}
	}

	/**
	 * Conjunction and disjunction recurse into each other through
	 * constructTightAttributeProposition for bracketed parts.
	 */
	private AttributeProposition constructAttributeProposition(SimpleParseTree tree) {
		SimpleParseTree unwrappedTree = tree.getSubtree(0); // In practice we only need this because some production rules using 'choice' are degenerate, but actually make sense to keep in the grammar anyway

		if (unwrappedTree.getName().equals(ATTRIBUTE_CONJUNCTION)) {
			return constructAttributeConjunction(unwrappedTree);
		} else {
			return constructAttributeDisjunction(unwrappedTree);
		}
	}

	private AttributeProposition constructAttributeConjunction(SimpleParseTree tree) {
		return CompositeAttributeProposition.createAttributeProposition(CompositeAttributeProposition.Conjunction.AND, CollectionUtil.map(tree.getSubtrees(), this::constructTightAttributeProposition));
	}

	/**
	 * A tight proposition is a single attribute when its first child is an attribute, otherwise a
	 * nested proposition.
	 */
	private AttributeProposition constructTightAttributeProposition(SimpleParseTree tree) {
		SimpleParseTree firstSubtree = tree.getSubtree(0);
		return firstSubtree.getName().equals(ATTRIBUTE)
				? constructTokenAttribute(firstSubtree)
				: constructAttributeProposition(tree.getSubtree(ATTRIBUTE_PROPOSITION));
	}

	private AttributeProposition constructAttributeDisjunction(SimpleParseTree tree) {
		return CompositeAttributeProposition.createAttributeProposition(CompositeAttributeProposition.Conjunction.OR, CollectionUtil.map(tree.getSubtrees(ATTRIBUTE_PROPOSITION), this::constructAttributeProposition));
	}

	/**
	 * Token attribute names go through taggingDetails.getTokenTagName, unlike element and
	 * punctuation attributes in constructAttribute, which keep the name as typed.
	 */
	private Attribute constructTokenAttribute(SimpleParseTree tree) {
		return new Attribute(
				taggingDetails.getTokenTagName(tree.getSubtree(NAME).getValue()),
				extractQuotedString(tree.getSubtree(QUOTED_STRING).getValue()),
				tree.getSubtree(COMPARATOR).getValue());
	}

	/**
	 * Resolves a bare word in order: an exact smart-search term, then clitic words, then the
	 * wildcard rules.
	 */
	private Query constructWordQuery(SimpleParseTree tree) {
		String word = tree.getValue();
		Query smartSearchQuery = attemptToParseSmartSearchTerm(word);
		if (smartSearchQuery != null) {
			return smartSearchQuery;
		} else {
			List<Integer> cliticWordIndices;
			// Only words without "*" are checked against clitic words, compared after lowercasing;
			// the indices list holds every matching entry.
			if (!word.contains("*") && !(cliticWordIndices = CollectionUtil.indicesOf(cliticWords, word.toLowerCase(Locale.ROOT))).isEmpty()) {
				TokenQuery wordQuery = new TokenQuery(new Attribute("word", word));
				// Each matching clitic entry becomes a sequence of its pieces and the whole word
				// stays as another alternative, so "abcd" stored as "ab\tcd" matches [ab][cd] or
				// abcd.
				return new AlternationQuery(CollectionUtil.withAll(CollectionUtil.map(cliticWordIndices, this::constructCliticWordQuery), wordQuery));
			} else if (word.equals("*")) {
				return new TokenQuery();
			} else {
				// Each "*" becomes ".*", e.g. "walk*" becomes "walk.*"; a lone "*" was handled
				// above as a token with no attributes.
				return new TokenQuery(new Attribute("word", word.replace("*", ".*"))); // Replace wildcard
			}
		}
	}

	/**
	 * Exact term match only; the entry's second field is parsed as a full query by parse, and null
	 * means no smart search applies.
	 */
	private Query attemptToParseSmartSearchTerm(String searchTerm) {
		for (List<String> entry : SMART_SEARCH_TRANSLATIONS) {
			if (searchTerm.equals(entry.get(0))) {
				return parse(entry.get(1));
			}
		}
		return null;
	}

	/**
	 * Cuts the tab-free clitic word at the stored lengths; for "abcd" with [2, 2] it takes
	 * substrings 0 to 2 and 2 to 4, one word token each, in order.
	 */
	private SequenceQuery constructCliticWordQuery(int cliticWordIndex) {
		SequenceQuery wordQuery = new SequenceQuery();
		List<Integer> wordSplitLengths = cliticWordSplitLengths.get(cliticWordIndex);
		int splitPosition = 0;
		for (int splitLength : wordSplitLengths) {
			TokenQuery wordSubquery = new TokenQuery(new Attribute("word", cliticWords.get(cliticWordIndex).substring(splitPosition, splitPosition + splitLength)));
			wordQuery.addSubquery(wordSubquery);
			splitPosition += splitLength;
		}
		return wordQuery;
	}

	/**
	 * No numbers give [0, 1], one number n gives [n, n], two give min and max; e.g. {3} gives [3,
	 * 3] and {2,5} gives [2, 5]. A min above max raises IllegalArgumentException, which parse
	 * wraps; a number too large for int fails in parseInt.
	 */
	private List<Integer> getMinAndMaxRepetitions(SimpleParseTree tree) {
		List<Integer> minAndMax = CollectionUtil.map(tree.getSubtrees(NATURAL_NUMBER), subtree -> Integer.parseInt(subtree.getValue()));
		if (minAndMax.size() == 0) {
			return List.of(0,1);
		} else if (minAndMax.size() == 1) {
			minAndMax.add(minAndMax.get(0));
		}
		if (minAndMax.get(0) > minAndMax.get(1)) {
			throw new IllegalArgumentException("Max number of repetitions must be greater than or equal to min number.");
		} else if (minAndMax.get(0) < 0) {
			throw new IllegalArgumentException("Min number of repetitions must be at least 0.");
		}
		return minAndMax;
	}

	/**
	 * Keeps the attribute name as typed; used for element and punctuation attributes.
	 */
	private Attribute constructAttribute(SimpleParseTree tree) {
		return new Attribute(
				tree.getSubtree(NAME).getValue(),
				extractQuotedString(tree.getSubtree(QUOTED_STRING).getValue()),
				tree.getSubtree(COMPARATOR).getValue());
	}

	/**
	 * Drops the first and last characters and turns each doubled quote into one, e.g. "say ""hi"""
	 * becomes say "hi". Input shorter than two characters makes substring throw.
	 */
	private String extractQuotedString(String quotedString) {
		return quotedString
				.substring(1, quotedString.length() - 1) // Remove quotation marks
				.replace("\"\"", "\""); // Decode
	}

}
