# Stand-in for PyMUSAS (https://github.com/UCREL/pymusas), the semantic tagger that cannot be had here: its
# rule-based tagger as a pipeline component of the spaCy stand-in (see rule_based.py).
__version__ = "0.3.0"
