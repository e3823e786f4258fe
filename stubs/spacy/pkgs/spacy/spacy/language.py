# Stand-in for spacy.language.Language and spacy.tokens.Doc/Token: a pipeline made of a tokenizer and the
# components named in the model's meta.json, each working by simple rules on the data in the model's rules.json.
import json
import os
import re
import types
import unicodedata
from importlib.metadata import entry_points

SENTENCE_ENDS = {".", "!", "?", "...", "…"}


class Token:
    def __init__(self, doc, i, text, whitespace):
        self.doc = doc
        self.i = i
        self.text = text
        self.whitespace_ = whitespace
        self.lower_ = text.lower()
        self.is_space = text.isspace()
        self.is_punct = not self.is_space and all(unicodedata.category(char).startswith("P") for char in text)
        self.like_num = re.fullmatch(r"[+-]?\d+(?:[.,]\d+)*", text) is not None
        self.lemma_ = self.pos_ = self.tag_ = self.dep_ = ""
        self._ = types.SimpleNamespace()

    @property
    def text_with_ws(self):
        return self.text + self.whitespace_

    def __str__(self):
        return self.text


class Doc:
    def __init__(self, words_and_spaces):
        self.tokens = [Token(self, i, text, space) for i, (text, space) in enumerate(words_and_spaces)]

    def __iter__(self):
        return iter(self.tokens)

    def __len__(self):
        return len(self.tokens)

    def __getitem__(self, i):
        return self.tokens[i]

    @property
    def text(self):
        return "".join(token.text_with_ws for token in self.tokens)

    @property
    def sents(self):
        """The sentences, as lists of the tokens that are not spaces."""
        sentence = []
        for token in self.tokens:
            if token.is_space:
                if sentence and ("\n" in token.text or "\v" in token.text):
                    yield sentence
                    sentence = []
                continue
            sentence.append(token)
            if token.text in SENTENCE_ENDS:
                yield sentence
                sentence = []
        if sentence:
            yield sentence


def splits_off(char):
    """Whether the character is punctuation or a symbol, which the tokenizer splits off the start or end of a word."""
    return unicodedata.category(char)[0] == "P" or unicodedata.category(char) in ("Sm", "Sc", "So")


class Tokenizer:
    """Splits at spaces, then splits punctuation and symbols off the start and end of each word and clitics off
    its end."""

    def __init__(self, clitics):
        self.clitics = sorted(clitics, key=len, reverse=True)

    def __call__(self, text):
        words_and_spaces = []
        for chunk in re.finditer(r"\S+|\s+", text):
            chunk = chunk.group()
            if not chunk.isspace():
                words_and_spaces.extend([word, ""] for word in self.split(chunk))
            elif words_and_spaces and not words_and_spaces[-1][0].isspace() and chunk[0] == " ":
                words_and_spaces[-1][1] = " "
                if len(chunk) > 1:
                    words_and_spaces.append([chunk[1:], ""])
            else:
                words_and_spaces.append([chunk, ""])
        return Doc(words_and_spaces)

    def split(self, chunk):
        prefixes, suffixes = [], []
        while chunk and splits_off(chunk[0]):
            prefixes.append(chunk[0])
            chunk = chunk[1:]
        while chunk and splits_off(chunk[-1]):
            end = len(chunk) - 1
            while end > 0 and chunk[end - 1] == chunk[-1]:
                end -= 1
            suffixes.insert(0, chunk[end:])
            chunk = chunk[:end]
        for clitic in self.clitics:
            normalized = chunk.lower().replace("\u2019", "'")
            if normalized.endswith(clitic) and len(chunk) > len(clitic):
                suffixes.insert(0, chunk[-len(clitic):])
                chunk = chunk[:-len(clitic)]
                break
        return prefixes + ([chunk] if chunk else []) + suffixes


class Tagger:
    """Gives each token its part of speech (pos_ coarse, tag_ fine) and lemma from the model's word list and
    suffix rules."""

    def __init__(self, nlp, name):
        rules = nlp.rules
        self.words = {word: analysis.split(" ") for word, analysis in rules["words"].items()}
        self.suffixes = rules["suffixes"]
        self.after_subject = rules["after_subject"]
        self.after_auxiliary = rules["after_auxiliary"]
        self.punctuation = rules["punctuation"]
        self.number, self.symbol = rules["number"], rules["symbol"]
        self.proper, self.default = rules["proper"], rules["default"]

    def __call__(self, doc):
        for sentence in doc.sents:
            previous = None
            for position, token in enumerate(sentence):
                analysis = self.analyse(token, position == 0, previous)
                token.pos_, token.tag_ = analysis[0], analysis[1]
                token.lemma_ = analysis[2] if len(analysis) > 2 else token.lower_
                previous = token
        return doc

    def analyse(self, token, starts_sentence, previous):
        word = token.lower_.replace("\u2019", "'")
        if token.is_punct:
            return self.punctuation.get(token.text, self.punctuation["other"]).split(" ") + [token.text]
        if all(splits_off(char) for char in token.text):
            return self.symbol.split(" ") + [token.text]
        if word in self.words:
            return self.words[word]
        if token.like_num:
            return self.number.split(" ") + [token.text]
        suffix, analysis, replacement, exceptions = self.after_subject
        if previous is not None and previous.pos_ in ("NOUN", "PROPN", "PRON") and previous.tag_ != "PRP$" \
                and word.endswith(suffix) and not any(word.endswith(exception) for exception in exceptions):
            return analysis.split(" ") + [word[:-len(suffix)] + replacement]
        if token.text[0].isupper() and not starts_sentence:
            return self.proper.split(" ") + [token.text]
        for suffix, analysis, *replacement in self.suffixes:
            if word.endswith(suffix) and len(word) > len(suffix) + 2:
                lemma = word if not replacement else word[:-len(suffix)] + replacement[0]
                return analysis.split(" ") + [lemma]
        if previous is not None and (previous.pos_ == "AUX" or previous.tag_ == "TO" or previous.lemma_ == "not"):
            return self.after_auxiliary.split(" ")
        return self.default.split(" ")


class DependencyParser:
    """Gives each token its dependency relation (dep_) by simple rules on the parts of speech of a sentence."""

    def __init__(self, nlp, name):
        pass

    def __call__(self, doc):
        for sentence in doc.sents:
            root = next((t for pos in ("VERB", "AUX", "NOUN", "PROPN", "PRON") for t in sentence if t.pos_ == pos),
                        sentence[0])
            for position, token in enumerate(sentence):
                following = sentence[position + 1] if position + 1 < len(sentence) else None
                token.dep_ = "ROOT" if token is root else self.relation(token, sentence[:position], following, root)
        return doc

    @staticmethod
    def relation(token, preceding, following, root):
        pos = token.pos_
        if pos in ("NOUN", "PROPN", "PRON"):
            if token.tag_ == "PRP$":
                return "poss"
            if pos != "PRON" and following is not None and following.pos_ in ("NOUN", "PROPN"):
                return "compound"
            governor = next((t for t in reversed(preceding) if t.pos_ not in ("DET", "ADJ", "NUM")), None)
            if governor is not None and governor.pos_ == "ADP":
                return "pobj"
            return "nsubj" if token.i < root.i else "dobj"
        if pos == "ADJ":
            return "amod" if following is not None and following.pos_ in ("NOUN", "PROPN", "ADJ") else "acomp"
        if pos == "PART":
            return {"not": "neg", "'s": "case"}.get(token.lemma_, "aux")
        if pos == "VERB":
            return "xcomp" if preceding and preceding[-1].tag_ == "TO" else "conj"
        return {"PUNCT": "punct", "DET": "det", "ADV": "advmod", "AUX": "aux", "ADP": "prep", "CCONJ": "cc",
                "SCONJ": "mark", "NUM": "nummod"}.get(pos, "dep")


FACTORIES = {"tagger": Tagger, "parser": DependencyParser}


def get_factory(name):
    if name in FACTORIES:
        return FACTORIES[name]
    for entry_point in entry_points(group="spacy_factories"):
        if entry_point.name == name:
            return entry_point.load()
    raise ValueError(f"[E002] Can't find factory for '{name}'. This usually happens when spaCy calls "
                     f"`nlp.create_pipe` with a custom component name that's not registered on the current "
                     f"language class.")


class Language:
    def __init__(self, meta, path, exclude=()):
        self.meta = meta
        self.path = path
        self.lang = meta["lang"]
        self.max_length = 1_000_000
        rules_file = os.path.join(path, "rules.json")
        self.rules = {}
        if os.path.exists(rules_file):
            with open(rules_file, encoding="utf-8") as rules:
                self.rules = json.load(rules)
        self.tokenizer = Tokenizer(self.rules.get("clitics", []))
        self.pipeline = []
        for name in meta.get("pipeline", []):
            if name not in exclude:
                self.add_pipe(name)

    @property
    def pipe_names(self):
        return [name for name, component in self.pipeline]

    def add_pipe(self, factory_name, name=None, source=None):
        """Adds a new component made by the named factory, or the component of that name in the source pipeline."""
        if source is not None:
            component = dict(source.pipeline)[factory_name]
        else:
            component = get_factory(factory_name)(self, name or factory_name)
        self.pipeline.append((name or factory_name, component))
        return component

    def __call__(self, text):
        if len(text) > self.max_length:
            raise ValueError(f"[E088] Text of length {len(text)} exceeds maximum of {self.max_length}.")
        doc = self.tokenizer(text)
        for name, component in self.pipeline:
            doc = component(doc)
        return doc
