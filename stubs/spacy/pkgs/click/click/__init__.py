# Stand-in for click, which spaCy needs for its command line; the stand-in spaCy has none.
__version__ = "8.2.1"
