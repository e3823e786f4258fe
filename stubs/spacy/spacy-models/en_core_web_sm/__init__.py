# Stand-in for the spaCy model package en_core_web_sm: an English pipeline whose tagger and parser work by the
# simple rules in rules.json (see the spaCy stand-in, stubs/spacy/pkgs/spacy).
from spacy.util import load_model_from_init_py


def load(**overrides):
    return load_model_from_init_py(__file__, **overrides)
