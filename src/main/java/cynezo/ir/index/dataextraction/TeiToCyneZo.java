/*
 * Copies TEI header metadata onto the text elements and utterances it describes, as plain
 * attributes that later stages can read. convert scans every tag with a regex, keeping a stack of
 * open elements with their start offsets, and records the ancestor path of each teiHeader and each
 * text, wtext or stext element. Each text element is paired with the header sharing its deepest
 * common ancestor. That header's title, source and profile leaf values become attributes of the
 * text opening tag, and participant entries become attributes of <u> tags whose who value names
 * them. All edits are string splices by offset.
 */
package cynezo.ir.index.dataextraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.util.Pair;

import cynezo.util.Escaper;
import cynezo.util.RegexUtil;
import cynezo.util.collection.CollectionUtil;

/**
 * Used to convert certain metadata in TEI XML into a form that can be understood by CyneZo.
 */
public class TeiToCyneZo {
    /**
     * Group 1 is the name in an opening or closing tag; groups 2 and 3 match comment start and end
     * markers. '/' is excluded outside quotes, so self-closing tags such as <u/> never match and
     * never change the path, and tags starting with <! or <? are skipped.
     */
    private static final Pattern TAG_REGEX = Pattern.compile(
            "</?([^\\s!/?<>-]+)(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*>|(<!--)|(-->)"
    );

    /**
     * @param fileContents The XML file contents
     * @return The file contents with the relevant metadata converted to a format CyneZo understands
     */
    public static String convert(String fileContents) throws InvalidStringContentException {
        // Any other failure, such as an index error from a closing tag with no element open, is
        // wrapped, so callers only see InvalidStringContentException.
        try {
            Matcher tagMatcher = TAG_REGEX.matcher(fileContents);

            List<List<Pair<String, Integer>>> teiHeaderPaths = new ArrayList<>();
            List<List<Pair<String, Integer>>> textPaths = new ArrayList<>();
            // Open elements as (name, offset of '<'); the offset makes same-named elements
            // unequal, so paths compare real ancestors, not just names.
            List<Pair<String, Integer>> currentPath = new ArrayList<>();

            boolean inComment = false;

            // Extract the paths from the root to where all teiHeader elements and all text elements are located
            while (tagMatcher.find()) {
                // Ignore the contents of any comment
                if (tagMatcher.group(2) != null) {
                    inComment = true;
                    continue;
                } else if (tagMatcher.group(3) != null) {
                    inComment = false;
                    continue;
                }

                if (!inComment) {
                    // Update current path
                    String elementName = tagMatcher.group(1);
                    // A closing tag must match the innermost open element or the XML is rejected;
                    // it is then popped and nothing is recorded.
                    if (tagMatcher.group().replaceAll("\\s", "").charAt(1) == '/') {
                        if (!elementName.equals(currentPath.get(currentPath.size() - 1).getKey())) {
                            throw new InvalidStringContentException("Invalid XML. Expected closing tag to be " + currentPath.get(currentPath.size() - 1).getKey() + " but was " + elementName);
                        }
                        currentPath.remove(currentPath.size() - 1);
                        continue;
                    } else {
                        currentPath.add(new Pair<>(elementName, tagMatcher.start()));
                    }

                    // Keep track of teiHeader elements and text elements
                    if (elementName.equals("teiHeader")) {
                        teiHeaderPaths.add(new ArrayList<>(currentPath));
                    } else if (List.of("text", "wtext", "stext").contains(elementName)) {
                        textPaths.add(new ArrayList<>(currentPath));
                    }
                }
            }

            String newFileContents = fileContents;

            // Text elements are handled last to first: each edit changes only characters at or
            // after that text's start, so offsets recorded for earlier text elements stay valid in
            // newFileContents.
            for (int j = textPaths.size() - 1; j >= 0; j--) {
                List<Pair<String, Integer>> textPath = textPaths.get(j);

                // Get the teiHeader element that is the most deeply nested, and contained by similar elements
                // to the current text element
                int bestDepth = -2;
                int bestTeiHeaderStart = -2;

                for (List<Pair<String, Integer>> teiHeaderPath : teiHeaderPaths) {
                    // Paths are compared from the root to their first difference; the deepest
                    // divergence wins and ties keep the earlier header. Example: inside a
                    // teiCorpus, text [teiCorpus@0, TEI@300, text@800] differs from [teiCorpus@0,
                    // teiHeader@20] at i=1 (depth 0) but from [teiCorpus@0, TEI@300,
                    // teiHeader@310] at i=2 (depth 1), so the second header is used.
                    for (int i = 0; i < textPath.size(); i++) {
                        if (!textPath.get(i).equals(teiHeaderPath.get(i))) {
                            if (i - 1 > bestDepth) {
                                bestDepth = i - 1;
                                bestTeiHeaderStart = teiHeaderPath.get(teiHeaderPath.size() - 1).getValue();
                            }
                            break;
                        }
                    }
                }

                // A header diverging at the root only reaches depth -1 and is rejected here; the
                // header is read from the unmodified string at its scanned offset, and
                // attribute-less <p> elements become their content between newlines.
                if (bestDepth >= 0 && bestTeiHeaderStart >= 0) {
                    // Extract the teiHeader element and convert <p> elements to newlines
                    String teiHeader = RegexUtil.getSoleMatch(fileContents.substring(bestTeiHeaderStart),
                            "^<teiHeader(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*>((?!</teiHeader[\\s>])[\\s\\S])*</teiHeader\\s*>")
                            .replaceAll("<p\\s*>(((?!</p[\\s>])[\\s\\S])*)</p\\s*>", "\n$1\n")
                            .replaceAll("</p\\s*>","");

                    newFileContents = augmentTextAndUtteranceElements(newFileContents, textPath.get(textPath.size() - 1).getValue(), teiHeader);
                }
            }

            return newFileContents;
        } catch (Throwable e) {
            if (e instanceof InvalidStringContentException) {
                throw e;
            }
            throw new InvalidStringContentException(e);
        }
    }

    private static String augmentTextAndUtteranceElements(String fileContents, int textStart, String teiHeader) throws InvalidStringContentException {
        // Add any metadata from teiHeader to the <text> element
        fileContents = augmentTextElement(fileContents, textStart, teiHeader);

        // Add any metadata from participant definitions to all <u> and <u/> elements
        return augmentUtteranceElements(fileContents, textStart, teiHeader);
    }

    /**
     * Concatenates titleStmt and sourceDesc from fileDesc with profileDesc, so their once-only
     * leaf values are added in that order. Example: <title>Diary</title> in titleStmt turns <text>
     * into <text title="Diary">.
     */
    private static String augmentTextElement(String fileContents, int textStart, String teiHeader) {
        String fileDesc = getElementOrEmpty(teiHeader, "fileDesc");
        String titleStmt = getElementOrEmpty(fileDesc, "titleStmt");
        String sourceDesc = getElementOrEmpty(fileDesc, "sourceDesc");
        String profileDesc = getElementOrEmpty(teiHeader, "profileDesc");

        List<Pair<String, String>> elementContents = getUniqueElementContents(titleStmt + sourceDesc + profileDesc);

        // The opening tag is taken to end at the first '>' after textStart.
        int textElementOpeningEnd = fileContents.indexOf(">", textStart) + 1;
        assert textElementOpeningEnd > 0;

        String textElementOpening = fileContents.substring(textStart, textElementOpeningEnd);
        String newTextElementOpening = appendInfoToElementOpening(textElementOpening, elementContents);

        return fileContents.substring(0, textStart) + newTextElementOpening + fileContents.substring(textElementOpeningEnd);
    }

    /**
     * Only <u> tags between the text opening and its first same-named closing tag are rewritten;
     * the span is spliced back over its original length.
     */
    private static String augmentUtteranceElements(String fileContents, int textStart, String teiHeader) throws InvalidStringContentException {
        String text = RegexUtil.getSoleMatch(fileContents.substring(textStart),
                "^<([ws]?text)((?!</\\1[\\s>])[\\s\\S])+</\\1\\s*>");

        String particDesc = getElementOrEmpty(teiHeader, "particDesc");
        Map<String, List<Pair<String, String>>> peopleInfo = getPeopleInfo(particDesc);

        StringBuilder newText = new StringBuilder();
        int index = 0;

        Matcher uMatcher = Pattern.compile("<u(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*/?\\s*>").matcher(text);

        while (uMatcher.find()) {
            newText.append(text, index, uMatcher.start());

            String uOpening = uMatcher.group();
            List<Pair<String, String>> uAttributes = getAttributes(uOpening);

            CollectionUtil.getFirstOrEmpty(uAttributes, pair -> pair.getKey().equalsIgnoreCase("who")).ifPresentOrElse(
                    whoPair -> {
                        String whoValue = whoPair.getValue();
                        // The who value is looked up whole, then without a leading '#', so
                        // who="#spk1" finds xml:id spk1; a value naming several speakers matches
                        // only if that exact string is an id.
                        List<Pair<String, String>> personInfo = peopleInfo.get(whoValue);
                        if (personInfo == null && whoValue.startsWith("#")) {
                            personInfo = peopleInfo.get(whoValue.substring(1));
                        }

                        if (personInfo == null) {
                            newText.append(uOpening);
                        } else {
                            // A copy is passed because appendInfoToElementOpening removes entries
                            // from its list, and the shared map entry must stay intact for later
                            // utterances.
                            String newUElementOpening = appendInfoToElementOpening(uOpening, new ArrayList<>(personInfo));
                            newText.append(newUElementOpening);
                        }
                    },
                    () -> newText.append(uOpening)
            );

            index = uMatcher.end();
        }

        newText.append(text.substring(index));

        return fileContents.substring(0, textStart) + newText + fileContents.substring(textStart + text.length());
    }

    /**
     * Attributes already on the tag win, their names being removed from extraInfo; values are
     * stripped and escaped, and a trailing '/' is kept. Example: <u who="#A"/> with [(who, B),
     * (sex, f)] becomes <u who="#A" sex="f"/>.
     */
    private static String appendInfoToElementOpening(String elementOpening, List<Pair<String, String>> extraInfo) {
        List<Pair<String, String>> existingAttributes = getAttributes(elementOpening);

        for (Pair<String, String> attribute : existingAttributes) {
            extraInfo.removeIf(pair -> pair.getKey().equals(attribute.getKey()));
        }

        String attributesToAppend = extraInfo.stream().map(pair -> pair.getKey() + "=\"" + Escaper.escapeAdditionalForXmlAttributeValue(pair.getValue().strip()) + "\"").collect(Collectors.joining(" "));

        if (!attributesToAppend.isEmpty()) {
            attributesToAppend = " " + attributesToAppend;
        }

        String openingBody = elementOpening.substring(0, elementOpening.length() - 1).stripTrailing();
        boolean selfClosing = openingBody.endsWith("/");
        if (selfClosing) {
            openingBody = openingBody.substring(0, openingBody.length() - 1).stripTrailing();
        }
        return openingBody + attributesToAppend + (selfClosing ? "/>" : ">");
    }

    /**
     * Reads each person or personGrp element into pairs keyed by its id: own attributes first,
     * xml:id renamed id, then once-only leaf children whose names no attribute uses. The id pair
     * becomes the key, so entries without one are dropped and a repeated id keeps the later entry.
     * Example: <person xml:id="A" sex="f"><age>30</age></person> maps A to [(sex, f), (age, 30)].
     */
    private static Map<String, List<Pair<String, String>>> getPeopleInfo(String particDesc) {
        Map<String, List<Pair<String, String>>> peopleInfo = new HashMap<>();

        Matcher personElementMatcher = Pattern.compile(
                "<(person(Grp)?)((?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*)\\s*(/\\s*>|>((?!</\\1[\\s>])[\\s\\S])*</\\1\\s*>)"
        ).matcher(particDesc);

        while (personElementMatcher.find()) {
            String elementAttributesString = personElementMatcher.group(3);
            List<Pair<String, String>> personInfo = getAttributes(elementAttributesString).stream().map(
                    pair -> pair.getKey().equalsIgnoreCase("xml:id") ? new Pair<>("id", pair.getValue()) : pair
            ).collect(Collectors.toList());

            List<Pair<String, String>> uniqueElementContents = getUniqueElementContents(personElementMatcher.group()).stream().map(
                    pair -> pair.getKey().equalsIgnoreCase("xml:id") ? new Pair<>("id", pair.getValue()) : pair
            ).collect(Collectors.toList());

            for (Pair<String, String> pair : personInfo) {
                uniqueElementContents.removeIf(pair2 -> pair2.getKey().equals(pair.getKey()));
            }

            personInfo.addAll(uniqueElementContents);

            CollectionUtil.getFirstOrEmpty(
                    personInfo, pair -> pair.getKey().equalsIgnoreCase("id")
            ).ifPresent(idPair -> {
                personInfo.remove(idPair);
                peopleInfo.put(idPair.getValue(), personInfo);
            });
        }

        return peopleInfo;
    }

    /**
     * Takes elements whose content has no '<', ignoring their attributes, and drops every name
     * occurring more than once. Example: <title>A</title><title>B</title><date>X</date> yields
     * only (date, X).
     */
    private static List<Pair<String, String>> getUniqueElementContents(String xml) {
        List<Pair<String, String>> elementContents = new ArrayList<>();

        Matcher leafElementMatcher = Pattern.compile(
                "<([^\\s/>]+)(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*>([^<]*)</\\1\\s*>"
        ).matcher(xml);

        while (leafElementMatcher.find()) {
            elementContents.add(new Pair<>(leafElementMatcher.group(1), leafElementMatcher.group(2)));
        }

        // Duplicates are nulled rather than removed so indices stay fixed; the outer pair keeps
        // comparing after being nulled, so third and later copies are nulled too.
        for (int i = 0; i < elementContents.size(); i++) {
            Pair<String, String> pair = elementContents.get(i);
            if (pair != null) {
                for (int j = i + 1; j < elementContents.size(); j++) {
                    Pair<String, String> otherPair = elementContents.get(j);
                    if (otherPair != null && otherPair.getKey().equals(pair.getKey())) {
                        elementContents.set(i, null);
                        elementContents.set(j, null);
                    }
                }
            }
        }
        return elementContents.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns every quoted name=value pair in order without its quotes and unescaped; the tag name
     * itself has no '=' and is skipped.
     */
    private static List<Pair<String, String>> getAttributes(String stringWithAttributes) {
        List<Pair<String, String>> attributes = new ArrayList<>();

        Matcher attributeMatcher = Pattern.compile("([^<>'\"\\s]+)\\s*=\\s*('[^']*'|\"[^\"]*\")").matcher(stringWithAttributes);

        while (attributeMatcher.find()) {
            String attributeValue = attributeMatcher.group(2);
            attributeValue = attributeValue.substring(1, attributeValue.length() - 1);

            attributes.add(new Pair<>(
                    attributeMatcher.group(1),
                    attributeValue
            ));
        }

        return attributes;
    }

    private static String getElementOrEmpty(String str, String elementName) {
        return RegexUtil.getSoleMatchOrEmpty(str,
                "<" + elementName + "(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*>[\\s\\S]*?</" + elementName + "\\s*>"
        );
    }
}
