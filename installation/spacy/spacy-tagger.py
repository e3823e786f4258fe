# Tags texts for the indexer (SpacyManager.TaggingProcess): python spacy-tagger.py SPACY_MODEL [PYMUSAS_MODEL]
#
# Reads texts from standard input, each as lines ended by an empty line (a text has no line breaks: the program
# sends them as vertical tabs), and answers each with the tagged text on one line followed by an empty line. The
# tagged text is the text itself, escaped for XML, with each word in <w hw="LEMMA" pos="TAG" class="UPOS"
# dep="RELATION"> (and sem="USAS TAGS" with a PyMUSAS model) and each punctuation mark in <c ...> likewise.
import io
import sys
import unicodedata
from xml.sax.saxutils import escape

import spacy


def is_punctuation(token):
    return token.is_punct or not any(unicodedata.category(char)[0] in "LN" or unicodedata.category(char) in ("Mn", "Sk")
                                     for char in token.text)


def tag(nlp, text, semantic):
    nlp.max_length = max(nlp.max_length, len(text) + 1)
    tagged = []
    for token in nlp(text):
        if token.is_space:
            tagged.append(escape(token.text))
            continue
        tags = {"hw": token.lemma_, "pos": token.tag_, "class": token.pos_, "dep": token.dep_}
        if semantic:
            tags["sem"] = " ".join(token._.pymusas_tags)
        element = "c" if is_punctuation(token) else "w"
        attributes = "".join(f' {name}="{escape(value, {chr(34): "&quot;"})}"' for name, value in tags.items() if value)
        tagged.append(f"<{element}{attributes}>{escape(token.text)}</{element}>{escape(token.whitespace_)}")
    return "".join(tagged)


def main():
    nlp = spacy.load(sys.argv[1])
    semantic = len(sys.argv) > 2
    if semantic:
        nlp.add_pipe("pymusas_rule_based_tagger", source=spacy.load(sys.argv[2]))
    stdin = io.TextIOWrapper(sys.stdin.buffer, encoding="utf-8", newline="\n")
    stdout = io.TextIOWrapper(sys.stdout.buffer, encoding="utf-8", newline="\n")
    lines = []
    for line in stdin:
        line = line.removesuffix("\n")
        if line:
            lines.append(line)
            continue
        tagged = tag(nlp, "".join(lines), semantic)
        stdout.write(tagged + "\n\n" if tagged else "\n")
        stdout.flush()
        lines = []


if __name__ == "__main__":
    main()
