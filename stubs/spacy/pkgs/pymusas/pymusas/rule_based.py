# Stand-in for PyMUSAS's rule-based tagger, the spaCy component "pymusas_rule_based_tagger" (registered in
# pymusas-0.3.0.dist-info/entry_points.txt): gives each token its USAS semantic tags (token._.pymusas_tags) from
# the lemma list of the PyMUSAS model (its rules.json), else from its part of speech, else the tag for unmatched.


class RuleBasedTagger:
    def __init__(self, nlp, name):
        self.lemmas = nlp.rules["lemmas"]
        self.parts_of_speech = nlp.rules["parts_of_speech"]
        self.unmatched = nlp.rules["unmatched"]

    def __call__(self, doc):
        for token in doc:
            tags = self.lemmas.get(token.lemma_.lower()) or self.parts_of_speech.get(token.pos_) or self.unmatched
            token._.pymusas_tags = tags.split(" ")
            token._.pymusas_mwe_indexes = [(token.i, token.i + 1)]
        return doc
