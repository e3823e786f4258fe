# Reports the tagging set-up of the conda environment it runs in, as SpacyManager reads it: the version of spaCy,
# then the version of PyMUSAS (or "null" when it is not installed), then one line "NAME VERSION" per installed
# model (spaCy and PyMUSAS models alike).
from importlib.metadata import PackageNotFoundError, version

import spacy

print(spacy.__version__)
try:
    print(version("pymusas"))
except PackageNotFoundError:
    print("null")
for name in spacy.util.get_installed_models():
    print(name, spacy.util.get_package_version(name))
