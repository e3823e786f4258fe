# Stand-in for spacy.util: finding, loading and reporting installed model packages.
import importlib
import json
import os
from importlib.metadata import PackageNotFoundError, entry_points, version


def get_installed_models():
    """The names of the installed model packages (those that register a spacy_models entry point)."""
    return sorted(entry_point.name for entry_point in entry_points(group="spacy_models"))


def get_package_version(name):
    try:
        return version(name)
    except PackageNotFoundError:
        return None


def load_model(name, **overrides):
    try:
        package = importlib.import_module(name)
    except ImportError:
        raise OSError(f"[E050] Can't find model '{name}'. It doesn't seem to be a Python package or a valid path "
                      f"to a data directory.") from None
    return package.load(**overrides)


def get_model_meta(path):
    with open(os.path.join(path, "meta.json"), encoding="utf-8") as meta_file:
        return json.load(meta_file)


def load_model_from_init_py(init_file, **overrides):
    """Loads the model whose package's __init__.py is init_file, as the load() of a model package does."""
    from .language import Language
    path = os.path.dirname(os.path.abspath(init_file))
    return Language(get_model_meta(path), path, exclude=overrides.get("exclude", ()))
