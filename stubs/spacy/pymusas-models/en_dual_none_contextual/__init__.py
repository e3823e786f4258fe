# Stand-in for the PyMUSAS model package en_dual_none_contextual: an English spaCy pipeline holding PyMUSAS's
# rule-based tagger, with the lemma list and tags of rules.json.
from spacy.util import load_model_from_init_py


def load(**overrides):
    return load_model_from_init_py(__file__, **overrides)
