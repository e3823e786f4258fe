# Stand-in for spaCy (https://spacy.io), which cannot be had here: the parts of its API that CyneZo X's
# installation/spacy/spacy-info.py and spacy-tagger.py use. Pipelines tokenize, tag parts of speech, lemmatize and
# parse dependencies by simple rules read from the installed model package (see stubs/spacy/spacy-models).
from . import util
from .language import Language

__version__ = "3.8.7"


def load(name, **overrides):
    """Loads the installed model package of this name, as spacy.load does."""
    return util.load_model(name, **overrides)
