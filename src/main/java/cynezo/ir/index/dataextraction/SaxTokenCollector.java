/*
 * Turns a SAX stream of an XML corpus file into the data an index needs: token strings with
 * per-attribute tag columns, punctuation from <c> elements, every other element with a position
 * payload, attribute values and co-occurrence edges, clitic word groups, and the re-serialised XML
 * of each text. The startElement, characters and endElement callbacks update shared counters
 * (token, <c> after that token, other element after that <c>), and every payload encodes them as
 * fileId:token.punct.inter. Text and tokens are split into chunks of at most tokenLimit tokens,
 * and open elements are closed and reopened at each cut. endDocument flushes the last chunk and
 * clitic group and appends end-of-token flags, so the getters give complete results only after it
 * has run.
 */
package cynezo.ir.index.dataextraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import cynezo.corpus.AttributeValueTree;
import cynezo.ir.SaxUtils;
import cynezo.util.Escaper;
import cynezo.util.collection.CollectionUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class SaxTokenCollector extends DefaultHandler implements TokenCollector {
	/**
	 * A tag name used for recording information about whether a token is a clitic
	 */
	public static final String CLITIC_TAG_NAME = "cynezoClitic";
	
	/**
	 * The text used by {@code SaxTokenCollector} to indicate that a token is a clitic
	 */
	public static final String CLITIC_TRUE_VALUE = "true";
	
	/**
	 * The name of an element in the element string used to mark words that are not counted by a token of their own
	 */
	public static final String EXTRA_WORD_MARKER_ELEMENT_NAME = "cynezoExtraWordMarker";
	
	/**
	 * The name of an element in the element string used to mark a token that contains no word
	 */
	public static final String NEGATIVE_WORD_MARKER_ELEMENT_NAME = "cynezoNegativeWordMarker";
	
	/**
	 * Empty marker elements written where a text is cut at the token limit: cutoff ends the
	 * earlier piece, and cuton starts the next one after its reopened elements.
	 */
	public static final String DOCUMENT_CUTON_ELEMENT_NAME = "documentCuton";
	public static final String DOCUMENT_CUTOFF_ELEMENT_NAME = "documentCutoff";
	
	private final int fileId;
	/**
	 * A cut happens when a new <w> starts and this many tokens have already been collected since
	 * the last cut.
	 */
	private final int tokenLimit;
	
	/**
	 * One token list per chunk; tokenTagLists holds, in the same order, a map from attribute name
	 * to one value per token of that chunk.
	 */
	private final List<List<String>> tokenLists = new ArrayList<>();
	private final List<Map<String, List<String>>> tokenTagLists = new ArrayList<>();
	/**
	 * Each punctuation string carries its own payload, so punctuationTagLists need no padding,
	 * unlike token tag columns.
	 */
	private final List<String> punctuations = new ArrayList<>();
	private final Map<String, List<String>> punctuationTagLists = new HashMap<>();
	private final List<String> elements = new ArrayList<>();
	private final Map<String, List<String>> elementAttributeLists = new HashMap<>();
	private final AttributeValueTree attributeValues = new AttributeValueTree();
	private final Set<Pair<String, String>> attributeValueGraphEdges = new HashSet<>();
	private final Set<String> cliticWords = new HashSet<>();
	/**
	 * One pair per token position that has <c> elements after it, holding how many; it is replaced
	 * in place as more follow, and punctuation before the first token is keyed -1.
	 */
	private final List<Pair<Integer, Integer>> punctuationNumbers = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	/**
	 * Index of the current or last token, -1 until the first <w>, which is why getTokenCount adds
	 * one.
	 */
	private int tokenPosition = -1;
	private int wordsRead = 0;
	/**
	 * punctuationPosition counts <c> elements since the last <w>; interPunctuationPosition counts
	 * other elements and word markers since the last <w> or <c>.
	 */
	private int punctuationPosition = 0;
	private int interPunctuationPosition = 0;
	private List<String> currentTokenList = new ArrayList<>();
	private Map<String, List<String>> currentTokenTagLists = new HashMap<>();
	private List<String> currentCliticTagList = new ArrayList<>();
	private StringBuilder currentText = new StringBuilder();
	private int tokensInCurrentText = 0;
	private StringBuilder currentCliticWord = new StringBuilder();
	private StringBuilder currentToken = new StringBuilder();
	private Attributes currentTokenTags = null;
	private String currentCliticTag = null;
	private StringBuilder currentPunctuation = new StringBuilder();
	private Attributes currentPunctuationTags = null;
	/**
	 * Per element name, a stack of opened but unclosed elements with their start positions; these
	 * are also the sources of attribute graph edges.
	 */
	private final Map<String, List<UnfinishedElement>> unfinishedElements = new HashMap<>();
	/**
	 * Open elements inside the current text, outermost first, kept so a cut can close and reopen
	 * them.
	 */
	private final List<Pair<String, Attributes>> elementsCurrentlyIn = new ArrayList<>();
	private boolean inText = false;
	private boolean inToken = false;
	private boolean inPunctuation = false;
	/**
	 * True when the last character data read was inside a token and ended without whitespace; this
	 * decides clitics.
	 */
	private boolean lastCharWasToken = false;
	/**
	 * True inside a run of characters that has already started a word; only whitespace resets it,
	 * even across element boundaries.
	 */
	private boolean currentSpaceTokenIsWord = false;
	private int wordsInCurrentToken = 0;
	
	public SaxTokenCollector(int fileId, int tokenLimit) {
		this.fileId = fileId;
		this.tokenLimit = tokenLimit;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if(SaxUtils.isTextTag(uri, qName)) inText = true;
		if(SaxUtils.isWordTag(qName)) {
			if(inToken) throw new IllegalStateException("Nested <w> elements found.");
			if(inPunctuation) throw new IllegalStateException("<w> inside <c> element found.");
			inToken = true;
			// A new token restarts the punctuation and element counters, so later positions are
			// relative to this token.
			tokenPosition++;
			punctuationPosition = 0;
			interPunctuationPosition = 0;
			wordsInCurrentToken = 0;
			// The cut comes before this token is counted and before its opening tag reaches
			// currentText further down; with tokenLimit 3 the fourth <w> starts a new chunk.
			if(tokensInCurrentText >= tokenLimit) finishCurrentDocument();
			// SAX may reuse the Attributes object after the callback returns, so a copy is kept.
			currentTokenTags = new AttributesImpl(attributes);
			currentCliticTag = null;
		} else if(SaxUtils.isPunctuationTag(qName)) {
			if(inPunctuation) throw new IllegalStateException("Nested <c> elements found.");
			if(inToken) throw new IllegalStateException("<c> inside <w> element found.");
			inPunctuation = true;
			punctuationPosition++;
			interPunctuationPosition = 0;
			currentPunctuationTags = new AttributesImpl(attributes);
			// The first <c> after a token adds a pair for it and later ones replace it with the
			// higher count, so two commas after token 4 leave (4, 2).
			if(punctuationPosition == 1) punctuationNumbers.add(new Pair<>(tokenPosition, punctuationPosition));
			else punctuationNumbers.set(punctuationNumbers.size() - 1, new Pair<>(tokenPosition, punctuationPosition));
		} else {
			interPunctuationPosition++;
			// Edges are recorded before the element joins the open stacks, so it links to open
			// ancestors but not to itself through a stack.
			recordAttributeValues(qName, attributes);
			recordAttributeValueGraphEdges(qName, attributes);
			addUnfinishedElement(qName, attributes);
		}
		// Every element inside a text, including <w>, <c> and the text element itself, is echoed
		// into currentText.
		if(inText) startElement(qName, attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if(SaxUtils.isWordTag(qName)) {
			inToken = false;
			// The stripped form must be non-empty and is stored; the unstripped text is what goes
			// into currentText, keeping its spacing.
			String tokenString = currentToken.toString().strip();
			if(tokenString.isEmpty()) throw new IllegalStateException("Empty <w> element.");
			currentTokenList.add(tokenString);
			// This must run before tokensInCurrentText grows, because new attribute columns are
			// padded with that many empty values.
			appendToCurrentTokenTagLists(currentTokenTags);
			currentCliticTagList.add(currentCliticTag);
			tokensInCurrentText++;
			// Zero words means the token began inside a word already counted, with no whitespace
			// before it, so a negative marker is written; a token holding n words gets n-1 extra
			// markers.
			if(wordsInCurrentToken == 0) addNegativeWordMarkerElement();
			else if(wordsInCurrentToken > 1) {
				int wordMarkersToAdd = wordsInCurrentToken - 1;
				for(int i = 0; i < wordMarkersToAdd; i++) addExtraWordMarkerElement();
			}
			currentText.append(Escaper.escapeBasicXmlCharacters(currentToken.toString()));
			currentToken = new StringBuilder();
			currentTokenTags = null;
			currentCliticTag = null;
		} else if(SaxUtils.isPunctuationTag(qName)) {
			inPunctuation = false;
			String punctuationString = currentPunctuation.toString().strip();
			if(punctuationString.isEmpty()) throw new IllegalStateException("Empty <c> element.");
			currentText.append(Escaper.escapeBasicXmlCharacters(currentPunctuation.toString()));
			finishPunctuation(punctuationString, currentPunctuationTags);
			currentPunctuation = new StringBuilder();
		} else {
			finishUnfinishedElement(qName);
		}
		// The text element's closing tag is written by finishText, which also stores the text;
		// other closing tags inside a text are echoed here.
		if(SaxUtils.isTextTag(uri, qName)) {
			inText = false;
			finishText(qName);
		} else if(inText) finishElement(qName);
	}
	
	@Override
	public void characters(char[] chars, int start, int length) {
		if(inText && length > 0) {
			String characters = (new String(chars, start, length)).replace("\r\n", " ").replace("\n", " ");
			characters.codePoints().forEach(codePoint -> {
				String codePointString = Character.toString(codePoint);
				// A word starts at the first letter, number, nonspacing mark or modifier symbol
				// after whitespace; " a-b c" starts two words, because '-' neither starts nor ends
				// one.
				if(codePointString.matches("\\p{Z}|[\t\r\n\f]")) currentSpaceTokenIsWord = false;
				else if(!currentSpaceTokenIsWord && codePointString.matches("[\\p{L}\\p{N}\\p{Mn}\\p{Sk}]")) {
					currentSpaceTokenIsWord = true;
					wordsRead++;
					// Words outside any <w> are recorded as extra word markers at the current
					// position.
					if(!inToken) addExtraWordMarkerElement();
					else wordsInCurrentToken++;
				}
			});
			if(inToken) {
				String halfStrippedChars = characters.stripLeading();
				// Only the first chunk of a token sets its clitic tag: it is a clitic when the
				// previous character data ended a token without trailing whitespace and this chunk
				// has no leading whitespace, as in <w>can</w><w>not</w>.
				if(currentToken.length() == 0) appendToCurrentCliticTagList(lastCharWasToken && (characters.length() == halfStrippedChars.length()));
				currentToken.append(characters);
				// currentCliticWord gathers the text of consecutive clitic-joined tokens,
				// separated by tabs.
				currentCliticWord.append(characters);
				lastCharWasToken = characters.length() == characters.stripTrailing().length();
			} else {
				// Any character data outside a token, even whitespace or punctuation, breaks a
				// clitic join.
				lastCharWasToken = false;
				if(inPunctuation) currentPunctuation.append(characters);
				else if(inText) currentText.append(Escaper.escapeBasicXmlCharacters(characters));
			}
		}
	}
	
	@Override
	public void endDocument() {
		// Any element still open at the end fails the document.
		for(Map.Entry<String, List<UnfinishedElement>> entry : unfinishedElements.entrySet()) {
			if(!entry.getValue().isEmpty()) throw new IllegalStateException("File ended before all XML elements closed.");
		}
		// Flags come last because each depends on the full punctuationNumbers, which can gain
		// entries after an element's start.
		finishCurrentTokenList();
		finishCliticWord();
		appendEndOfTokenFlags();
	}
	
	@Override
	public List<String> getTokenStrings() {
		// Each chunk's tokens are joined by tabs into one string per chunk.
		return CollectionUtil.map(tokenLists, tokenList -> String.join("\t", tokenList));
	}
	
	@Override
	public List<Map<String, String>> getTokenTagStrings() {
		return CollectionUtil.map(tokenTagLists, this::joinMapListValues);
	}
	
	@Override
	public String getPunctuationString() {
		return String.join("\t", punctuations);
	}
	
	@Override
	public Map<String, String> getPunctuationTagStrings() {
		return joinMapListValues(punctuationTagLists);
	}
	
	@Override
	public String getElementString() {
		return String.join("\t", elements);
	}
	
	@Override
	public Map<String, String> getElementAttributeStrings() {
		return joinMapListValues(elementAttributeLists);
	}
	
	@Override
	public AttributeValueTree getAttributeValues() {
		return attributeValues;
	}
	
	@Override
	public Set<Pair<String, String>> getAttributeValueGraphEdges() {
		return attributeValueGraphEdges;
	}
	
	@Override
	public Set<String> getCliticWords() {
		return cliticWords;
	}
	
	@Override
	public int getTokenCount() {
		return tokenPosition + 1;
	}
	
	@Override
	public int getWordCount() {
		return wordsRead;
	}
	
	@Override
	public List<Pair<Integer, Integer>> getPunctuationNumbers() {
		return punctuationNumbers;
	}
	
	@Override
	public List<String> getTexts() {
		return texts;
	}
	
	/**
	 * Keeps every attribute column as long as the token list: a column first seen at the third
	 * token of a chunk gets two empty values before its own, and tokens lacking an attribute get
	 * an empty value.
	 */
	private void appendToCurrentTokenTagLists(Attributes tokenAttributes) {
		for(int i = 0; i < tokenAttributes.getLength(); i++) {
			String attributeName = tokenAttributes.getQName(i);
			if(currentTokenTagLists.get(attributeName) == null) {
				List<String> emptyStrings = new ArrayList<>(Collections.nCopies(tokensInCurrentText, ""));
				currentTokenTagLists.put(attributeName, emptyStrings);
			}
		}
		for(Map.Entry<String, List<String>> tagWithList : currentTokenTagLists.entrySet()) {
			String tagName = tagWithList.getKey();
			List<String> tagList = tagWithList.getValue();
			String tagValue = tokenAttributes.getValue(tagName);
			tagList.add(tagValue == null ? "" : tagValue);
		}
	}
	
	/**
	 * A clitic token adds a tab so its text joins the group; a non-clitic token ends the earlier
	 * group before its own text is appended.
	 */
	private void appendToCurrentCliticTagList(boolean isClitic) {
		if(isClitic) {
			currentCliticTag = CLITIC_TRUE_VALUE;
			currentCliticWord.append("\t");
		} else {
			currentCliticTag = "";
			finishCliticWord();
		}
	}
	
	private void finishCliticWord() {
		String currentCliticWordString = currentCliticWord.toString();
		// Only groups of two or more tokens contain a tab and are kept, lower-cased, with
		// whitespace trimmed at both ends and beside each tab.
		if(currentCliticWordString.contains("\t")) cliticWords.add(currentCliticWordString.toLowerCase(Locale.ROOT).replaceAll("(?<=^|\t)\\s+|\\s+(?=$|\t)", ""));
		currentCliticWord = new StringBuilder();
	}
	
	private void recordAttributeValues(String elementQName, Attributes attributes) {
		for(int i = 0; i < attributes.getLength(); i++) {
			attributeValues.put(elementQName, attributes.getQName(i), attributes.getValue(i));
		}
	}
	
	/**
	 * Each attribute value, written as element, name and value joined by tabs, gets an edge from
	 * every attribute of every open element and from each other attribute of the same element, so
	 * <s a="1" b="2"> links s a 1 and s b 2 both ways.
	 */
	private void recordAttributeValueGraphEdges(String elementQName, Attributes attributes) {
		for(int i = 0; i < attributes.getLength(); i++) {
			String edgeDestination = elementQName + "\t" + attributes.getQName(i) + "\t" + attributes.getValue(i);
			for(Map.Entry<String, List<UnfinishedElement>> entry : unfinishedElements.entrySet()) {
				String unfinishedElementName = entry.getKey();
				for(UnfinishedElement unfinishedElement : entry.getValue()) {
					for(int j = 0; j < unfinishedElement.attributes.getLength(); j++) {
						String edgeSource = unfinishedElementName + "\t" + unfinishedElement.attributes.getQName(j) + "\t" + unfinishedElement.attributes.getValue(j);
						attributeValueGraphEdges.add(new Pair<>(edgeSource, edgeDestination));
					}
				}
			}
			for(int k = 0; k < attributes.getLength(); k++) {
				if(k != i) {
					String edgeSource = elementQName + "\t" + attributes.getQName(k) + "\t" + attributes.getValue(k);
					attributeValueGraphEdges.add(new Pair<>(edgeSource, edgeDestination));
				}
			}
		}
	}
	
	private void addUnfinishedElement(String elementQName, Attributes attributes) {
		List<UnfinishedElement> unfinishedElementsForQName = unfinishedElements.computeIfAbsent(elementQName, elementName -> new ArrayList<>());
		unfinishedElementsForQName.add(new UnfinishedElement(attributes, tokenPosition, punctuationPosition, interPunctuationPosition));
	}
	
	/**
	 * A marker takes its own inter-punctuation slot and has zero token and punctuation length.
	 */
	private void addNegativeWordMarkerElement() {
		interPunctuationPosition++;
		String payload = "\u001f" + fileId + ":" + tokenPosition + "." + punctuationPosition + "." + interPunctuationPosition + "+0.0";
		elements.add(NEGATIVE_WORD_MARKER_ELEMENT_NAME + payload);
	}
	
	private void finishPunctuation(String punctuation, Attributes attributes) {
		// The payload holds only the token index and the number of this <c> after it.
		String payload = "\u001f" + fileId + ":" + tokenPosition + "." + punctuationPosition;
		punctuations.add(punctuation + payload);
		for(int i = 0; i < attributes.getLength(); i++) {
			String attributeName = attributes.getQName(i);
			String attributeValue = attributes.getValue(i);
			List<String> tagList = punctuationTagLists.computeIfAbsent(attributeName, name -> new ArrayList<>());
			tagList.add(attributeValue + payload);
		}
	}
	
	private void finishUnfinishedElement(String elementName) {
		List<UnfinishedElement> unfinishedElementsForQName = unfinishedElements.get(elementName);
		// The most recently opened element of this name is popped, so same-named nesting closes
		// innermost first.
		UnfinishedElement unfinishedElement = unfinishedElementsForQName.remove(unfinishedElementsForQName.size() - 1);
		
		int startTokenNumber = unfinishedElement.startTokenNumber;
		int startPunctuationNumber = unfinishedElement.startPunctuationNumber;
		// Punctuation length is counted from the start when no token passed, otherwise it is the
		// end token's <c> count plus one: start 3.1 ending at token 5 after two <c> gives +2.3,
		// and start 3.0 closing at 3.2 gives +0.2.
		int tokenLength = tokenPosition - startTokenNumber;
		int punctuationLength = tokenLength == 0 ? (punctuationPosition - startPunctuationNumber) : (punctuationPosition + 1);
		String payload = "\u001f" + fileId + ":" + startTokenNumber + "." + startPunctuationNumber + "." + unfinishedElement.startInterPunctuationPosition + "+" + tokenLength + "." + punctuationLength;
		elements.add(elementName + payload);
		
		Attributes attributes = unfinishedElement.attributes;
		for(int i = 0; i < attributes.getLength(); i++) {
			String attributeName = attributes.getQName(i);
			String attributeValue = attributes.getValue(i);
			// Each attribute value carries the same payload as its element.
			List<String> attributeList = elementAttributeLists.computeIfAbsent(attributeName, name -> new ArrayList<>());
			attributeList.add(attributeValue + payload);
		}
	}
	
	/**
	 * Appends the opening tag for the element to "currentText" and registers the element as open, so that "currentText" can later be cut off with closing tags.
	 * @param qName The qName of the opened element
	 * @param attributes The attributes of the opened element
	 */
	private void startElement(String qName, Attributes attributes) {
		currentText.append(SaxUtils.getOpeningElementString(qName, attributes));
		elementsCurrentlyIn.add(new Pair<>(qName, new AttributesImpl(attributes)));
	}
	
	/**
	 * Appends the closing tag for the element to "currentText" and removes the most recently opened element with this qName from the open elements.
	 * @param qName The qName of the closed element
	 */
	private void finishElement(String qName) {
		currentText.append("</").append(qName).append(">");
		for(int i = elementsCurrentlyIn.size() - 1; i >= 0; i--) {
			if(qName.equals(elementsCurrentlyIn.get(i).getKey())) {
				elementsCurrentlyIn.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Cuts off the current text when the token limit is reached: closes all open elements, stores the text, and starts a new "currentText" that reopens them.
	 */
	private void finishCurrentDocument() {
		currentText.append("<").append(DOCUMENT_CUTOFF_ELEMENT_NAME).append("/>");
		// Closing innermost first and then reopening outermost first with the stored attributes
		// keeps both pieces well-formed XML.
		for(int i = elementsCurrentlyIn.size() - 1; i >= 0; i--) {
			Pair<String, Attributes> element = elementsCurrentlyIn.get(i);
			currentText.append("</").append(element.getKey()).append(">");
		}
		texts.add(currentText.toString());
		currentText = new StringBuilder();
		for(Pair<String, Attributes> element : elementsCurrentlyIn) {
			currentText.append(SaxUtils.getOpeningElementString(element.getKey(), element.getValue()));
		}
		currentText.append("<").append(DOCUMENT_CUTON_ELEMENT_NAME).append("/>");
		// The token list is cut together with the text, and tokensInCurrentText restarts at zero.
		finishCurrentTokenList();
	}
	
	/**
	 * Closes the text element in "currentText" and adds the finished text to the texts store.
	 */
	private void finishText(String textElementName) {
		finishElement(textElementName);
		texts.add(currentText.toString());
		currentText = new StringBuilder();
	}
	
	private void addExtraWordMarkerElement() {
		interPunctuationPosition++;
		String payload = "\u001f" + fileId + ":" + tokenPosition + "." + punctuationPosition + "." + interPunctuationPosition + "+0.0";
		elements.add(EXTRA_WORD_MARKER_ELEMENT_NAME + payload);
	}
	
	/**
	 * tokensInCurrentText is reset only here, so a chunk can span the end of one text and the
	 * start of the next.
	 */
	private void finishCurrentTokenList() {
		tokenLists.add(currentTokenList);
		currentTokenList = new ArrayList<>();
		finishCurrentTokenTagLists();
		tokensInCurrentText = 0;
	}
	
	private void finishCurrentTokenTagLists() {
		// The clitic column, with one "true" or empty entry per token, is stored under
		// CLITIC_TAG_NAME and replaces any token attribute of that name.
		currentTokenTagLists.put(CLITIC_TAG_NAME, currentCliticTagList);
		tokenTagLists.add(currentTokenTagLists);
		currentTokenTagLists = new HashMap<>();
		currentCliticTagList = new ArrayList<>();
	}
	
	private void appendEndOfTokenFlags() {
		appendEndOfTokenFlags(elements);
		// Punctuation payloads get no flag.
		elementAttributeLists.values().forEach(this::appendEndOfTokenFlags);
	}
	
	private void appendEndOfTokenFlags(List<String> valuesWithPayloads) {
		for(int i = 0; i < valuesWithPayloads.size(); i++) {
			valuesWithPayloads.set(i, appendEndOfTokenFlag(valuesWithPayloads.get(i)));
		}
	}
	
	private String appendEndOfTokenFlag(String valueWithExtentPayload) {
		// Splitting fileId:token.punct.inter+len.len on '.' and ':' puts the start token at index
		// 1 and its punctuation number at index 2.
		String[] payloadParts = valueWithExtentPayload.split("\u001f")[1].split("[.:]");
		int tokenPosition = Integer.parseInt(payloadParts[1]);
		int punctuationPosition = Integer.parseInt(payloadParts[2]);
		int punctuationCount = CollectionUtil.getFirstOrEmpty(punctuationNumbers, pair -> pair.getKey() == tokenPosition).map(Pair::getValue).orElse(0);
		// "1" when the start lies after the last <c> following that token: with two <c> after
		// token 4, start 4.2 gives _1 and 4.1 gives _0; a token with no <c> counts 0 and always
		// gives _1.
		String startsAfterLastPunctuationForToken = punctuationPosition >= punctuationCount ? "1" : "0";
		return valueWithExtentPayload + "_" + startsAfterLastPunctuationForToken;
	}
	
	/**
	 * Converts a map of string lists to a map of strings made by joining each list of strings with a tab character.
	 * @param listMap The map of string lists
	 * @return The map of strings
	 */
	private Map<String, String> joinMapListValues(Map<String, List<String>> listMap) {
		Map<String, String> stringMap = new HashMap<>();
		for(Map.Entry<String, List<String>> entry : listMap.entrySet()) {
			stringMap.put(entry.getKey(), String.join("\t", entry.getValue()));
		}
		return stringMap;
	}
	
	/**
	 * Start position of an open element; attributes are copied because SAX may reuse the object
	 * passed to startElement.
	 */
	private static class UnfinishedElement {
		public final Attributes attributes;
		public final int startTokenNumber;
		public final int startPunctuationNumber;
		public final int startInterPunctuationPosition;
		
		public UnfinishedElement(Attributes attributes, int startTokenNumber, int startPunctuationNumber, int startInterPunctuationPosition) {
			this.attributes = new AttributesImpl(attributes);
			this.startTokenNumber = startTokenNumber;
			this.startPunctuationNumber = startPunctuationNumber;
			this.startInterPunctuationPosition = startInterPunctuationPosition;
		}
	}
}
